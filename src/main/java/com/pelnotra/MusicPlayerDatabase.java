/*
 * Defines the contract between the music player's content provider and its clients: content URIs
 * and column names for three tables, playlist_md, playlist and song. Each nested class pairs a
 * table name with its URI, a default sort order and a projection listing its columns in a fixed
 * order.
 */
package com.pelnotra;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MusicPlayerDatabase {

    /**
     * Every URI below is built by appending a table name to this prefix, so changing it moves all
     * of them at once.
     */
    private static final String BASE_CONTENT = "content://com.pelnotra.provider.musicplayer/";
    public static final Uri BASE_CONTENT_URI = Uri.parse(BASE_CONTENT+"musicplayer");

	public static final class PlaylistMDStructure implements BaseColumns{

		public static final Uri CONTENT_URI = Uri.parse(BASE_CONTENT+"playlist_md");

		public static final String T_NAME = "playlist_md";
		/**
		 * Redeclares BaseColumns._ID with the same value, so either reference gives "_id".
		 */
		public static final String _ID = "_id";
		public static final String NAME = "name";
		public static final String CREATION_DATE = "creation_date", SONGS_NB = "songs_nb";
		public static final String PLAYING = "playing", PLAYING_SONG = "playing_song", PLAYING_TIME = "playing_time";
		public static final String SHUFFLE = "shuffle", REPEAT = "repeat";
		/**
		 * Expands to "playing DESC", ready for use as an ORDER BY clause.
		 */
		public static final String DEFAULT_SORT_ORDER = PLAYING + " " + "DESC";
		/**
		 * A cursor queried with this projection has its columns in this order, so reordering the
		 * array changes their indexes.
		 */
		public static final String PLAYLISTMD_PROJECTION[] = {_ID,
															  NAME,
															  CREATION_DATE,
															  SONGS_NB,
															  PLAYING,
															  PLAYING_SONG,
															  PLAYING_TIME,
															  SHUFFLE,
															  REPEAT
														   	 };

	}
	public static final class PlaylistStructure implements BaseColumns{

		public static final Uri CONTENT_URI = Uri.parse(BASE_CONTENT+"playlist");

		public static final String T_NAME = "playlist";
		public static final String ID_PL = "id_pl";
		public static final String ID_SONG = "id_song";
		public static final String PLAYED = "played";
		/**
		 * Expands to "_id ASC", using the _ID inherited from BaseColumns, since this class
		 * declares none of its own.
		 */
		public static final String DEFAULT_SORT_ORDER = _ID + " " + "ASC";
		public static final String PLAYLIST_PROJECTION[] = {_ID,
															ID_PL,
										  		  		    ID_SONG,
										  		   		  	PLAYED
										  		   		   };

	}

    public static final class SongStructure implements BaseColumns{

    	public static final Uri CONTENT_URI = Uri.parse(BASE_CONTENT+"song");

	    public static final String T_NAME = "song";
	    public static final String _ID = "_id";
	    public static final String TITLE = "title", ARTIST = "artist";
	    public static final String ALBUM = "album", YEAR = "year";
	    public static final String GENRE = "genre";
	    public static final String PLAYED_TIMES = "played_times", LAST_PLAYED = "last_played";
	    public static final String FAVORITE = "favorite";
	    public static final String TAG_READED = "tag_readed";
	    public static final String PATH = "path";
	    /**
	     * Expands to "last_played DESC".
	     */
	    public static final String DEFAULT_SORT_ORDER = LAST_PLAYED + " " + "DESC";
	    /**
	     * Puts tag_readed before played_times, unlike the declaration order above; cursor column
	     * indexes follow this array.
	     */
	    public static final String SONG_PROJECTION[] = {_ID,
										                TITLE,
										                ARTIST,
										                ALBUM,
										                YEAR,
										                GENRE,
										                TAG_READED,
										                PLAYED_TIMES,
										                LAST_PLAYED,
										                FAVORITE,
										                PATH
										             	};
	}


}
