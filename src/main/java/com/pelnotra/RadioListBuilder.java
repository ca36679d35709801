/*
 * Builds, once per instance, a map from country code to that country's station array, filling it
 * from six per-country list classes, and also records a Country object for each code.
 */
package com.pelnotra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RadioListBuilder {
	List<Country> countries;
	/**
	 * Scratch slot reused for each array; after construction it holds the US array.
	 */
	RadioStation[] radios;
	HashMap<String, RadioStation[]> radios_list;

	public RadioListBuilder(){
		countries = new ArrayList<Country>();
		radios_list = new HashMap<String, RadioStation[]>();

		countries.add(new Country("BE"));
		radios = new RadiosListBe().returnRadioList();
		radios_list.put("BE", radios);

		countries.add(new Country("CH"));
		radios = new RadiosListCh().returnRadioList();
		radios_list.put("CH", radios);

		countries.add(new Country("ES"));
		radios = new RadiosListEsp().returnRadioList();
		radios_list.put("ES", radios);

		countries.add(new Country("FR"));		
		radios = new RadiosListFra().returnRadioList();
		radios_list.put("FR", radios);

		countries.add(new Country("UK"));		
		radios = new RadiosListUk().returnRadioList();
		radios_list.put("UK", radios);

		countries.add(new Country("US"));		
		radios = new RadiosListUs().returnRadioList();
		radios_list.put("US", radios);
	}

	/**
	 * Returns the same map the constructor filled, so changes made by a caller are visible through
	 * this builder.
	 */
	public HashMap<String, RadioStation[]> getRadioList(){
		return radios_list;
	}
}
