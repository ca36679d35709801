package com.pelnotra;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an .asx playlist from a URL and returns the first <ref href="..."/> stream URL. It falls
 * back to the given string when the playlist cannot be read or holds no ref.
 */
public class AsxReader
{
	String file;

	public AsxReader(String f)
	{
		file = f;
	}

	public String parseForRadioStation()
	{
		StringBuilder content = new StringBuilder();
		try {
			BufferedReader fileToRead = new BufferedReader(new InputStreamReader(new URL(file).openStream(), "ISO-8859-1"));
			for (String line; (line = fileToRead.readLine()) != null; )
				content.append(line).append('\n');
			fileToRead.close();
		} catch (Exception e) {
			return file;
		}
		Matcher ref = Pattern.compile("<ref\\s+href\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(content);
		return ref.find() ? ref.group(1).trim() : file;
	}
}
