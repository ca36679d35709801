/*
 * A file filter that accepts only readable, visible paths that are not plain files and lie outside
 * some system trees.
 */
package com.pelnotra;

import java.io.File;
import java.io.FileFilter;

public class Folders implements FileFilter {

    public boolean accept(File path)
    {

    	// Plain string prefixes, so "/device" or "/mntx" are rejected as well.
    	return path.getPath().startsWith("/sys") ? false :
			path.getPath().startsWith("/proc") ? false :
				path.getPath().startsWith("/dev") ? false :
					path.getPath().startsWith("/mnt") ? false :
	           path.isHidden() ? false :
	              path.isFile() ? false :
	                 path.canRead();

    }

}
