/*
 * Covers startup: the splash screen handing off to MusicPlayer, and MusicPlayer rebuilding its
 * playlist from the "MusicPlayer" shared preferences. Both tests build the activity with
 * Robolectric and inspect the intent it starts or the rows it shows.
 */
package com.pelnotra

import android.content.Context
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MusicPlayerStartTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun theSplashScreenOpensMusicPlayer() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        var started: android.content.Intent? = null
        // The next activity may start only later, so this polls up to 100 times at 100 ms
        // intervals, about ten seconds in all. It idles the main looper each round so that posted
        // work can run.
        for (i in 0 until 100) {
            started = shadowOf(splash).nextStartedActivity
            if (started != null) break
            Thread.sleep(100)
            idleMain()
        }
        assertEquals(MusicPlayer::class.java.name, started!!.component!!.className)
        assertEquals(true, splash.isFinishing)
    }

    @Test
    fun musicPlayerRestoresTheSavedPlaylist() {
        val first = writeWav(File(tmp.root, "First Song.wav"), 2).path
        val second = writeWav(File(tmp.root, "Second Song.wav"), 2).path
        // The saved playlist is one string of paths joined by "<>", and CurrentSong and
        // PlaylistIndex point at the second entry. commit() writes synchronously, so the values
        // exist before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MusicPlayer", Context.MODE_PRIVATE).edit()
            .putString("Playlist", "$first<>$second").putString("CurrentSong", second).putInt("PlaylistIndex", 1).commit()

        val player = Robolectric.buildActivity(MusicPlayer::class.java).setup().get()
        idleMain()

        val list = player.findViewById<ListView>(android.R.id.list)
        val rows = (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.itemtext).text.toString()
        }
        assertEquals(2, rows.size)
        // A row may hold more than the song name, so each row is checked only to contain its name,
        // in order.
        assertEquals(listOf(true, true), listOf("First Song", "Second Song").zip(rows) { name, row -> row.contains(name) })
        // getPlaylist is static, so the restored order is read from class-level state.
        assertEquals(listOf(first, second), MusicPlayer.getPlaylist())
    }
}
