/*
 * Serves the song, playlist and playlist_md tables of one SQLite database through the
 * ContentProvider interface. onCreate opens the database with the nested SQLiteOpenHelper, which
 * creates the three tables on first use, and keeps it in mDB for every later call. Each operation
 * matches the URI path against URL_MATCHER, picks the table, runs the call, and for writes
 * notifies content observers. query and query_distinct attach the request URI to the returned
 * cursor so that those notifications reach it. A URI with an unknown path raises
 * IllegalArgumentException.
 */
package com.pelnotra;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class MusicPlayerProvider extends ContentProvider {
	private static final String TAG = "MusicPlayerProvider";
	public static final String PROVIDER_NAME = "com.pelnotra.provider.musicplayer";
	public static final Uri CONTENT_URI = Uri.parse("content://"+ PROVIDER_NAME + "/musicplayer");

	/**
	 * Identity maps from requested column name to table column, one per table; query hands them to
	 * SQLiteQueryBuilder, which rejects requested columns that are not keys.
	 */
	private static HashMap<String , String> SONG_PROJECTION_MAP;
	private static HashMap<String , String> PLAYLIST_PROJECTION_MAP;
	private static HashMap<String , String> PLAYLISTMD_PROJECTION_MAP;

	/**
	 * Codes returned by URL_MATCHER; every method switches on them to pick the table name.
	 */
	private static final int SONG = 1;
	private static final int PLAYLIST = 2;
	private static final int PLAYLIST_MD = 3;

	/**
	 * Only the bare table paths are registered, so a URI with a row id appended, such as
	 * .../song/5, gets NO_MATCH and each method throws IllegalArgumentException.
	 */
	private static final UriMatcher URL_MATCHER;static {
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI(PROVIDER_NAME, "song", SONG);
		URL_MATCHER.addURI(PROVIDER_NAME, "playlist", PLAYLIST);
		URL_MATCHER.addURI(PROVIDER_NAME, "playlist_md", PLAYLIST_MD);

		SONG_PROJECTION_MAP = new HashMap<String, String> ();
		SONG_PROJECTION_MAP.put("_id", "_id");
		SONG_PROJECTION_MAP.put("title", "title");
		SONG_PROJECTION_MAP.put("artist", "artist");
		SONG_PROJECTION_MAP.put("album", "album");
		SONG_PROJECTION_MAP.put("year", "year");
		SONG_PROJECTION_MAP.put("genre", "genre");
		SONG_PROJECTION_MAP.put("tag_readed", "tag_readed");
		SONG_PROJECTION_MAP.put("played_times", "played_times");
		SONG_PROJECTION_MAP.put("last_played", "last_played");
		SONG_PROJECTION_MAP.put("favorite", "favorite");
		SONG_PROJECTION_MAP.put("path", "path");

		PLAYLIST_PROJECTION_MAP = new HashMap<String, String> ();		
		PLAYLIST_PROJECTION_MAP.put("_id", "_id");		
		PLAYLIST_PROJECTION_MAP.put("id_pl", "id_pl");
		PLAYLIST_PROJECTION_MAP.put("id_song", "id_song");
		PLAYLIST_PROJECTION_MAP.put("played", "played");

		PLAYLISTMD_PROJECTION_MAP = new HashMap<String, String>();
		PLAYLISTMD_PROJECTION_MAP.put("_id", "_id");
		PLAYLISTMD_PROJECTION_MAP.put("name", "name");
		PLAYLISTMD_PROJECTION_MAP.put("creation_date", "creation_date");
		PLAYLISTMD_PROJECTION_MAP.put("songs_nb", "songs_nb");
		PLAYLISTMD_PROJECTION_MAP.put("playing", "playing");
		PLAYLISTMD_PROJECTION_MAP.put("playing_song", "playing_song");
		PLAYLISTMD_PROJECTION_MAP.put("playing_time", "playing_time");
		PLAYLISTMD_PROJECTION_MAP.put("shuffle", "shuffle");
		PLAYLISTMD_PROJECTION_MAP.put("repeat", "repeat");
	}

	private static final String DATABASE_NAME = "musicplayer";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which drops all three tables and their
	 * data.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Column names here and the keys of the projection maps must stay in step, since query only
	 * accepts mapped columns.
	 */
	public static final String SONG_TABLE_STRUCTURE = "CREATE TABLE song (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT, year INTEGER, genre TEXT, tag_readed INTEGER, played_times INTEGER, last_played INTEGER, favorite INTEGER, path TEXT);";
	public static final String PLAYLISTMD_TABLE_STRUCTURE = "CREATE TABLE playlist_md (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, creation_date INTEGER, songs_nb INTEGER, playing INTEGER, playing_song INTEGER, playing_time INTEGER, shuffle INTEGER, repeat INTEGER);";
	/**
	 * Unlike the other two tables, _id here has no AUTOINCREMENT, so SQLite may reuse the id of a
	 * deleted highest row.
	 */
	public static final String PLAYLIST_TABLE_STRUCTURE = "CREATE TABLE playlist (_id INTEGER PRIMARY KEY, id_pl INTEGER, id_song INTEGER, played INTEGER);";

	/**
	 * Opened once in onCreate and shared by every operation; no method here reopens or closes it.
	 */
	private SQLiteDatabase mDB;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{ 
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		/**
		 * Runs only when the database file does not exist yet, on the first getWritableDatabase
		 * call.
		 */
		public void onCreate(SQLiteDatabase db) { 
			db.execSQL(SONG_TABLE_STRUCTURE);
			db.execSQL(PLAYLIST_TABLE_STRUCTURE);
			db.execSQL(PLAYLISTMD_TABLE_STRUCTURE);
		} 
		/**
		 * Discards everything: each table is dropped if present, then onCreate rebuilds the empty
		 * schema.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{ 
			Log.w(TAG, "Upgrading database from version " + oldVersion + "to "
					+ newVersion + ", which will destroy all old data"); 
			db.execSQL("DROP TABLE IF EXISTS playlist"); 
			db.execSQL("DROP TABLE IF EXISTS playlist_md");
			db.execSQL("DROP TABLE IF EXISTS song"); 
			onCreate(db); 
		} 
	} 

	/**
	 * Deletes from the matched table; a null where removes every row, and the returned count is
	 * what SQLite reports.
	 */
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;

		switch (URL_MATCHER.match(uri))
		{ 
		case SONG: 
			count = mDB.delete("song", where, whereArgs); 
			break; 
		case PLAYLIST: 
			count = mDB.delete("playlist", where, whereArgs); 
			break; 
		case PLAYLIST_MD: 
			count = mDB.delete("playlist_md", where, whereArgs); 
			break; 
		default: 
			throw new IllegalArgumentException("Unknown URL " + uri); 
		}

		// Notifies on the request URI even when count is 0, which refreshes cursors that query
		// registered on the same URI.
		getContext().getContentResolver().notifyChange(uri, null); 
		return count;
	}
	/**
	 * All three tables report the same directory MIME type; there is no single-row type because no
	 * item path is matched.
	 */
	public String getType(Uri uri) { 
		switch (URL_MATCHER.match(uri)) 
		{ 
		case SONG: 
		case PLAYLIST: 
		case PLAYLIST_MD: 
			return "vnd.android.cursor.dir/vnd.com.MusicPlayer";
		default: 
			throw new IllegalArgumentException("Unknown URL " + uri); 
		}
	}
	public Uri insert(Uri uri, ContentValues values) { 
		long rowID = 0; 
		Uri _uri = null;

		Long now = Long.valueOf(System.currentTimeMillis());
		switch (URL_MATCHER.match(uri))
		{ 
		case SONG: 
			rowID = mDB.insert("song", "", values); 
			// insert returns -1 on failure and row ids start at 1, so a positive id means the row
			// was written; otherwise control falls to the SQLException at the end.
			if (rowID > 0)
			{ 
				_uri = ContentUris.withAppendedId(MusicPlayerDatabase.SongStructure.CONTENT_URI, rowID); 
				getContext().getContentResolver().notifyChange(_uri, null); 
				return _uri; 
			} 
			break; 
		case PLAYLIST: 
			// A thrown SQLException is logged and leaves rowID at 0, so it ends in the same final
			// SQLException as a failed insert.
			try { 
				rowID = mDB.insert("playlist", "", values); 
			} catch(SQLException e) { 
				Log.v("D", "failed to insert record!", e); 
			} 
			if (rowID > 0)
			{ 
				_uri = ContentUris.withAppendedId(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI, rowID); 
				getContext().getContentResolver().notifyChange(_uri, null); 
				return _uri; 
			}				
			break; 
		case PLAYLIST_MD:
			//if creation date isn't specified, we insert current time
			if(!values.containsKey("creation_date"))
				values.put("creation_date", now);

			rowID = mDB.insert("playlist_md", "", values); 
			if (rowID > 0)
			{ 
				_uri = ContentUris.withAppendedId(MusicPlayerDatabase.PlaylistMDStructure.CONTENT_URI, rowID); 
				getContext().getContentResolver().notifyChange(_uri, null); 
				return _uri; 
			} 
			break; 
		default: 
			throw new IllegalArgumentException("Unknown URL " + uri); 
		}

		throw new SQLException("Failed to insert row into " + uri);
	}
	/**
	 * getWritableDatabase triggers DatabaseHelper.onCreate or onUpgrade as needed; true reports
	 * that mDB is usable.
	 */
	public boolean onCreate() { 
		DatabaseHelper dbHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);

		mDB = dbHelper.getWritableDatabase();
		return (mDB == null) ? false : true;
	}

	/**
	 * Each table has a default order used when sortOrder is null or empty: songs by last_played
	 * descending, playlist rows by _id ascending, playlist_md rows by playing descending. A given
	 * sortOrder is passed through unchanged.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String orderBy = "";

		switch (URL_MATCHER.match(uri))
		{ 
		case SONG: 
			qb.setTables("song"); 
			qb.setProjectionMap(SONG_PROJECTION_MAP); 
			if (TextUtils.isEmpty(sortOrder))
			{ 
				orderBy = "last_played DESC"; 
			} 
			else
			{ 
				orderBy = sortOrder;
			} 
			break; 
		case PLAYLIST: 
			qb.setTables("playlist"); 
			qb.setProjectionMap(PLAYLIST_PROJECTION_MAP); 
			if (TextUtils.isEmpty(sortOrder))
			{ 
				orderBy = "_id ASC"; 
			} 
			else
			{ 
				orderBy = sortOrder;
			} 
			break; 
		case PLAYLIST_MD: 
			qb.setTables("playlist_md"); 
			qb.setProjectionMap(PLAYLISTMD_PROJECTION_MAP);
			if (TextUtils.isEmpty(sortOrder))
			{ 
				orderBy = "playing DESC"; 
			} 
			else
			{ 
				orderBy = sortOrder;
			} 
			break; 
		default: 
			throw new IllegalArgumentException("Unknown URL " + uri); 
		}

		// If the query throws SQLException, the error is logged and null is returned, so callers
		// must check the cursor.
		Cursor c = null;
		try{
			c = qb.query(mDB, projection, selection, selectionArgs, null, null, orderBy); 
			// Ties the cursor to the request URI, the same URI that delete and update notify.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		} catch(SQLException e) { 			
			Log.v("D", "error al ejecutar query " + selection, e); 
		}

		return c;
	}
	/**
	 * Updates the rows of the matched table that meet where; like delete, it notifies the request
	 * URI and returns the affected count.
	 */
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count = 0;

		switch (URL_MATCHER.match(uri))
		{ 
		case SONG: 
			count = mDB.update("song", values, where, whereArgs); 
			break; 
		case PLAYLIST: 
			count = mDB.update("playlist", values, where, whereArgs); 
			break; 
		case PLAYLIST_MD: 
			count = mDB.update("playlist_md", values, where, whereArgs); 
			break; 
		default: 
			throw new IllegalArgumentException("Unknown URL " + uri); 
		} 

		getContext().getContentResolver().notifyChange(uri, null); 
		return count; 
	}

	/**
	 * Works like query but uses SELECT DISTINCT and a caller-supplied projection map in place of
	 * the table's own. It is not a ContentProvider method, so it is reachable only through a
	 * direct reference to this instance, not through a ContentResolver.
	 */
	public Cursor query_distinct(Uri uri, HashMap<String, String> projectionMap, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String orderBy = "";

		switch (URL_MATCHER.match(uri))
		{ 
		case SONG: 
			qb.setTables("song"); 
			if (TextUtils.isEmpty(sortOrder))
			{ 
				orderBy = "last_played DESC"; 
			} 
			else
			{ 
				orderBy = sortOrder;
			} 
			break; 
		case PLAYLIST: 
			qb.setTables("playlist"); 
			if (TextUtils.isEmpty(sortOrder))
			{ 
				orderBy = "_id ASC"; 
			} 
			else
			{ 
				orderBy = sortOrder;
			} 
			break; 
		case PLAYLIST_MD: 
			qb.setTables("playlist_md"); 
			if (TextUtils.isEmpty(sortOrder))
			{ 
				orderBy = "playing DESC"; 
			} 
			else
			{ 
				orderBy = sortOrder;
			} 
			break; 
		default: 
			throw new IllegalArgumentException("Unknown URL " + uri); 
		}

		// DISTINCT collapses duplicate result rows: with a map and projection holding only artist
		// on the song table, each artist comes back once however many songs share it.
		qb.setDistinct(true);
		qb.setProjectionMap(projectionMap);

		Cursor c = null;
		try{
			c = qb.query(mDB, projection, selection, selectionArgs, null, null, orderBy); 
			c.setNotificationUri(getContext().getContentResolver(), uri);
		} catch(SQLException e) { 			
			Log.v("D", "Can't execute this query: " + selection, e); 
		}

		return c;
	}
}
