package com.pelnotra;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LyricsHandler extends DefaultHandler {

	private boolean readingLyrics = false;
	private StringBuffer lyrics = null;
	private StringBuffer temp = null;

	/**
	 * Returns "ERROR" until an api element has ended.
	 */
	public String returnLyrics(){
		if(lyrics != null){
			return lyrics.toString();
		}else{
			return "ERROR";
		}
	}

	@Override
	public void characters(char[] chars, int start, int length)
			throws SAXException {
		if(readingLyrics){
			temp.append(chars, start, length);
		}
	}

	@Override
	public void endElement(String uri, String name, String qName)
			throws SAXException {

		// Extract the text between the lyrics tags from the collected content
		if (name.equals("api")) {
			readingLyrics = false;
			// Both lyrics markers must be present in the collected text; without them (a missing
			// page) the lyrics stay unset. The +8 skips the length of "<lyrics>".
			int temp1 = temp.indexOf("<lyrics>");
			int temp2 = temp.indexOf("</lyrics>");
			if (temp1 != -1 && temp2 > temp1)
				lyrics = new StringBuffer(temp.substring(temp1+8,temp2));
		}

	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {
		// Only reset the buffer when the start tag is encountered.

		if (name.equals("api")) {
			// Text is collected only inside api elements.
			temp = new StringBuffer();
			readingLyrics = true;
		}

	}
}
