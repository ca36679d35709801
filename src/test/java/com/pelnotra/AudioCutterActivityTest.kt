/*
 * Drives AudioCutterActivity under Robolectric against a 10-second WAV in a temporary Music
 * folder. The tests cover slider and button edits to the selection, a preview that loops, saving
 * the cut as the ringtone, and a path with no file behind it. Each test launches the screen with
 * the same extras LibraryActivity sends. Results are read from the selection label, the activity's
 * private MediaPlayer, toasts and the content resolver.
 */
package com.pelnotra

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.provider.MediaStore
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast
import stubs.MediaStoreStub
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioCutterActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var song: File

    @Before
    fun setUp() {
        val music = tmp.newFolder("Music")
        song = writeWav(File(music, "Tune.wav"), 10)
        val bytes = song.readBytes()
        // Every byte from offset 44 on becomes i % 251, so its value depends on its position. A
        // slice taken at a wrong offset therefore fails the byte comparison in the save test.
        for (i in 44 until bytes.size) bytes[i] = (i % 251).toByte()
        song.writeBytes(bytes)
        MediaStoreStub.register(music)
    }

    /** Started as LibraryActivity starts it. */
    private fun launch(path: String) = Robolectric.buildActivity(AudioCutterActivity::class.java,
        Intent(app, AudioCutterActivity::class.java).putExtra("song_path", path).putExtra("song_title", "Tune")
            .putExtra("song_artist", "Band").putExtra("song_id", 1L).putExtra("song_album_id", 1L)).setup().get()

    private fun AudioCutterActivity.click(id: Int) = findViewById<android.view.View>(id).performClick()
    private fun AudioCutterActivity.selection() = findViewById<TextView>(R.id.txtCutterDurationSelected).text.toString()
    /**
     * Calls the listener directly with fromUser = true, so the activity handles it as a user drag;
     * the SeekBar's own progress is not changed.
     */
    private fun AudioCutterActivity.drag(id: Int, progress: Int) {
        val seekBar = findViewById<SeekBar>(id)
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, progress, true)
    }

    @Test
    fun slidersAndButtonsKeepAtLeastOneSecondSelected() {
        val cutter = launch(song.path)
        assertEquals("Selection: 0:00 - 0:10 (10s)", cutter.selection())

        // Progress is in milliseconds. An end of 300 ms would leave less than a second, yet the
        // label still shows a 1 s selection. The Start+ and End- presses and the start drag to 900
        // that follow cannot shrink it either.
        cutter.drag(R.id.seekCutterEnd, 300)
        assertEquals("Selection: 0:00 - 0:01 (1s)", cutter.selection())
        cutter.click(R.id.btnCutterStartPlus)
        cutter.click(R.id.btnCutterEndMinus)
        cutter.drag(R.id.seekCutterStart, 900)
        assertEquals("Selection: 0:00 - 0:01 (1s)", cutter.selection())

        // With the start dragged to only 200 ms before a 9000 ms end, the label still shows one
        // second. Then End+ reaches 10 s, the second End+ stays at the 10 s length, and one Start-
        // step moves the start from 0:08 to 0:07.
        cutter.drag(R.id.seekCutterEnd, 9000)
        cutter.drag(R.id.seekCutterStart, 8800)
        assertEquals("Selection: 0:08 - 0:09 (1s)", cutter.selection())
        cutter.click(R.id.btnCutterEndPlus)
        cutter.click(R.id.btnCutterEndPlus)
        cutter.click(R.id.btnCutterStartMinus)
        assertEquals("Selection: 0:07 - 0:10 (3s)", cutter.selection())
    }

    @Test
    fun thePreviewLoopsWithinTheSelection() {
        val cutter = launch(song.path)
        // Buttons step by one second, so two Start+ and three End- presses select 2 s to 7 s of
        // the 10 s track.
        repeat(2) { cutter.click(R.id.btnCutterStartPlus) }
        repeat(3) { cutter.click(R.id.btnCutterEndMinus) }
        // Reads the private field by its name through reflection; renaming mediaPlayer in the
        // activity breaks this test.
        val player = AudioCutterActivity::class.java.getDeclaredField("mediaPlayer")
            .apply { isAccessible = true }.get(cutter) as MediaPlayer

        cutter.click(R.id.btnCutterPlayPreview)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.currentPosition in 2000..3000)
        // 5.3 s is longer than the 5 s selection, so the play head can only be back inside
        // 2000..3000 if playback jumped back to the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5300))
        assertTrue(player.isPlaying)
        assertTrue(player.currentPosition in 2000..3000)

        cutter.click(R.id.btnCutterPlayPreview)
        assertFalse(player.isPlaying)
    }

    @Test
    fun saveMakesTheSelectedBytesTheRingtone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        val cutter = launch(song.path)
        repeat(2) { cutter.click(R.id.btnCutterStartPlus) }
        repeat(3) { cutter.click(R.id.btnCutterEndMinus) }

        cutter.click(R.id.btnCutterSave)
        // Polls for up to about 2 s. Sleeping lets work on other threads move on, and idling runs
        // anything posted back to the main looper.
        repeat(100) {
            if (!cutter.isFinishing) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        assertTrue(cutter.isFinishing)
        assertEquals("Ringtone set successfully: Trimmed - Tune", ShadowToast.getTextOfLatestToast())
        val ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
        val path = app.contentResolver.query(ringtone, arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE),
            null, null, null)!!.use { it.moveToFirst(); assertEquals(1, it.getInt(1)); it.getString(0) }
        val source = song.readBytes()
        // The expected bytes are 2/10 to 7/10 of the whole file's length (integer division),
        // matching the 2 s to 7 s selection.
        assertArrayEquals(source.copyOfRange(source.size * 2 / 10, source.size * 7 / 10), File(path).readBytes())
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("temp_trim_") })
    }

    @Test
    fun aMissingFileClosesTheScreen() {
        val cutter = launch(File(song.parentFile, "gone.mp3").path)
        assertTrue(cutter.isFinishing)
        assertEquals("Invalid audio file path", ShadowToast.getTextOfLatestToast())
    }
}
