/*
 * Groups radio stations under a country name, keeping them in the order they were added.
 */
package com.pelnotra;

import java.util.ArrayList;
import java.util.List;

public class Country {

	List<RadioStation> radioList;
	String name;
	
	public Country(String n){
		radioList = null;
		name = n;
	}
	
	public String getCountryName(){
		return name;
	}
	
	public void addRadio(RadioStation r){
		if(radioList == null){
			radioList = new ArrayList<RadioStation>();
		}
		radioList.add(r);
	}
	
	/**
	 * Throws before the first addRadio call, since the list stays null until then.
	 */
	public RadioStation getRadio(int ind){
		return radioList.get(ind);
	}
}
