/*
 * Opens TrackInfo the way a user would, through the context menu of MusicPlayer's song list. It
 * then checks the tags, cover, play count and lyrics the screen shows. setUp writes three songs: a
 * tagged MP3 with a cover, a tagged MP3 with no lyrics file and an untagged WAV. It registers
 * their folder and starts stubs.LyricsServer on a folder holding one lyrics file, passing its
 * address to the app through the lyrics.url system property. tearDown clears the property and
 * stops the server. Each test reads asked() to see which lookups reached the server.
 */
package com.pelnotra

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import stubs.MediaStoreStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackInfoTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var lyricsService: stubs.LyricsServer
    private lateinit var songs: List<String>

    @Before
    fun setUp() {
        val music = tmp.newFolder("Music")
        // The cover is read by a path relative to the working directory, so the tests must run
        // from the project root.
        val cover = File("src/main/res/drawable/gradient_art_placeholder_3.png").readBytes()
        // The order matters: the tests open rows 0, 1 and 2 of this list.
        songs = listOf(
            writeMp3(File(music, "known.mp3"), 3, "let it be", "the beatles", "Let It Be", cover = cover).path,
            writeMp3(File(music, "unknown.mp3"), 3, "Lost Song", "Nobody", "Nothing").path,
            writeWav(File(music, "untagged.wav"), 3).path)
        MediaStoreStub.register(music)
        // The tags are lower case, yet the first test expects this file to be served after a
        // request for The_Beatles:Let_It_Be. So the lookup is expected to capitalise each word and
        // join the words with underscores.
        File(tmp.newFolder("lyrics"), "The Beatles - Let It Be.txt").writeText("When I find myself\nin times of trouble")
        lyricsService = stubs.LyricsServer(0, File(tmp.root, "lyrics"))
        // The app is expected to read the address of its lyrics lookup from this property.
        System.setProperty("lyrics.url", lyricsService.url())
    }

    @After
    fun tearDown() {
        System.clearProperty("lyrics.url")
        lyricsService.stop()
    }

    /** MusicPlayer with the songs, the first played once; then long-press, Track info on the row. */
    private fun trackInfo(row: Int): TrackInfo {
        // The playlist is saved joined with "<>", with the first song as the current one, for
        // MusicPlayer to restore when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("MusicPlayer", Context.MODE_PRIVATE).edit()
            .putString("Playlist", songs.joinToString("<>")).putString("CurrentSong", songs[0]).commit()
        val player = Robolectric.buildActivity(MusicPlayer::class.java).setup().get()
        // Playing the current song once is what makes the first test expect Times played: 1.
        player.findViewById<android.view.View>(R.id.playbt).performClick()
        // Playing (1/3) means the first of three songs is playing; waitUntil gives playback up to
        // ten seconds to start.
        assertTrue(waitUntil { player.findViewById<TextView>(R.id.status).text.toString() == "Playing (1/3)" })
        val list = player.findViewById<android.widget.ListView>(android.R.id.list)
        // Builds the context menu for the given row as a long-press would; the selected item must
        // start TrackInfo, since the next started intent is used.
        player.onCreateContextMenu(com.android.internal.view.menu.ContextMenuBuilder(player), list,
            android.widget.AdapterView.AdapterContextMenuInfo(null, row, row.toLong()))
        player.onContextItemSelected(RoboMenuItem(3))
        val intent = shadowOf(player).nextStartedActivity
        return Robolectric.buildActivity(TrackInfo::class.java, intent).setup().get()
    }

    private fun TrackInfo.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun TrackInfo.lyrics(): String {
        // Lyrics arrive only after a wait, so this polls until the text is non-empty; if it never
        // fills, the empty text is returned.
        waitUntil { text(R.id.lyrics_text).isNotEmpty() }
        return text(R.id.lyrics_text)
    }

    @Test
    fun aTaggedSongShowsItsTagsCoverPlaysAndLyrics() {
        val info = trackInfo(0)
        val shown = listOf(R.id.trackinfotitle, R.id.trackinfoartist, R.id.trackinfoalbum, R.id.trackinfoyear,
            R.id.trackinfogenre, R.id.trackinfoplayedtimes).joinToString("\n") { info.text(it) }
        // The values are searched in all the fields joined together, so the test does not fix
        // which field shows which value; Rock is expected for the genre that writeMp3 writes.
        listOf("let it be", "the beatles", "Let It Be", "2009", "Rock").forEach { assertTrue(shown, shown.contains(it)) }
        assertEquals("Times played: 1", info.text(R.id.trackinfoplayedtimes))
        assertTrue(info.findViewById<ImageView>(R.id.trackartwork).drawable != null)
        assertEquals("When I find myself\nin times of trouble", info.lyrics())
        // Exactly one lookup is expected, in the capitalised, underscore-joined form.
        assertEquals(listOf("The_Beatles:Let_It_Be"), lyricsService.asked())
    }

    @Test
    fun aSongTheServiceDoesNotKnowHasNoLyrics() {
        assertEquals("Lyrics not found", trackInfo(1).lyrics())
        // The server has no file for this request, so the screen is expected to show Lyrics not
        // found.
        assertEquals(listOf("Nobody:Lost_Song"), lyricsService.asked())
    }

    @Test
    fun aSongWithoutArtistOrTitleAsksNothing() {
        assertEquals("Lyrics not found", trackInfo(2).lyrics())
        // The WAV has no artist or title, so no request is expected to reach the server at all.
        assertEquals(emptyList<String>(), lyricsService.asked())
    }
}
