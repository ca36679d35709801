package com.pelnotra

import android.Manifest
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun listsTheLocalSongsAndPlaysTheTappedOne() {
        val music = tmp.newFolder("Music")
        writeWav(File(music, "Alpha.wav"), 3)
        writeWav(File(music, "Beta.wav"), 4)
        MediaStoreStub.register(music)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val service = hostMusicService()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val rvSongs = activity.findViewById<RecyclerView>(R.id.rvSongs)
        assertEquals(2, rvSongs.adapter!!.itemCount)
        val row = rvSongs.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Beta", row.findViewById<TextView>(R.id.txtSongTitle).text.toString())
        assertEquals("0:04", row.findViewById<TextView>(R.id.txtSongDuration).text.toString())

        row.performClick()

        assertTrue(service.isPlaying)
        assertEquals("Beta", service.playbackQueue[service.currentSongIndex].title)
        assertEquals("Beta", activity.findViewById<TextView>(R.id.txtFullTitle).text.toString())
        assertEquals("Pause", activity.findViewById<TextView>(R.id.btnFullPlayPause).text.toString())
    }
}
