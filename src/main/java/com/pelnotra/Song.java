package com.pelnotra;

/**
 * A song. The Kotlin screens build it from a MediaStore row; its id is the MediaStore _ID and its
 * duration is in milliseconds.
 */
public class Song {

	private long id;
	private String title;
	private String artist;
	private String path;
	private int duration;
	private long albumId;
	private long dateAdded;

	public Song(long id, String title, String artist, String path, int duration, long albumId, long dateAdded) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.path = path;
		this.duration = duration;
		this.albumId = albumId;
		this.dateAdded = dateAdded;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getPath() {
		return path;
	}

	public int getDuration() {
		return duration;
	}

	public long getDurationMs() {
		return duration;
	}

	public long getAlbumId() {
		return albumId;
	}

	public long getDateAdded() {
		return dateAdded;
	}
}
