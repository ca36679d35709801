/*
 * Drives SettingsActivity and EqualizerActivity by tapping their views. It checks what reaches
 * MusicService and what is saved in the music_player_settings preferences. Before each test, two
 * 2-second WAV files go into a temporary Music folder and MediaStoreStub is registered on it.
 * hostMusicService then creates the service and makes binding to it return that same instance, so
 * the activities and the test share one service. Each tap is followed by idling the main looper,
 * so queued listeners have run before the assertions read any state. One test also runs
 * MainActivity and hands the settings result back to it directly.
 */
package com.pelnotra

import android.Manifest
import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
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

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * This is a getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
    /**
     * Assigned in setUp before every test, so the test methods can read it directly.
     */
    private lateinit var service: MusicService

    @Before
    fun setUp() {
        val music = tmp.newFolder("Music")
        writeWav(File(music, "One.wav"), 2)
        writeWav(File(music, "Two.wav"), 2)
        // Registering after both files exist makes the library see two songs; the rescan test adds
        // a third file and registers again.
        MediaStoreStub.register(music)
        // The service is hosted before any activity is built, so their bindService calls receive
        // this instance.
        service = hostMusicService()
    }

    /**
     * Takes the activity through creation to the resumed, visible state.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    /**
     * Idling after the click lets the queued work the click started run before the caller reads
     * state.
     */
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); idleMain() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theSleepTimerStartsAndCancelsOnTheService() {
        val settings = settings()
        settings.tap(R.id.cardSleepTimer)
        latestDialog().pick("15 minutes")
        // The timer is expected to run on the service, so it is checked there and not on the
        // activity.
        assertTrue(service.isTimerActive)
        // The status reads the wall clock, which may not have moved on since the timer started.
        assertTrue(settings.text(R.id.txtSleepTimerStatus).matches(Regex("Active — (15m 0s|14m 59s) remaining")))

        // A second tap on the card opens the dialog again, this time offering to cancel the
        // running timer.
        settings.tap(R.id.cardSleepTimer)
        latestDialog().pick("❌ Cancel Timer")
        assertFalse(service.isTimerActive)
        assertEquals("Off", settings.text(R.id.txtSleepTimerStatus))
    }

    @Test
    fun theCrossfadeChoiceIsSavedAndGivenToTheService() {
        val settings = settings()
        settings.tap(R.id.cardCrossfade)
        latestDialog().pick("3 seconds")
        assertEquals(3, service.crossfadeDurationSec)
        // The chosen duration is expected both on the service and saved under crossfade_duration.
        assertEquals(3, prefs.getInt("crossfade_duration", 0))
        assertEquals("3s smooth fade between songs", settings.text(R.id.txtCrossfadeStatus))
    }

    @Test
    fun theThemeSwitchSavesLightAndDark() {
        // The recreation that the new mode asks for is left queued: the host can't tear down a shown window.
        val toggle = settings().findViewById<View>(R.id.cardThemeToggle)
        // The first click from the default is expected to save LIGHT, and the second click to
        // switch back to DARK.
        toggle.performClick()
        assertEquals("LIGHT", prefs.getString("theme_mode", null))
        // The default night mode is process-wide, so the check reads it from AppCompatDelegate and
        // not from the activity.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        toggle.performClick()
        assertEquals("DARK", prefs.getString("theme_mode", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun anAccentColourAndARescanReachMainActivity() {
        // The permission is granted before MainActivity is built so that it can read the library.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tap(R.id.btnHomeSettings)
        // MainActivity starts settings for a result; building SettingsActivity with that same
        // intent lets its result be matched to the request.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()

        settings.tap(R.id.btnColorTeal)
        val teal = ContextCompat.getColor(app, R.color.accent_teal)
        assertEquals(teal, prefs.getInt("accent_color", 0))
        // The chosen colour card is marked with a stroke, and the other cards keep a stroke width
        // of zero.
        assertTrue(settings.findViewById<MaterialCardView>(R.id.btnColorTeal).strokeWidth > 0)
        assertEquals(0, settings.findViewById<MaterialCardView>(R.id.btnColorViolet).strokeWidth)
        writeWav(File(tmp.root, "Music/Three.wav"), 2)
        // Registering the folder again makes the new file visible, so the rescan is expected to
        // report three tracks.
        MediaStoreStub.register(File(tmp.root, "Music"))
        settings.tap(R.id.cardRescan)
        assertEquals("Library scan complete: 3 tracks found.", ShadowToast.getTextOfLatestToast())

        // The result that SettingsActivity set is handed to MainActivity directly, together with
        // the request that started it.
        shadowOf(main).receiveResult(request, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        assertEquals("3 songs", main.text(R.id.txtSongsTitle))
        // The accent colour is expected to reach MainActivity as the tint of its play button.
        assertEquals(teal, main.findViewById<View>(R.id.btnFullPlayPause).backgroundTintList!!.defaultColor)
    }

    @Test
    fun theEqualizerOpensAndEachControlReachesTheService() {
        // Only the component of the started intent is checked; the equalizer screen is then built
        // on its own.
        settings().let { it.tap(R.id.cardEqualizer); assertEquals(EqualizerActivity::class.java.name,
            shadowOf(it).nextStartedActivity.component!!.className) }
        val eq = Robolectric.buildActivity(EqualizerActivity::class.java).setup().get()
        // Lets the work queued by the new activity run; the non-null assertion below fails if the
        // service's equalizer is still unset.
        idleMain()
        val equalizer = service.equalizer!!

        eq.tap(R.id.switchEqEnable)
        assertTrue(equalizer.enabled)
        val bands = eq.findViewById<android.view.ViewGroup>(R.id.layoutBandsContainer)
        // Finds a view by id inside the i-th band row.
        fun band(i: Int, id: Int) = bands.getChildAt(i).findViewById<View>(id)
        assertEquals(listOf("60 Hz", "230 Hz", "910 Hz", "3.6 kHz", "14.0 kHz"),
            (0 until bands.childCount).map { (band(it, R.id.txtBandFrequency) as TextView).text.toString() })
        val seek = band(0, R.id.seekBandLevel) as SeekBar
        // Dragging to 90 % of the track sets the progress as a finger would, through touch events.
        seek.dragTo(0.9f)
        // Progress counts up from the lowest band level, so adding the range start gives
        // millibels; for example, a range starting at -1500 with progress 2500 gives 1000.
        val level = seek.progress + equalizer.bandLevelRange[0]
        assertTrue(level > 900)
        assertEquals(level, prefs.getInt("equalizer_band_0", 0))
        assertEquals(level.toShort(), equalizer.getBandLevel(0))
        // The label shows whole decibels with a sign: 1200 mB reads +12 dB, and the integer
        // division drops the remainder.
        assertEquals("%+d dB".format(level / 100), (band(0, R.id.txtBandLevel) as TextView).text.toString())

        eq.findViewById<View>(R.id.spinnerPresets).performClick()
        idleMain()
        // The popup's content is either the list itself or a wrapper whose first child is the
        // list.
        val presets = shadowOf(app).latestPopupWindow.contentView.let { it as? android.widget.ListView
            ?: (it as android.view.ViewGroup).getChildAt(0) as android.widget.ListView }
        val rock = (0 until presets.adapter.count).first { presets.adapter.getItem(it) == "Rock" }
        // Clicking through the list fires the spinner's selection, as tapping the row would.
        presets.performItemClick(presets.getChildAt(rock), rock, rock.toLong())
        idleMain()
        // Rock is expected to be saved as preset index 1 and to set band 0 to 500 mB and band 2 to
        // -100 mB.
        assertEquals(1, prefs.getInt("equalizer_preset", -1))
        assertEquals(500.toShort(), equalizer.getBandLevel(0))
        assertEquals((-100).toShort(), equalizer.getBandLevel(2))
        // -100 / 100 gives -1, and the label shows it as -1 dB.
        assertEquals("-1 dB", (band(2, R.id.txtBandLevel) as TextView).text.toString())

        eq.tap(R.id.switchBassBoost)
        // The switch is tapped first so that the effect is enabled before its strength is dragged.
        eq.findViewById<SeekBar>(R.id.seekBassBoost).dragTo(0.8f)
        assertTrue(service.bassBoost!!.enabled)
        val bass = prefs.getInt("bassboost_strength", 0)
        // The range leaves slack around where 80 % of the track lands; the saved strength must
        // equal the strength the effect reports.
        assertTrue(bass in 700..900)
        assertEquals(bass.toShort(), service.bassBoost!!.roundedStrength)

        eq.tap(R.id.switchVirtualizer)
        eq.findViewById<SeekBar>(R.id.seekVirtualizer).dragTo(0.2f)
        assertTrue(service.virtualizer!!.enabled)
        // The virtualizer strength is checked the same way: the saved value must equal the
        // strength the effect reports.
        assertEquals(prefs.getInt("virtualizer_strength", 0).toShort(), service.virtualizer!!.roundedStrength)
    }
}
