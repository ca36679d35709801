/*
 * Exercises DatabaseHelper's playlists, play history and favourites on Robolectric's application
 * context. The outcomes fix these rules: a duplicate playlist name gives -1, a song joins a
 * playlist once, a playlist keeps insertion order, and deleting a playlist also drops its songs.
 */
package com.pelnotra

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    private val db = DatabaseHelper(RuntimeEnvironment.getApplication())

    @Test
    fun playlistNamesAreUniqueAndSongsAreAddedOnce() {
        val id = db.createPlaylist("Road").toInt()
        assertTrue(id > 0)
        assertEquals(-1L, db.createPlaylist("Road"))

        assertTrue(db.addSongToPlaylist(id, 7L))
        assertTrue(db.addSongToPlaylist(id, 3L))
        // Adding a song already in the playlist returns false and leaves the list unchanged.
        assertFalse(db.addSongToPlaylist(id, 7L))
        assertEquals(listOf(7L, 3L), db.getPlaylistSongs(id))
        assertEquals(2, db.getPlaylists().single().songCount)

        db.removeSongFromPlaylist(id, 7L)
        assertEquals(listOf(3L), db.getPlaylistSongs(id))
    }

    @Test
    fun deletingAPlaylistDropsItsSongs() {
        val id = db.createPlaylist("Gone").toInt()
        db.addSongToPlaylist(id, 1L)
        db.deletePlaylist(id)

        assertTrue(db.getPlaylists().isEmpty())
        assertTrue(db.getPlaylistSongs(id).isEmpty())
        // After the delete the name can be used again, and song 1 can join the new playlist.
        val again = db.createPlaylist("Gone").toInt()
        assertTrue(db.addSongToPlaylist(again, 1L))
    }

    @Test
    fun historyGivesRecentAndMostPlayedSongs() {
        // Plays 1, 2, 2, 3, 2, 1. Recent lists each song once, latest first: 1, 2, 3. Most played
        // orders by count: song 2 three times, song 1 twice, song 3 once.
        listOf(1L, 2L, 2L, 3L, 2L, 1L).forEach { db.recordSongPlayback(it) }

        assertEquals(listOf(1L, 2L, 3L), db.getRecentlyPlayed(50))
        assertEquals(listOf(1L, 2L), db.getRecentlyPlayed(2))
        assertEquals(listOf(2L, 1L, 3L), db.getMostPlayed(50))
    }

    @Test
    fun favouritesAreAddedOnceAndRemoved() {
        db.addFavorite(5L)
        // The second add of song 5 is ignored rather than stored twice. getFavorites is sorted
        // before comparing because the test does not fix its order.
        db.addFavorite(5L)
        db.addFavorite(9L)
        assertTrue(db.isFavorite(5L))
        assertEquals(listOf(5L, 9L), db.getFavorites().sorted())

        db.removeFavorite(5L)
        assertFalse(db.isFavorite(5L))
        assertEquals(listOf(9L), db.getFavorites())
    }
}
