package com.pelnotra;

/**
 * A song. The Kotlin screens build it from a MediaStore row; its id is the MediaStore _ID and its
 * duration is in milliseconds. The 2010 library scan builds it from a path and fills the tags and
 * counters it stores in MusicPlayerProvider's song table, whose row id it then holds. A tag it
 * lacks is "".
 */
public class Song {

	private long id;
	private String title = "";
	private String artist = "";
	private String path;
	private int duration;
	private long albumId;
	private long dateAdded;
	private String album = "", genre = "", year = "";
	private long lastPlayed;
	private int playedTimes, favorite;
	private boolean tagReaded;

	public Song(long id, String title, String artist, String path, int duration, long albumId, long dateAdded) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.path = path;
		this.duration = duration;
		this.albumId = albumId;
		this.dateAdded = dateAdded;
	}

	public Song(String path) {
		this.path = path;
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

	public void setId(long id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public long getLastPlayed() {
		return lastPlayed;
	}

	public void setLastPlayed(long lastPlayed) {
		this.lastPlayed = lastPlayed;
	}

	public int getPlayedTimes() {
		return playedTimes;
	}

	public void setPlayedTimes(int playedTimes) {
		this.playedTimes = playedTimes;
	}

	public boolean getTagReaded() {
		return tagReaded;
	}

	public void setTagReaded(boolean tagReaded) {
		this.tagReaded = tagReaded;
	}

	public int getFavorite() {
		return favorite;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}
}
