package com.pelnotra

import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import stubs.MediaStoreStub
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicPlayerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var songs: List<String>
    private lateinit var controller: ActivityController<MusicPlayer>
    private val player get() = controller.get()

    @Before
    fun setUp() {
        val music = tmp.newFolder("Music")
        songs = listOf("One", "Two", "Three").map { writeWav(File(music, "$it.wav"), 10).path }
        MediaStoreStub.register(music)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun tearDown() {
        File("/sdcard/SwingTime/Playlists/test mix.m3u").delete()
    }

    /** MusicPlayer as it starts with the playlist saved by an earlier run. */
    private fun start(saved: Map<String, Any> = emptyMap()): MusicPlayer {
        val prefs = app.getSharedPreferences("MusicPlayer", Context.MODE_PRIVATE).edit()
            .putString("Playlist", songs.joinToString("<>")).putString("CurrentSong", songs[0]).putInt("PlaylistIndex", 0)
        saved.forEach { (key, value) ->
            when (value) {
                is Boolean -> prefs.putBoolean(key, value)
                is Int -> prefs.putInt(key, value)
                else -> prefs.putString(key, value.toString())
            }
        }
        prefs.commit()
        controller = Robolectric.buildActivity(MusicPlayer::class.java).setup()
        return player
    }

    private fun tap(id: Int) {
        player.findViewById<View>(id).performClick()
        idleMain()
    }

    private fun status() = player.findViewById<TextView>(R.id.status).text.toString()
    private fun waitPlaying(status: String) = assertTrue(status + " / " + status(), waitUntil { status() == status })
    private fun menu(id: Int) { shadowOf(player).clickMenuItem(id); idleMain() }

    @Test
    fun playPauseResumeAndStop() {
        start()
        tap(R.id.playbt)
        waitPlaying("Playing (1/3)")
        assertEquals("One.wav", player.findViewById<TextView>(R.id.currentfile).text.toString())
        tap(R.id.playbt)
        assertEquals("Paused (1/3)", status())
        tap(R.id.playbt)
        waitPlaying("Playing (1/3)")
        tap(R.id.stopbt)
        assertEquals("Playback stopped", status())
    }

    @Test
    fun nextAndPreviousFollowTheRepeatMode() {
        start(mapOf("CurrentSong" to songs[2], "PlaylistIndex" to 2))
        tap(R.id.playbt)
        waitPlaying("Playing (3/3)")
        tap(R.id.nextbt)
        assertEquals("Playing (3/3)", status())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(waitUntil { status() == "Playback stopped" })

        tap(R.id.repeatbt)
        tap(R.id.playbt)
        waitPlaying("Playing (3/3)")
        tap(R.id.nextbt)
        waitPlaying("Playing (1/3)")
        tap(R.id.prevbt)
        waitPlaying("Playing (1/3)")

        tap(R.id.repeatbt)
        tap(R.id.nextbt)
        waitPlaying("Playing (1/3)")
        tap(R.id.repeatbt)
        tap(R.id.nextbt)
        waitPlaying("Playing (2/3)")
        tap(R.id.prevbt)
        waitPlaying("Playing (1/3)")
    }

    @Test
    fun shuffleKeepsTheCurrentSongAndARowTapPlaysIt() {
        start()
        val list = player.findViewById<ListView>(android.R.id.list)
        list.performItemClick(null, 1, 1)
        waitPlaying("Playing (2/3)")

        tap(R.id.shufflebt)
        assertEquals(songs.toSet(), MusicPlayer.getPlaylist().toSet())
        val index = MusicPlayer.getPlaylist().indexOf(songs[1])
        waitPlaying("Playing (${index + 1}/3)")
        tap(R.id.shufflebt)
        assertEquals(songs, MusicPlayer.getPlaylist())
        waitPlaying("Playing (2/3)")
    }

    private fun contextMenu(position: Int, item: Int) {
        val list = player.findViewById<ListView>(android.R.id.list)
        val info = android.widget.AdapterView.AdapterContextMenuInfo(null, position, position.toLong())
        player.onCreateContextMenu(com.android.internal.view.menu.ContextMenuBuilder(player), list, info)
        player.onContextItemSelected(org.robolectric.fakes.RoboMenuItem(item))
        idleMain()
    }

    @Test
    fun songsAreRemovedOneOrAllButOne() {
        start()
        tap(R.id.playbt)
        waitPlaying("Playing (1/3)")
        contextMenu(1, 0)
        assertEquals(listOf(songs[0], songs[2]), MusicPlayer.getPlaylist())
        waitPlaying("Playing (1/2)")

        contextMenu(0, 2)
        assertEquals(listOf(songs[0]), MusicPlayer.getPlaylist())
        waitPlaying("Playing (1/1)")
    }

    @Test
    fun clearingThePlaylistEmptiesItsRows() {
        start()
        menu(1)
        assertTrue(MusicPlayer.getPlaylist().isEmpty())
        assertEquals("No file loaded", player.findViewById<TextView>(R.id.currentfile).text.toString())
        val rows = app.contentResolver.query(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI, null, null, null, null)!!
        assertEquals(0, rows.use { it.count })
    }
}
