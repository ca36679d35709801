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

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
    private lateinit var service: MusicService

    @Before
    fun setUp() {
        val music = tmp.newFolder("Music")
        writeWav(File(music, "One.wav"), 2)
        writeWav(File(music, "Two.wav"), 2)
        MediaStoreStub.register(music)
        service = hostMusicService()
    }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); idleMain() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theSleepTimerStartsAndCancelsOnTheService() {
        val settings = settings()
        settings.tap(R.id.cardSleepTimer)
        latestDialog().pick("15 minutes")
        assertTrue(service.isTimerActive)
        assertTrue(settings.text(R.id.txtSleepTimerStatus).startsWith("Active — 14m"))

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
        assertEquals(3, prefs.getInt("crossfade_duration", 0))
        assertEquals("3s smooth fade between songs", settings.text(R.id.txtCrossfadeStatus))
    }

    @Test
    fun theThemeSwitchSavesLightAndDark() {
        // The recreation that the new mode asks for is left queued: the host can't tear down a shown window.
        val toggle = settings().findViewById<View>(R.id.cardThemeToggle)
        toggle.performClick()
        assertEquals("LIGHT", prefs.getString("theme_mode", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        toggle.performClick()
        assertEquals("DARK", prefs.getString("theme_mode", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun anAccentColourAndARescanReachMainActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tap(R.id.btnHomeSettings)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()

        settings.tap(R.id.btnColorTeal)
        val teal = ContextCompat.getColor(app, R.color.accent_teal)
        assertEquals(teal, prefs.getInt("accent_color", 0))
        assertTrue(settings.findViewById<MaterialCardView>(R.id.btnColorTeal).strokeWidth > 0)
        assertEquals(0, settings.findViewById<MaterialCardView>(R.id.btnColorViolet).strokeWidth)
        writeWav(File(tmp.root, "Music/Three.wav"), 2)
        MediaStoreStub.register(File(tmp.root, "Music"))
        settings.tap(R.id.cardRescan)
        assertEquals("Library scan complete: 3 tracks found.", ShadowToast.getTextOfLatestToast())

        shadowOf(main).receiveResult(request, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        assertEquals("3 songs", main.text(R.id.txtSongsTitle))
        assertEquals(teal, main.findViewById<View>(R.id.btnFullPlayPause).backgroundTintList!!.defaultColor)
    }

    @Test
    fun theEqualizerOpensAndEachControlReachesTheService() {
        settings().let { it.tap(R.id.cardEqualizer); assertEquals(EqualizerActivity::class.java.name,
            shadowOf(it).nextStartedActivity.component!!.className) }
        val eq = Robolectric.buildActivity(EqualizerActivity::class.java).setup().get()

        eq.tap(R.id.switchEqEnable)
        assertTrue(service.equalizer!!.enabled)
        val bands = eq.findViewById<android.view.ViewGroup>(R.id.layoutBandsContainer)
        assertEquals(service.equalizer!!.numberOfBands.toInt(), bands.childCount)
        val band = bands.getChildAt(0).findViewById<SeekBar>(R.id.seekBandLevel)
        val min = service.equalizer!!.bandLevelRange[0]
        band.progress = 300
        shadowOf(band).onSeekBarChangeListener.onProgressChanged(band, 300, true)
        assertEquals(min + 300, prefs.getInt("equalizer_band_0", 0))
        assertEquals((min + 300).toShort(), service.equalizer!!.getBandLevel(0))

        eq.tap(R.id.switchBassBoost)
        val bass = eq.findViewById<SeekBar>(R.id.seekBassBoost)
        shadowOf(bass).onSeekBarChangeListener.onProgressChanged(bass, 800, true)
        assertTrue(service.bassBoost!!.enabled)
        assertEquals(800, prefs.getInt("bassboost_strength", 0))
        assertEquals(800.toShort(), service.bassBoost!!.roundedStrength)

        eq.tap(R.id.switchVirtualizer)
        val virtualizer = eq.findViewById<SeekBar>(R.id.seekVirtualizer)
        shadowOf(virtualizer).onSeekBarChangeListener.onProgressChanged(virtualizer, 200, true)
        assertTrue(service.virtualizer!!.enabled)
        assertEquals(200.toShort(), service.virtualizer!!.roundedStrength)
    }
}
