/*
 * Keeps four tables in one SQLite file. Favourites and playlist membership rely on unique keys to
 * reject duplicates. Play history keeps one row per play, and the recent and most-played queries
 * group those rows. Every query goes through longs or a cursor that is closed after use.
 */
package com.pelnotra

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The Kotlin screens' own data: favourites, playlists and play history, keyed by MediaStore song id. */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "music_player.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The primary key stops a song from being a favourite twice.
        db.execSQL("CREATE TABLE favorites (song_id INTEGER PRIMARY KEY)")
        // UNIQUE on name makes a second playlist with the same name fail the insert, which is how
        // createPlaylist returns -1.
        db.execSQL("CREATE TABLE playlists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE)")
        // The UNIQUE pair allows a song once per playlist; addSongToPlaylist reads the failed
        // insert as false.
        db.execSQL("CREATE TABLE playlist_songs (playlist_id INTEGER NOT NULL, song_id INTEGER NOT NULL, " +
                "added_at INTEGER NOT NULL, UNIQUE(playlist_id, song_id))")
        // No key, so each play adds a row; counts and latest plays come from grouping these rows.
        db.execSQL("CREATE TABLE play_history (song_id INTEGER NOT NULL, played_at INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun recordSongPlayback(songId: Long) {
        writableDatabase.insert("play_history", null, ContentValues().apply {
            put("song_id", songId)
            put("played_at", System.currentTimeMillis())
        })
    }

    fun getFavorites(): List<Long> = longs("SELECT song_id FROM favorites")

    fun isFavorite(songId: Long): Boolean =
        longs("SELECT song_id FROM favorites WHERE song_id = ?", songId.toString()).isNotEmpty()

    fun addFavorite(songId: Long) {
        // CONFLICT_IGNORE turns adding an existing favourite into a no-op instead of an error.
        writableDatabase.insertWithOnConflict("favorites", null,
            ContentValues().apply { put("song_id", songId) }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun removeFavorite(songId: Long) {
        writableDatabase.delete("favorites", "song_id = ?", arrayOf(songId.toString()))
    }

    fun getPlaylists(): List<Playlist> {
        val playlists = mutableListOf<Playlist>()
        // LEFT JOIN keeps playlists with no songs, and COUNT(s.song_id) counts only matched rows,
        // so an empty playlist shows 0.
        readableDatabase.rawQuery("SELECT p.id, p.name, COUNT(s.song_id) FROM playlists p " +
                "LEFT JOIN playlist_songs s ON s.playlist_id = p.id GROUP BY p.id ORDER BY p.id", null).use {
            while (it.moveToNext()) playlists.add(Playlist(it.getInt(0), it.getString(1), it.getInt(2)))
        }
        return playlists
    }

    /** The new playlist's id, or -1 when the name is taken. */
    fun createPlaylist(name: String): Long =
        writableDatabase.insert("playlists", null, ContentValues().apply { put("name", name) })

    fun deletePlaylist(playlistId: Int) {
        // Songs go before the playlist because the schema has no cascading delete.
        writableDatabase.delete("playlist_songs", "playlist_id = ?", arrayOf(playlistId.toString()))
        writableDatabase.delete("playlists", "id = ?", arrayOf(playlistId.toString()))
    }

    /** False when the song is already in the playlist. */
    fun addSongToPlaylist(playlistId: Int, songId: Long): Boolean =
        writableDatabase.insert("playlist_songs", null, ContentValues().apply {
            put("playlist_id", playlistId)
            put("song_id", songId)
            put("added_at", System.currentTimeMillis())
        }) != -1L

    fun removeSongFromPlaylist(playlistId: Int, songId: Long) {
        writableDatabase.delete("playlist_songs", "playlist_id = ? AND song_id = ?",
            arrayOf(playlistId.toString(), songId.toString()))
    }

    fun getPlaylistSongs(playlistId: Int): List<Long> =
        longs("SELECT song_id FROM playlist_songs WHERE playlist_id = ? ORDER BY rowid", playlistId.toString())

    /** Distinct songs, the most recently played first. */
    fun getRecentlyPlayed(limit: Int): List<Long> =
        longs("SELECT song_id FROM play_history GROUP BY song_id ORDER BY MAX(played_at) DESC, MAX(rowid) DESC LIMIT ?",
            limit.toString())

    /** Songs by play count, ties broken by the latest play. */
    fun getMostPlayed(limit: Int): List<Long> =
        longs("SELECT song_id FROM play_history GROUP BY song_id ORDER BY COUNT(*) DESC, MAX(rowid) DESC LIMIT ?",
            limit.toString())

    private fun longs(sql: String, vararg args: String): List<Long> {
        val ids = mutableListOf<Long>()
        // Reads column 0 of each row as a long; every argument, the limit included, is bound as a
        // string.
        readableDatabase.rawQuery(sql, args).use { while (it.moveToNext()) ids.add(it.getLong(0)) }
        return ids
    }
}
