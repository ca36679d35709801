/*
 * Accepts visible, readable files ending in .mp3, .wav or .ogg in all-lower or all-upper case;
 * mixed case like .Mp3 is rejected.
 */
package com.pelnotra;

import java.io.File;
import java.io.FileFilter;

public class SupportedExtensions implements FileFilter{

	@Override
	public boolean accept(File f) {
	  if(!f.isHidden() && f.canRead())
		if (f.getName().endsWith(".mp3") || f.getName().endsWith(".MP3") || f.getName().endsWith(".wav") || f.getName().endsWith(".WAV") || f.getName().endsWith(".ogg") || f.getName().endsWith(".OGG")){
			return true;
		}
	  return false;
	}	
	
}
