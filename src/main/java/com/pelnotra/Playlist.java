package com.pelnotra;

/**
 * A playlist. The Kotlin screens show it as (id, name, song count); ids below 0 are the Library's
 * built-in playlists.
 */
public class Playlist {

	private int id;
	private String name;
	private int songCount;

	public Playlist(int id, String name, int songCount) {
		this.id = id;
		this.name = name;
		this.songCount = songCount;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSongCount() {
		return songCount;
	}
}
