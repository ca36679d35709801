/*
 * Builds a fixed array of fourteen stations, which RadioListBuilder files under the CH key.
 */
package com.pelnotra;

public class RadiosListCh {
	RadioStation[] radios;
	
	public RadiosListCh(){
		// Entries follow the same layout as RadiosListBe: name, stream address, logo drawable id
		// as a decimal string, and web page. Ten addresses end in .m3u, and the last four end in
		// .pls, a playlist format whose File1= line PlsReader extracts. The seventh entry passes
		// an empty web page string. The trailing comma after the last entry is allowed by Java
		// array initializers.
		radios = new RadioStation[] {
				new RadioStation("DRS 1", "http://stream.srg-ssr.ch/drs1/mp3_128.m3u", Integer.toString(R.drawable.ch_drs1), "http://www.drs.ch/"),
				new RadioStation("DRS 2", "http://stream.srg-ssr.ch/drs2/mp3_128.m3u", Integer.toString(R.drawable.ch_drs2), "http://www.drs.ch/"),
				new RadioStation("DRS 3", "http://stream.srg-ssr.ch/drs3/mp3_128.m3u", Integer.toString(R.drawable.ch_drs3), "http://www.drs.ch/"),
				new RadioStation("DRS 4 News", "http://stream.srg-ssr.ch/drs4news/mp3_128.m3u", Integer.toString(R.drawable.ch_drs4news), "http://www.drs.ch/"),
				new RadioStation("DRS Musikwelle", "http://stream.srg-ssr.ch/drsmw/mp3_128.m3u", Integer.toString(R.drawable.ch_drsmusikwelle), "http://www.drs.ch/"),
				new RadioStation("DRS Virus", "http://stream.srg-ssr.ch/drsvirus/mp3_128.m3u", Integer.toString(R.drawable.ch_drsvirus), "http://www.drs.ch/"),

				new RadioStation("Radio Rumantsch", "http://stream.srg-ssr.ch/rr/mp3_128.m3u", Integer.toString(R.drawable.ch_radiorumantsch), ""),

				new RadioStation("RSI Rete 1", "http://stream.rsi.ch/reteuno.m3u", Integer.toString(R.drawable.ch_rsireteuno), "http://www.rsi.ch/"),
				new RadioStation("RSI Rete 2", "http://stream.rsi.ch/retedue.m3u", Integer.toString(R.drawable.ch_rsiretedue), "http://www.rsi.ch/"),
				new RadioStation("RSI Rete 3", "http://stream.rsi.ch/retetre.m3u", Integer.toString(R.drawable.ch_rsiretetre), "http://www.rsi.ch/"),

				new RadioStation("RSR La 1ère", "http://broadcast.infomaniak.ch/rsr-la1ere-high.mp3.pls", Integer.toString(R.drawable.ch_rsr1), "http://www.rsr.ch/"),
				new RadioStation("RSR Espace 2", "http://broadcast.infomaniak.net/rsr-espace2-high.mp3.pls", Integer.toString(R.drawable.ch_rsrespace2), "http://www.rsr.ch/"),
				new RadioStation("RSR Couleur 3", "http://broadcast.infomaniak.net/rsr-couleur3-high.mp3.pls", Integer.toString(R.drawable.ch_rsrcouleur3), "http://www.rsr.ch/"),
				new RadioStation("RSR Option Musique", "http://broadcast.infomaniak.net/rsr-optionmusique-high.mp3.pls", Integer.toString(R.drawable.ch_rsroptionmusique), "http://www.rsr.ch/"),
		};
	}
	
	/**
	 * Returns the constructor's array itself, not a copy, so each call yields the same elements.
	 */
	public RadioStation[] returnRadioList(){
		return radios;
	}

}
