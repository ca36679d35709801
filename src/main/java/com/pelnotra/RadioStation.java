/*
 * Holds a station's name, stream address, logo and web page; the logo is kept as a decimal string
 * that getRadioLogo parses back to an int.
 */
package com.pelnotra;

public class RadioStation {
	String name;
	String url;
	String logo;
	String web;
	
	public RadioStation (String n, String u, String l, String w){
		this.name = n;
		this.url = u;
		this.logo = l;
		this.web = w;
	}
	
	public String getRadioName(){
		return this.name;
	}
	public String getRadioUrl(){
		return this.url;
	}
	public int getRadioLogo(){
		return Integer.parseInt(this.logo);
	}
	public String getRadioWeb(){
		return this.web;
	}
}
