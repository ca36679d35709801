package com.pelnotra;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist. The Kotlin screens show it as (id, name, song count); ids below 0 are the Library's
 * built-in playlists.
 *
 * The 2010 player's now-playing list is one too, stored through MusicPlayerProvider: a playlist_md
 * row (its id), a playlist row per entry and a song row per path. Entries keep the order they were
 * added in; the index table gives, for each position in play order, the entry it shows, so a
 * shuffled order can be saved and restored.
 */
public class Playlist {

	private int id;
	private String name;
	private int songCount;

	private ContentResolver cr;
	private final ArrayList<String> ordered = new ArrayList<String>();
	private final ArrayList<Long> songIds = new ArrayList<Long>();
	private final ArrayList<Long> rowIds = new ArrayList<Long>();
	private ArrayList<Integer> indexTable = new ArrayList<Integer>();
	/** Position in play order of the current song, -1 for none. */
	private int current = -1;
	private boolean repeatAll, shuffle;

	public Playlist(int id, String name, int songCount) {
		this.id = id;
		this.name = name;
		this.songCount = songCount;
	}

	/** An empty playlist; -1 means it has no stored row yet. */
	public Playlist(ContentResolver cr, int playlistId) {
		this.cr = cr;
		this.id = playlistId;
	}

	/** The stored now-playing list, refilled with the paths in the order they were added. */
	public Playlist(ContentResolver cr, ArrayList<String> orderedPaths) {
		this(cr, -1);
		Cursor c = cr.query(MusicPlayerDatabase.PlaylistMDStructure.CONTENT_URI,
				new String[]{MusicPlayerDatabase.PlaylistMDStructure._ID}, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				id = c.getInt(0);
			c.close();
		}
		if (id != -1)
			cr.delete(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI, "id_pl = ?", new String[]{Integer.toString(id)});
		for (String path : orderedPaths)
			addToPlaylist(path, "new");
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

	public int getPlaylistId() {
		return id;
	}

	private static boolean isAudio(String path) {
		String p = path.toLowerCase();
		return p.endsWith(".mp3") || p.endsWith(".wav") || p.endsWith(".ogg");
	}

	/** Appends a song; anything but .mp3, .wav and .ogg (a radio stream) is left out. */
	public void addToPlaylist(String path, String status) {
		if (path == null || !isAudio(path))
			return;
		if (id == -1) {
			ContentValues md = new ContentValues();
			md.put("name", "Now playing");
			id = (int) ContentUris.parseId(cr.insert(MusicPlayerDatabase.PlaylistMDStructure.CONTENT_URI, md));
		}
		long songId = -1;
		Cursor c = cr.query(MusicPlayerDatabase.SongStructure.CONTENT_URI, new String[]{"_id"}, "path = ?",
				new String[]{path}, null);
		if (c != null) {
			if (c.moveToFirst())
				songId = c.getLong(0);
			c.close();
		}
		if (songId == -1) {
			ContentValues song = new ContentValues();
			song.put("path", path);
			// Tags not read yet are "", which the library's lists bind as they do any other.
			for (String tag : new String[]{"title", "artist", "album", "year", "genre"})
				song.put(tag, "");
			song.put("tag_readed", 0);
			song.put("played_times", 0);
			song.put("last_played", 0);
			song.put("favorite", 0);
			songId = ContentUris.parseId(cr.insert(MusicPlayerDatabase.SongStructure.CONTENT_URI, song));
		}
		ContentValues row = new ContentValues();
		row.put("id_pl", id);
		row.put("id_song", songId);
		row.put("played", 0);
		rowIds.add(ContentUris.parseId(cr.insert(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI, row)));
		ordered.add(path);
		songIds.add(songId);
		indexTable.add(ordered.size() - 1);
	}

	/** Each item is {path, status}. */
	public void addToPlaylist(ArrayList<String[]> items) {
		for (String[] item : items)
			addToPlaylist(item[0], item[1]);
	}

	/** Paths in play order. */
	public List<String> getPlaylist() {
		ArrayList<String> list = new ArrayList<String>();
		for (int index : indexTable)
			list.add(ordered.get(index));
		return list;
	}

	/** Paths in the order they were added. */
	public List<String> getOrderedPlaylist() {
		return new ArrayList<String>(ordered);
	}

	public List<Integer> getIndexTable() {
		return new ArrayList<Integer>(indexTable);
	}

	/** Restores a saved play order; one that doesn't fit the entries is ignored. */
	public void setIndexTable(ArrayList<Integer> table) {
		ArrayList<Integer> sorted = new ArrayList<Integer>(table);
		Collections.sort(sorted);
		for (int i = 0; i < sorted.size(); i++)
			if (sorted.get(i) != i)
				return;
		if (sorted.size() == ordered.size())
			indexTable = new ArrayList<Integer>(table);
	}

	/** Makes the path current; its path, or null when it isn't in the list. */
	public String findAndPlayThis(String path) {
		current = getPlaylist().indexOf(path);
		return current == -1 ? null : path;
	}

	public int getCurrentIndex() {
		return current;
	}

	public String getCurrentSong() {
		return getSongByIndex(current);
	}

	public String getSongByIndex(int index) {
		return index >= 0 && index < indexTable.size() ? ordered.get(indexTable.get(index)) : null;
	}

	public String nowPlayThis(int index) {
		if (index < 0 || index >= indexTable.size())
			return null;
		current = index;
		return getSongByIndex(index);
	}

	/** The next song, back to the first with repeat all; null at the end otherwise. */
	public String getNextSong() {
		if (indexTable.isEmpty())
			return null;
		if (current + 1 < indexTable.size())
			return nowPlayThis(current + 1);
		return repeatAll ? nowPlayThis(0) : null;
	}

	/** The previous song; null at the start. */
	public String getPreviousSong() {
		return current > 0 ? nowPlayThis(current - 1) : null;
	}

	public void setRepeat(boolean repeatAll) {
		this.repeatAll = repeatAll;
	}

	/** Sets the flag only: the restored index table already holds the order. */
	public void setShuffleStatus(boolean b) {
		shuffle = b;
	}

	/** A new random order, or back to the order of adding; the current song stays current. */
	public void setShuffle(boolean b) {
		shuffle = b;
		int currentEntry = current == -1 ? -1 : indexTable.get(current);
		indexTable = new ArrayList<Integer>();
		for (int i = 0; i < ordered.size(); i++)
			indexTable.add(i);
		if (shuffle)
			Collections.shuffle(indexTable);
		current = indexTable.indexOf(currentEntry);
	}

	/** Marks the entry played and counts the play on its song. */
	public void updatePlayedStatusSong(int index) {
		if (index < 0 || index >= indexTable.size())
			return;
		int entry = indexTable.get(index);
		ContentValues played = new ContentValues();
		played.put("played", 1);
		cr.update(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI, played, "_id = ?",
				new String[]{Long.toString(rowIds.get(entry))});
		String[] song = {Long.toString(songIds.get(entry))};
		int times = 0;
		Cursor c = cr.query(MusicPlayerDatabase.SongStructure.CONTENT_URI, new String[]{"played_times"}, "_id = ?", song, null);
		if (c != null) {
			if (c.moveToFirst())
				times = c.getInt(0);
			c.close();
		}
		ContentValues counts = new ContentValues();
		counts.put("played_times", times + 1);
		counts.put("last_played", System.currentTimeMillis());
		cr.update(MusicPlayerDatabase.SongStructure.CONTENT_URI, counts, "_id = ?", song);
	}

	public void deleteSong(int index) {
		if (index < 0 || index >= indexTable.size())
			return;
		int entry = indexTable.remove(index);
		cr.delete(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI, "_id = ?",
				new String[]{Long.toString(rowIds.remove(entry))});
		ordered.remove(entry);
		songIds.remove(entry);
		for (int i = 0; i < indexTable.size(); i++)
			if (indexTable.get(i) > entry)
				indexTable.set(i, indexTable.get(i) - 1);
		if (current > index)
			current--;
		if (current >= indexTable.size())
			current = indexTable.isEmpty() ? -1 : 0;
	}

	/** Keeps only that entry, which becomes the first and current one. */
	public void removeOthersButMe(int index) {
		if (index < 0 || index >= indexTable.size())
			return;
		int entry = indexTable.get(index);
		for (int i = ordered.size() - 1; i >= 0; i--) {
			if (i != entry) {
				cr.delete(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI, "_id = ?",
						new String[]{Long.toString(rowIds.remove(i))});
				ordered.remove(i);
				songIds.remove(i);
			}
		}
		indexTable = new ArrayList<Integer>();
		indexTable.add(0);
		current = 0;
	}

	/** Empties the list and drops its stored rows; a second call does nothing. */
	public void deletePlaylist() {
		if (id != -1) {
			String[] pl = {Integer.toString(id)};
			cr.delete(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI, "id_pl = ?", pl);
			cr.delete(MusicPlayerDatabase.PlaylistMDStructure.CONTENT_URI, "_id = ?", pl);
		}
		id = -1;
		ordered.clear();
		songIds.clear();
		rowIds.clear();
		indexTable.clear();
		current = -1;
	}

	/** Stores what is playing with the list's modes. */
	public void savePlaylistDB(boolean playing, int playingSongIndex, int playingTimeMs) {
		if (id == -1)
			return;
		ContentValues md = new ContentValues();
		md.put("songs_nb", ordered.size());
		md.put("playing", playing ? 1 : 0);
		md.put("playing_song", playingSongIndex);
		md.put("playing_time", playingTimeMs);
		md.put("shuffle", shuffle ? 1 : 0);
		md.put("repeat", repeatAll ? 1 : 0);
		cr.update(MusicPlayerDatabase.PlaylistMDStructure.CONTENT_URI, md, "_id = ?", new String[]{Integer.toString(id)});
	}

	/** Reads the tags of the list's .mp3 songs not read yet, or of all of them when forced. */
	public void updateSongTags(boolean force) {
		for (int i = 0; i < ordered.size(); i++) {
			String[] song = {Long.toString(songIds.get(i))};
			Cursor c = cr.query(MusicPlayerDatabase.SongStructure.CONTENT_URI, new String[]{"tag_readed"}, "_id = ?", song, null);
			boolean readed = false;
			if (c != null) {
				readed = c.moveToFirst() && c.getInt(0) == 1;
				c.close();
			}
			if ((readed && !force) || !ordered.get(i).toLowerCase().endsWith(".mp3"))
				continue;
			Mp3TagReader tags = new Mp3TagReader(ordered.get(i));
			ContentValues values = new ContentValues();
			values.put("title", tags.getTrackTitle());
			values.put("artist", tags.getTrackArtist());
			values.put("album", tags.getTrackAlbum());
			values.put("year", tags.getTrackYear());
			values.put("genre", tags.getTrackGenre());
			values.put("tag_readed", 1);
			cr.update(MusicPlayerDatabase.SongStructure.CONTENT_URI, values, "_id = ?", song);
		}
	}
}
