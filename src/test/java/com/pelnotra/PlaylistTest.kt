/*
 * Exercises Playlist against the content resolver of the Robolectric application and checks the
 * in-memory order and the database rows together. Each test builds a fresh Playlist over eight
 * fixed paths. The shuffle test builds a second instance from the first one's orderedPlaylist and
 * indexTable, so it relies on those two values being enough to reproduce the shuffled order. Row
 * counts are read back through the MusicPlayerDatabase content URIs.
 */
package com.pelnotra

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {

    /**
     * This is a getter, not a stored value, so each use fetches the resolver of the application
     * that Robolectric set up for the running test.
     */
    private val cr get() = RuntimeEnvironment.getApplication().contentResolver
    private val paths = (1..8).map { "/music/song$it.mp3" }
    /**
     * Each Playlist gets its own copy, so nothing Playlist does to the list it receives can alter
     * paths, which the tests use as the expected order.
     */
    private fun playlist() = Playlist(cr, ArrayList(paths))
    /**
     * Counts every row by querying with no projection or selection; the non-null assertion makes a
     * failed query throw instead of reading as zero.
     */
    private fun count(table: android.net.Uri) = cr.query(table, null, null, null, null)!!.use { it.count }

    @Test
    fun shuffleKeepsTheCurrentSongAndItsOrderSurvivesARestore() {
        val list = playlist()
        list.nowPlayThis(2)
        list.setShuffle(true)
        val shuffled = list.getPlaylist()
        assertNotEquals(paths, shuffled)
        assertEquals(paths.toSet(), shuffled.toSet())
        assertEquals(paths[2], list.currentSong)
        assertEquals(shuffled.indexOf(paths[2]), list.currentIndex)
        // indexTable maps each shuffled position to an index in the original order: if shuffled[0]
        // were paths[5], indexTable[0] would be 5.
        assertEquals(shuffled, list.indexTable.map { paths[it] })

        val restored = Playlist(cr, ArrayList(list.orderedPlaylist))
        restored.setIndexTable(ArrayList(list.indexTable))
        restored.setShuffleStatus(true)
        assertEquals(shuffled, restored.getPlaylist())
        // Three entries with a repeated index cannot order eight songs, and the next assertion
        // expects the shuffled order to stay as it was.
        restored.setIndexTable(arrayListOf(0, 0, 1))
        assertEquals(shuffled, restored.getPlaylist())
        assertEquals(paths[2], restored.findAndPlayThis(paths[2]))
        restored.setShuffle(false)
        assertEquals(paths, restored.getPlaylist())
        // After unshuffling, the current index is expected to return to the song's place in the
        // original order, 2.
        assertEquals(2, restored.currentIndex)
    }

    @Test
    fun nextWrapsOnlyWithRepeatAllAndUnknownSongsAreNotFound() {
        val list = playlist()
        assertNull(list.findAndPlayThis("/music/gone.mp3"))
        // Looking up an unknown path leaves no current song, which shows as index -1.
        assertEquals(-1, list.currentIndex)
        list.nowPlayThis(7)
        // Index 7 is the last of eight songs, so without repeat there is no next song.
        assertNull(list.nextSong)
        list.setRepeat(true)
        assertEquals(paths[0], list.nextSong)
        assertNull(list.previousSong)
        // Index 8 is one past the end, and nowPlayThis is expected to return null for it rather
        // than throw.
        assertNull(list.nowPlayThis(8))

        list.addToPlaylist("http://radio.example/stream.pls", "new")
        assertEquals(paths, list.getPlaylist())
    }

    @Test
    fun removingSongsKeepsTheOrderTheCurrentSongAndTheRows() {
        val list = playlist()
        list.nowPlayThis(5)
        list.deleteSong(1)
        assertEquals(paths - paths[1], list.getPlaylist())
        assertEquals(paths[5], list.currentSong)
        // Deleting the song also removes its database row, so eight rows become seven.
        assertEquals(7, count(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI))

        // After the earlier deletion the list reads p0, p2, p3, p4, p5, p6, p7, so index 3 is
        // paths[4]; it is kept alone at index 0.
        list.removeOthersButMe(3)
        assertEquals(listOf(paths[4]), list.getPlaylist())
        assertEquals(0, list.currentIndex)
        assertEquals(1, count(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI))

        list.deletePlaylist()
        // The second call runs on an already empty playlist and must not throw; both tables are
        // expected to end up empty.
        list.deletePlaylist()
        assertEquals(emptyList<String>(), list.getPlaylist())
        assertEquals(0, count(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI))
        assertEquals(0, count(MusicPlayerDatabase.PlaylistMDStructure.CONTENT_URI))
    }

    @Test
    fun aPlayIsCountedOnTheSong() {
        val list = playlist()
        // Two calls for the same index are expected to add two to played_times.
        list.updatePlayedStatusSong(3)
        list.updatePlayedStatusSong(3)
        cr.query(MusicPlayerDatabase.SongStructure.CONTENT_URI, arrayOf("played_times", "last_played"), "path = ?",
            arrayOf(paths[3]), null)!!.use {
            it.moveToFirst()
            assertEquals(2, it.getInt(0))
            // last_played is compared with the wall clock in milliseconds, and one minute of slack
            // allows for a slow run.
            assertEquals(true, System.currentTimeMillis() - it.getLong(1) < 60_000)
        }
    }
}
