/*
 * Holds a fixed catalogue of 73 internet radio stations written out as literal data, and hands it
 * out through one accessor. Nothing here loads, filters or touches the network: the table is built
 * when an instance is created, and callers get the array itself and pick stations by position.
 * Entries are grouped by provider, and every station in a group repeats that group's logo
 * resource. Adding a station therefore means copying a neighbouring line in the right group and
 * changing its name and URLs.
 */
package com.pelnotra;

/**
 * No constructor is declared, so the default one runs the field initializer below. Each new
 * instance therefore allocates a fresh array and 73 fresh RadioStation objects, and two instances
 * never share station objects. The field is package-private and not final, so code in the same
 * package can read, reassign or edit it directly without going through the accessor.
 */
public class RadiosListUs{

	/**
	 * Each entry passes four strings: a display name, a .pls playlist URL, the logo's drawable
	 * resource id turned into decimal text, and a website URL. Code that needs the id back as an
	 * int must parse that text. Indexes 0 to 36 form the first group, which shares one logo and
	 * one site string. Indexes 37 to 72 form the second group, which shares another logo, and each
	 * site path there ends in the same slug as its playlist file. Playlist slugs don't always
	 * follow the display name: Oldschool Electronica uses classictechno. Order is only roughly
	 * alphabetical.
	 */
	RadioStation[] radios = new RadioStation[]
			{
				new RadioStation("Digitally Imported Ambient", "http://listen.di.fm/public3/ambient.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported Breaks", "http://listen.di.fm/public3/breaks.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported Chillout", "http://listen.di.fm/public3/chillout.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported Chillout Dreams", "http://listen.di.fm/public3/chilloutdreams.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported Chiptunes", "http://listen.di.fm/public3/chiptunes.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported Classic EuroDance", "http://listen.di.fm/public3/classiceurodance.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported Classic Trance", "http://listen.di.fm/public3/classictrance.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported Club Sounds", "http://listen.di.fm/public3/club.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported Disco House", "http://listen.di.fm/public3/discohouse.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported DJ Mixes", "http://listen.di.fm/public3/djmixes.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported Drum 'n' Bass", "http://listen.di.fm/public3/drumandbass.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported Dubstep", "http://listen.di.fm/public3/dubstep.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported Electro House", "http://listen.di.fm/public3/electro.pls", Integer.toString(R.drawable.us_di), "http://www.di.fm/"),
				new RadioStation("Digitally Imported EuroDance", "http://listen.di.fm/public3/eurodance.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Exposure NYC", "http://listen.di.fm/public3/exposurenyc.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Funky House", "http://listen.di.fm/public3/funkyhouse.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"), 	
				new RadioStation("Digitally Imported Future Synthpop", "http://listen.di.fm/public3/futuresynthpop.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Gabber", "http://listen.di.fm/public3/gabber.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Goa-Psy Trance", "http://listen.di.fm/public3/goapsy.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Hard Core", "http://listen.di.fm/public3/hardcore.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Hard Dance", "http://listen.di.fm/public3/harddance.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Hardstyle", "http://listen.di.fm/public3/hardstyle.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported House", "http://listen.di.fm/public3/house.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Liquid DnB", "http://listen.di.fm/public3/liquiddnb.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Lounge", "http://listen.di.fm/public3/lounge.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Minimal", "http://listen.di.fm/public3/minimal.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Oldschool Electronica", "http://listen.di.fm/public3/classictechno.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Oldschool House", "http://listen.di.fm/public3/oldschoolhouse.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Progressive", "http://listen.di.fm/public3/progressive.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported PsyChill", "http://listen.di.fm/public3/psychill.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Soulful House", "http://listen.di.fm/public3/soulfulhouse.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Space Music", "http://listen.di.fm/public3/spacemusic.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Tech House", "http://listen.di.fm/public3/techhouse.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Techno", "http://listen.di.fm/public3/techno.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Trance", "http://listen.di.fm/public3/trance.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Tribal House", "http://listen.di.fm/public3/tribalhouse.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),
				new RadioStation("Digitally Imported Vocal Trance", "http://listen.di.fm/public3/vocaltrance.pls", Integer.toString(R.drawable.us_di),"http://www.di.fm/"),

			
				new RadioStation("SKY.FM A Beatles Tribute", "http://sky.fm/mp3/beatles.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/beatles/"),
				new RadioStation("SKY.FM All Hit 70's", "http://sky.fm/mp3/hit70s.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/hit70s/"),
				new RadioStation("SKY.FM Alternative Rock", "http://sky.fm/mp3/altrock.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/altrock/"),
				new RadioStation("SKY.FM American Songbook", "http://sky.fm/mp3/americansongbook.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/americansongbook/"),	
				new RadioStation("SKY.FM Bebop Jazz", "http://sky.fm/mp3/bebop.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/bebop/"),
				new RadioStation("SKY.FM Best Of The 80's", "http://sky.fm/mp3/the80s.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/the80s/"),					
				new RadioStation("SKY.FM Bossa Nova Jazz", "http://sky.fm/mp3/bossanova.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/bossanova/"),	
				new RadioStation("SKY.FM Classical Piano Trios", "http://sky.fm/mp3/classicalpianotrios.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/classicalpianotrios/"),
				new RadioStation("SKY.FM Classic Rap", "http://sky.fm/mp3/classicrap.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/classicrap/"),	
				new RadioStation("SKY.FM Classic Rock", "http://sky.fm/mp3/classicrock.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/classicrock/"),
				new RadioStation("SKY.FM Classical Guitar", "http://sky.fm/mp3/guitar.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/guitar/"),	
				new RadioStation("SKY.FM Contemporary Christian", "http://sky.fm/mp3/christian.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/christian/"),			
				new RadioStation("SKY.FM Country", "http://sky.fm/mp3/country.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/country/"),
				new RadioStation("SKY.FM Dance Hits", "http://sky.fm/mp3/dancehits.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/dancehits/"),
				new RadioStation("SKY.FM DaTempo Lounge", "http://sky.fm/mp3/datempolounge.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/datempolounge/"),
				new RadioStation("SKY.FM Dreamscapes", "http://sky.fm/mp3/dreamscapes.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/dreamscapes/"),	
				new RadioStation("SKY.FM Indie Rock", "http://sky.fm/mp3/indierock.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/indierock/"),
				new RadioStation("SKY.FM Jazz Classics", "http://sky.fm/mp3/jazzclassics.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/jazzclassics/"),		
				new RadioStation("SKY.FM Jpop", "http://sky.fm/mp3/jpop.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/jpop/"),
				new RadioStation("SKY.FM Love Music", "http://sky.fm/mp3/lovemusic.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/lovemusic/"),
				new RadioStation("SKY.FM Mostly Classical", "http://sky.fm/mp3/classical.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/classical/"),
				new RadioStation("SKY.FM New Age", "http://sky.fm/mp3/newage.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/newage/"),
				new RadioStation("SKY.FM Oldies", "http://sky.fm/mp3/oldies.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/oldies/"),
				new RadioStation("SKY.FM Piano Jazz", "http://sky.fm/mp3/pianojazz.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/pianojazz/"),				
				new RadioStation("SKY.FM Pop Punk", "http://sky.fm/mp3/poppunk.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/poppunk/"),
				new RadioStation("SKY.FM Romantica", "http://sky.fm/mp3/romantica.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/romantica/"),
				new RadioStation("SKY.FM Roots Reggae", "http://sky.fm/mp3/rootsreggae.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/rootsreggae/"),		
				new RadioStation("SKY.FM Salsa", "http://sky.fm/mp3/salsa.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/salsa/"),
				new RadioStation("SKY.FM Simply Soundtracks", "http://sky.fm/mp3/soundtracks.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/soundtracks/"),
				new RadioStation("SKY.FM Smooth Jazz", "http://sky.fm/mp3/smoothjazz.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/smoothjazz/"),	
				new RadioStation("SKY.FM Smooth Jazz Uptempo", "http://sky.fm/mp3/uptemposmoothjazz.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/uptemposmoothjazz/"),
				new RadioStation("SKY.FM Solo Piano", "http://sky.fm/mp3/solopiano.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/solopiano/"),		
				new RadioStation("SKY.FM Top Hits", "http://sky.fm/mp3/tophits.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/tophits/"),
				new RadioStation("SKY.FM Urban Jamz", "http://sky.fm/mp3/urbanjamz.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/urbanjamz/"),
				new RadioStation("SKY.FM Vocal Smooth Jazz", "http://sky.fm/mp3/vocalsmoothjazz.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/vocalsmoothjazz/"),
				new RadioStation("SKY.FM World", "http://sky.fm/mp3/world.pls", Integer.toString(R.drawable.us_skyfm), "http://www.sky.fm/world/")

			};

	
	/**
	 * Returns the same array every time rather than a copy, so writing a slot through the result
	 * changes what later callers of this instance see. Its length is 73 and no slot is null,
	 * because each element of the initializer is a constructor call. The order is fixed in source,
	 * so an index taken from one instance picks the same station in another.
	 */
	public RadioStation[] returnRadioList(){
		// No work happens here, because the array was filled during construction, so the call
		// allocates nothing. Sorting or filtering the result in place for display would reorder it
		// for the whole instance, so copy it first if a view needs a different order.
		return radios;
	}
	
}
