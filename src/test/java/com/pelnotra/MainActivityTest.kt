/*
 * Drives MainActivity under Robolectric against two WAV files registered with a stubbed media
 * store. It checks the song list, playback through MusicService, the sleep timer set from
 * SettingsActivity, the speed chip and the light and dark themes. setUp writes the files and
 * grants storage read access before any activity is built, because main() launches MainActivity
 * and the views are read straight after. The tests act on the activity and then read playback
 * state from service, so that field has to be the instance the activity drives. Every tap idles
 * the main looper so that posted work has run before the assertions.
 */
package com.pelnotra

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import stubs.MediaStoreStub
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var service: MusicService

    @Before
    fun setUp() {
        val music = tmp.newFolder("Music")
        // The last argument sets the length that the rows show later: Beta, written with 4, is
        // expected as "0:04".
        writeWav(File(music, "Alpha.wav"), 3)
        writeWav(File(music, "Beta.wav"), 4)
        MediaStoreStub.register(music)
        // Granted before the activity exists, so it starts with read access already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        service = hostMusicService()
    }

    /**
     * setup() takes MainActivity through create, start and resume. The idle then runs whatever it
     * posted during startup before the caller looks at views.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleMain() }
    private fun android.app.Activity.tap(id: Int) { findViewById<View>(id).performClick(); idleMain() }
    /**
     * findViewHolderForAdapterPosition gives null when row i has no bound holder, and the !! turns
     * that into an immediate failure.
     */
    private fun MainActivity.songRow(i: Int) = findViewById<RecyclerView>(R.id.rvSongs).findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun listsTheLocalSongsAndPlaysTheTappedOne() {
        val activity = main()
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rvSongs).adapter!!.itemCount)
        val row = activity.songRow(1)
        assertEquals("Beta", row.findViewById<TextView>(R.id.txtSongTitle).text.toString())
        assertEquals("0:04", row.findViewById<TextView>(R.id.txtSongDuration).text.toString())

        // A tap on row 1 must start Beta in the service and also update the full player's title
        // and its button label.
        row.performClick()

        assertTrue(service.isPlaying)
        assertEquals("Beta", service.playbackQueue[service.currentSongIndex].title)
        assertEquals("Beta", activity.findViewById<TextView>(R.id.txtFullTitle).text.toString())
        assertEquals("Pause", activity.findViewById<TextView>(R.id.btnFullPlayPause).text.toString())
    }

    @Test
    fun playAfterTheSleepTimerRanOutPlaysTheCurrentSongAgain() {
        val main = main()
        main.songRow(1).performClick()
        main.tap(R.id.btnHomeSettings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java,
            shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        settings.tap(R.id.cardSleepTimer)
        latestDialog().pick("5 minutes")
        // Advancing the looper clock by the chosen five minutes lets the timer fire. The service
        // is then expected to have released its player while keeping its queue position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertNull(service.mediaPlayer)
        val current = service.playbackQueue[service.currentSongIndex]
        assertEquals("Play", main.findViewById<TextView>(R.id.btnFullPlayPause).text.toString())

        // Play after the timer must build a new player for the same queue entry rather than move
        // on.
        main.tap(R.id.btnFullPlayPause)

        assertTrue(service.mediaPlayer!!.isPlaying)
        assertEquals(current, service.playbackQueue[service.currentSongIndex])
        assertEquals("Pause", main.findViewById<TextView>(R.id.btnFullPlayPause).text.toString())
    }

    @Test
    fun theSpeedChipSetsThePlayersSpeed() {
        val main = main()
        main.songRow(0).performClick()
        // One tap of the chip sets the speed to 1.25. The check after tapping row 1 shows that the
        // chosen speed carries over to a newly started song.
        main.tap(R.id.cardSpeedChip)
        assertEquals(1.25f, service.mediaPlayer!!.playbackParams.speed)
        assertEquals("1.25x", main.findViewById<TextView>(R.id.txtSpeedLabel).text.toString())

        main.songRow(1).performClick()
        assertEquals(1.25f, service.mediaPlayer!!.playbackParams.speed)
    }

    @Test
    fun lightGivesALightBackgroundWithDarkTextAndDarkTheReverse() {
        // Compares the luminance of the root background with that of the songs title. The
        // assertion demands a gap over 0.5 so each theme has clear contrast, and the result tells
        // whether the background is the lighter one.
        fun MainActivity.isLight(): Boolean {
            val background = ColorUtils.calculateLuminance((findViewById<View>(R.id.main).background as ColorDrawable).color)
            val text = ColorUtils.calculateLuminance(findViewById<TextView>(R.id.txtSongsTitle).currentTextColor)
            assertTrue(Math.abs(background - text) > 0.5)
            return background > text
        }
        // The toggle lives in a separate SettingsActivity, and a fresh MainActivity is built after
        // each click, so the check covers what a newly created activity reads of the theme
        // setting.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val toggle = settings.findViewById<View>(R.id.cardThemeToggle)
        // Before any toggle the theme is dark, and each click flips it.
        assertFalse(main().isLight())

        toggle.performClick()
        assertTrue(main().isLight())

        toggle.performClick()
        assertFalse(main().isLight())
    }
}
