package com.pelnotra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class M3uReader{

	String file, currentLine;
	File filePath;
	URL url;
	BufferedReader fileToRead;

	public M3uReader(String f){
		file = f;
	}

	/***
	 * Reads the first non-#EXT line of a remote playlist.
	 *
	 * @return the stream address, or the given address if none was found
	 */
	public String parseForRadioStation(){

		try {
			url = new URL(file);
		} catch (MalformedURLException e1) {
			// A string that is no URL is returned as it is, like an unreachable one
			e1.printStackTrace();
			return file;
		}
		
		try {
			fileToRead = new BufferedReader(new InputStreamReader(url.openStream()));
		} catch (IOException e1) {
			// Just in case the file does not exist, return the param
			return file;
		}

		try {

			currentLine = fileToRead.readLine();

			if(currentLine == null){
				fileToRead.close();
				currentLine = file;
				return currentLine;
			}
			
			// Skips every line that contains #EXT anywhere. The first other line is taken as the
			// stream address.
			while(currentLine != null && currentLine.contains("#EXT")){
				currentLine = fileToRead.readLine();
			}
			fileToRead.close();
		}catch (IOException e) {
			e.printStackTrace();
		}

		// If the stream is empty or holds only #EXT lines, the given address is returned.
		if(currentLine == null){
			currentLine = file;
		}

		return currentLine;

	}

	/***
	 * Reads every media entry of a local playlist.
	 *
	 * @return the entries after the #EXT header lines
	 */
	public List<String> parseForMedia(){

		try {
			filePath = new File(file);
		} catch (Exception e) {
			e.printStackTrace();
		}

		List<String> playlistFiles = new ArrayList<String>();

		try {
			// The playlist is decoded as ISO-8859-1.
			fileToRead = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),"ISO8859_1"));
		} catch (IOException e1) {
			// A playlist that can't be read has no entries
			e1.printStackTrace();
			return playlistFiles;
		}

		try {
			currentLine = fileToRead.readLine();
			// Only the leading #EXT lines are skipped. Later #EXT lines and blank lines are kept
			// as entries.
			while(currentLine != null && currentLine.contains("#EXT")){
				currentLine = fileToRead.readLine();
			}
			while(currentLine != null){
				playlistFiles.add(currentLine);
				currentLine = fileToRead.readLine();
			}
			fileToRead.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return playlistFiles;
	}

}
