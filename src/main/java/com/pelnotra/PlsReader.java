/*
 * Resolves a station address to a stream address by downloading it and returning the value of the
 * first line that contains File1=. It falls back to the input string when the address cannot be
 * opened, the response is empty or no such line exists.
 */
package com.pelnotra;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class PlsReader
{
	BufferedReader fileToRead;
	String currentline;
	String file;
	URL url;

	public PlsReader(String f)
	{
		file = f;
		try {
			// On MalformedURLException url stays null, which parseForRadioStation treats as the
			// plain-address case.
			url = new URL(file);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public String parseForRadioStation()
	{ 
		// A string that is no URL is returned as it is, like an unreachable one
		if (url == null)
			return file;
		try {
			fileToRead = new BufferedReader(new InputStreamReader(url.openStream()));
		} catch (IOException e1) {
			Log.v("E", "error on url");
			return file;
		}

		try {
			currentline = fileToRead.readLine();

			if(currentline == null)
			{
				fileToRead.close();
				currentline = file;
				return currentline;
			}

			while(currentline != null && !(currentline.contains("File1=")))
			{
				currentline = fileToRead.readLine();
			}
			fileToRead.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(currentline != null && currentline.contains("File1="))
		{
			currentline = currentline.trim();
			// Drops the six characters of File1=, e.g. File1=abc becomes abc; this assumes the
			// trimmed line starts with that key.
			currentline = currentline.substring(6);
		}
		else
		{
			currentline = file;
		}

		return currentline;
	}

}
