/*
 * Holds a short, fixed list of radio stations built the same way as the other lists, with the
 * drawable id stored as decimal text, and returns that list unchanged as an array.
 */
package com.pelnotra;

public class RadiosListUk {
    
    /**
     * The comma after the last entry is legal in a Java array initializer and adds no element, so
     * the array has exactly 8 stations, indexes 0 to 7. Several entries reuse one drawable.
     */
    RadioStation []radios = new RadioStation[]{

    new RadioStation("Absolute Radio","http://radio.telesweet.net:9000/absoluteradio",Integer.toString(R.drawable.uk_absoluteradio),"http://www.absoluteradio.co.uk/"),
    new RadioStation("Absolute Radio 80s","http://network.absoluteradio.co.uk/core/audio/mp3/live.pls?service=a8bb",Integer.toString(R.drawable.uk_absoluteradio),"http://www.absoluteradio.co.uk/"),
    new RadioStation("Absolute Radio 90s","http://network.absoluteradio.co.uk/core/audio/mp3/live.pls?service=a9bb",Integer.toString(R.drawable.uk_absoluteradio),"http://www.absoluteradio.co.uk/"),
    new RadioStation("Absolute Radio 00s","http://network.absoluteradio.co.uk/core/audio/mp3/live.pls?service=a0bb",Integer.toString(R.drawable.uk_absoluteradio),"http://www.absoluteradio.co.uk/"),
    new RadioStation("Absolute Classic Rock","http://radio.telesweet.net:9000/absoluteclassicrock",Integer.toString(R.drawable.uk_absoluteradio),"http://www.absoluteradio.co.uk/"),
    new RadioStation("BBC World Service Radio","http://radio.telesweet.net:9000/bbc",Integer.toString(R.drawable.uk_bbcws),"http://www.bbc.co.uk/"),
    new RadioStation("Capital FM - London","http://media-ice.musicradio.com/HeartLondonMP3.m3u",Integer.toString(R.drawable.uk_capital),"http://www.capitalfm.com/"),
    new RadioStation("Heart - London","http://media-ice.musicradio.com/HeartLondonMP3.m3u",Integer.toString(R.drawable.uk_heart),"http://www.heart.co.uk/"),
	};

    /**
     * Returns the instance's own array without copying it, so changes made by a caller are shared.
     */
    public RadioStation[] returnRadioList() {
        return radios;
    }

}
