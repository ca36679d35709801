/*
 * Builds a fixed array of eleven stations, which RadioListBuilder files under the BE key.
 */
package com.pelnotra;

public class RadiosListBe {
	RadioStation[] radios;
	
	public RadiosListBe(){
		// Each entry gives the name, the stream address, the logo drawable id converted with
		// Integer.toString so that RadioStation.getRadioLogo can parse it back, and the web page.
		// Seven addresses are .m3u playlist files rather than direct streams, and those seven
		// share one logo resource. The other four are direct streams on one host, and all eleven
		// entries share the same web page.
		radios = new RadioStation[] {
				new RadioStation("RTBF La Prem1ère", "http://streaming.rtbf.be:8000/prem128xrtbf", Integer.toString(R.drawable.be_rtbfpremiere), "http://www.rtbf.be/"),
				
				new RadioStation("RTBF VivaCité Arlon", "http://www.static.rtbf.be/radio/vivacite/m3u/vivalux_56k.m3u", Integer.toString(R.drawable.be_rtbfvivacite), "http://www.rtbf.be/"),
				new RadioStation("RTBF VivaCité Bruxelles", "http://www.static.rtbf.be/radio/vivacite/m3u/vivabxl_56k.m3u", Integer.toString(R.drawable.be_rtbfvivacite), "http://www.rtbf.be/"),
				new RadioStation("RTBF VivaCité Charleroi", "http://www.static.rtbf.be/radio/vivacite/m3u/vivacha_56k.m3u", Integer.toString(R.drawable.be_rtbfvivacite), "http://www.rtbf.be/"),
				new RadioStation("RTBF VivaCité Liège", "http://www.static.rtbf.be/radio/vivacite/m3u/vivaliege_56k.m3u", Integer.toString(R.drawable.be_rtbfvivacite), "http://www.rtbf.be/"),
				new RadioStation("RTBF VivaCité Mons", "http://www.static.rtbf.be/radio/vivacite/m3u/vivahnt_56k.m3u", Integer.toString(R.drawable.be_rtbfvivacite), "http://www.rtbf.be/"),
				new RadioStation("RTBF VivaCité Namur", "http://www.static.rtbf.be/radio/vivacite/m3u/vivanamur_56k.m3u", Integer.toString(R.drawable.be_rtbfvivacite), "http://www.rtbf.be/"),
				new RadioStation("RTBF VivaCité Verviers", "http://www.static.rtbf.be/radio/vivacite/m3u/vivaver_56k.m3u", Integer.toString(R.drawable.be_rtbfvivacite), "http://www.rtbf.be/"),
				
				new RadioStation("RTBF Musiq3", "http://streaming.rtbf.be:8000/mus3128xrtbf", Integer.toString(R.drawable.be_rtbfmusiq3), "http://www.rtbf.be/"),
				new RadioStation("RTBF Classic 21", "http://streaming.rtbf.be:8000/2128xrtbf", Integer.toString(R.drawable.be_rtbfclassic21), "http://www.rtbf.be/"),

				new RadioStation("RTBF Pure FM", "http://streaming.rtbf.be:8000/pure128xrtbf", Integer.toString(R.drawable.be_rtbfpurefm), "http://www.rtbf.be/")
		};
	}
	
	/**
	 * Returns the array built in the constructor, the same one on every call, so edits to its
	 * elements are shared.
	 */
	public RadioStation[] returnRadioList(){
		return radios;
	}

}
