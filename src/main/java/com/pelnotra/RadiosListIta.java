/*
 * Provides an empty station list: the array exists but holds no entries.
 */
package com.pelnotra;

public class RadiosListIta 
{
    
    RadioStation []radios = new RadioStation[]{};

    public RadioStation[] returnRadioList() 
    {
        return radios;
    }

}
