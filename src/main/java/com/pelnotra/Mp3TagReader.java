package com.pelnotra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

/**
 * The ID3 tags of an .mp3 file: ID3v2 frames first, ID3v1 for what they lack. Only the tags are
 * read, not the audio, and nothing is thrown: a missing or unreadable tag gives "".
 */
public class Mp3TagReader
{
	private String title, artist, album, year, genre;
	private byte[] cover;
	private boolean id3v1, id3v2;

	public Mp3TagReader(String path)
	{
		try {
			Mp3File mp3 = new Mp3File(path, 65536, false);
			id3v1 = mp3.hasId3v1Tag();
			id3v2 = mp3.hasId3v2Tag();
			ID3v2 v2 = mp3.getId3v2Tag();
			if (v2 != null) {
				title = v2.getTitle();
				artist = v2.getArtist();
				album = v2.getAlbum();
				year = v2.getYear();
				genre = v2.getGenreDescription();
				cover = v2.getAlbumImage();
			}
			ID3v1 v1 = mp3.getId3v1Tag();
			if (v1 != null) {
				title = empty(title) ? v1.getTitle() : title;
				artist = empty(artist) ? v1.getArtist() : artist;
				album = empty(album) ? v1.getAlbum() : album;
				year = empty(year) ? v1.getYear() : year;
				genre = empty(genre) ? v1.getGenreDescription() : genre;
			}
			// ID3v2.4 keeps a full recording date: the year is its first four characters.
			if (year != null && year.length() > 4)
				year = year.substring(0, 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean empty(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	public String getTrackTitle() { return title == null ? "" : title; }

	public String getTrackArtist() { return artist == null ? "" : artist; }

	public String getTrackAlbum() { return album == null ? "" : album; }

	public String getTrackYear() { return year == null ? "" : year; }

	public String getTrackGenre() { return genre == null ? "" : genre; }

	public Bitmap getTrackCover()
	{
		return cover == null ? null : BitmapFactory.decodeByteArray(cover, 0, cover.length);
	}

	public boolean isID3V1() { return id3v1; }

	public boolean isID3V2() { return id3v2; }
}
