/*
 * Tests the option screens around MusicPlayer: the OptionsMenu toggles, the ColorEditorMenu colour
 * picker and theme files, BackgroundsGallery, and the Last.fm login in AudioScrobblerMenu. setUp
 * builds a MusicPlayer, and most results are read back through its static getters, so these
 * activities share their settings through it. The theme file saved under /sdcard outlives a test,
 * so tearDown deletes it.
 */
package com.pelnotra

import android.content.DialogInterface
import android.os.Environment
import android.preference.Preference
import android.preference.PreferenceActivity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptionsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var player: MusicPlayer
    private val theme = File("/sdcard/SwingTime/Themes/options test.thm")

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        player = Robolectric.buildActivity(MusicPlayer::class.java).setup().get()
    }

    @After
    fun tearDown() {
        theme.delete()
    }

    /** Taps the preference's row in the list. */
    private fun PreferenceActivity.click(key: String) {
        // Finds the row by its preference key; first() throws if no row has the key, which fails
        // the test. Passing the row's view makes the click look like one on a real row.
        val i = (0 until listView.adapter.count).first { (listView.adapter.getItem(it) as? Preference)?.key == key }
        listView.performItemClick(listView.adapter.getView(i, null, listView), i, listView.adapter.getItemId(i))
        idleMain()
    }

    private fun alert() = ShadowAlertDialog.getLatestAlertDialog()
    private fun press(which: Int) { alert().getButton(which).performClick(); idleMain() }

    /** Touches a bar of the colour picker at a position on its 0-192 scale. */
    private fun touch(bar: Int, position: Int) {
        // The picker's 0-192 scale is in dp, so the position is multiplied by the display density
        // to give pixels; y stays fixed at 5.
        val x = position * app.resources.displayMetrics.density
        alert().findViewById<ImageView>(bar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5f, 0))
    }

    /**
     * The current colour is read from the ColorDrawable background of the swatch.
     */
    private fun pickerColour() = (alert().findViewById<ImageView>(R.id.currentcolor).background as android.graphics.drawable.ColorDrawable).color

    private fun colourEditor() = Robolectric.buildActivity(ColorEditorMenu::class.java).setup().get()

    @Test
    fun animationsAndShakeFollowTheOptions() {
        val sensors = app.getSystemService(android.hardware.SensorManager::class.java)
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER))
        val options = Robolectric.buildActivity(OptionsMenu::class.java).setup().get()
        // Each click flips its preference. Animations turn off from their default, and shake turns
        // on with one sensor listener registered, then off again with none.
        options.click("animations_enabled")
        assertFalse(MusicPlayer.isAnimationsEnabled())
        options.click("accelerometer_enabled")
        assertTrue(MusicPlayer.isSensorEnabled())
        assertEquals(1, shadowOf(sensors).listeners.size)
        options.click("accelerometer_enabled")
        assertEquals(0, shadowOf(sensors).listeners.size)

        // The theme and Last.fm rows each open their own activity.
        options.click("set_theme")
        assertEquals(ColorEditorMenu::class.java.name, shadowOf(options).nextStartedActivity.component!!.className)
        options.click("set_lastfmscrobbling")
        assertEquals(AudioScrobblerMenu::class.java.name, shadowOf(options).nextStartedActivity.component!!.className)
    }

    @Test
    fun theColourPickerMapsBarPositionsToColours() {
        val editor = colourEditor()
        editor.click("set_bg1")
        touch(R.id.huebar, 0)
        assertEquals(0xFFFF0000.toInt(), pickerColour())
        touch(R.id.huebar, 48)
        assertEquals(0xFF8000FF.toInt(), pickerColour())
        touch(R.id.satbar, 96)
        assertEquals(0xFFBF7FFF.toInt(), pickerColour())
        touch(R.id.valbar, 96)
        assertEquals(0xFF400080.toInt(), pickerColour())
        // The asserted colours follow each touch in turn. The greyscale bar at 96, half of 192,
        // gives 0x7F in every channel.
        touch(R.id.grayscalebar, 96)
        assertEquals(0xFF7F7F7F.toInt(), pickerColour())
        // Cancelling discards the picked colour, so BG1 keeps the 0xFF222222 it held before.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0xFF222222.toInt(), MusicPlayer.getBG1())
    }

    @Test
    fun theFiveColoursReachMusicPlayer() {
        // Menu item 2 opens the options for a result, and that intent is kept so the result can be
        // handed back below.
        shadowOf(player).clickMenuItem(2)
        val options = shadowOf(player).nextStartedActivityForResult.intent
        val editor = colourEditor()
        val parts = listOf("set_bg1", "set_txt1", "set_txt1s", "set_txt2", "set_txt3")
        parts.forEachIndexed { i, key ->
            editor.click(key)
            // Part i gets the grey at position 32*i, that is 0, 32, 64, 96 and 128.
            touch(R.id.grayscalebar, 32 * i)
            press(DialogInterface.BUTTON_POSITIVE)
        }
        // The expected levels are 255*32*i/192 in integer arithmetic: 0, 42, 85, 127 and 170.
        val greys = (0..4).map { val level = 255 * 32 * it / 192; android.graphics.Color.rgb(level, level, level) }
        assertEquals(greys, listOf(MusicPlayer.getBG1(), MusicPlayer.getTXT1(), MusicPlayer.getTXT1S(),
            MusicPlayer.getTXT2(), MusicPlayer.getTXT3()))

        // Returning the result makes MusicPlayer apply the new colours, BG1 to the main layout and
        // TXT2 to the time text.
        shadowOf(player).receiveResult(options, 0, null)
        assertEquals(greys[0], (player.findViewById<View>(R.id.mainlay).background as android.graphics.drawable.ColorDrawable).color)
        assertEquals(greys[3], player.findViewById<TextView>(R.id.time).currentTextColor)
    }

    @Test
    fun themesAreSavedLoadedAndDeleted() {
        val editor = colourEditor()
        editor.click("load")
        // Loading list item 1 sets BG1 to 0xFF9F0E00.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 1, 1)
        idleMain()
        assertEquals(0xFF9F0E00.toInt(), MusicPlayer.getBG1())

        editor.click("save")
        (shadowOf(alert()).view as EditText).setText("options test")
        press(DialogInterface.BUTTON_POSITIVE)
        // A saved theme begins with the line "#BG1", followed by that colour as lowercase ARGB
        // hex.
        assertEquals("#BG1", theme.readLines()[0])
        assertEquals("ff9f0e00", theme.readLines()[1])

        editor.click("load")
        // Item 0 restores 0xFF222222. The saved theme is then found by name, because its place
        // depends on the other entries in the list.
        alert().listView.performItemClick(null, 0, 0)
        assertEquals(0xFF222222.toInt(), MusicPlayer.getBG1())
        editor.click("load")
        val items = (0 until alert().listView.adapter.count).map { alert().listView.adapter.getItem(it).toString() }
        alert().listView.performItemClick(null, items.indexOf("options test"), 0)
        idleMain()
        assertEquals(0xFF9F0E00.toInt(), MusicPlayer.getBG1())

        // Manage lists the themes, and choosing one and confirming deletes its file.
        editor.click("manage")
        val themes = (0 until alert().listView.adapter.count).map { alert().listView.adapter.getItem(it).toString() }
        alert().listView.performItemClick(null, themes.indexOf("options test"), 0)
        press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(theme.exists())
    }

    @Test
    fun aBackgroundIsPicked() {
        val gallery = Robolectric.buildActivity(BackgroundsGallery::class.java).setup().get()
        val items = gallery.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Tapping the first background stores R.drawable.bg1 and closes the gallery.
        items.getChildAt(0).performClick()
        assertEquals(R.drawable.bg1, MusicPlayer.getBgResourceName())
        assertTrue(gallery.isFinishing)
    }

    @Test
    fun theLastFmLoginIsTakenAndAHandshakeSucceeds() {
        val lastFm = stubs.AudioScrobblerServer(0, mapOf("ana" to "secret"))
        // The stub server knows one user and password. The property is cleared and the server
        // stopped even when an assertion fails.
        System.setProperty("audioscrobbler.url", lastFm.url())
        try {
            val menu = Robolectric.buildActivity(AudioScrobblerMenu::class.java).setup().get()
            val form = menu.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            (form.getChildAt(0) as CheckBox).isChecked = true
            (form.getChildAt(1) as EditText).setText("ana")
            (form.getChildAt(2) as EditText).setText("secret")
            form.getChildAt(3).performClick()

            assertEquals("ana", MusicPlayer.getLastFmUsername())
            assertTrue(player.getSharedPreferences("MusicPlayer", 0).getBoolean("ScrobblerEnabled", false))
            // A return value of 1 from Handshake with the stored login is what this test counts as
            // success.
            assertEquals(1, MusicPlayer.getScrobbler().Handshake(MusicPlayer.getLastFmUsername(), MusicPlayer.getLastFmPassword()))

            // A second menu shows the saved state, with the checkbox ticked and the user name
            // filled in.
            val again = Robolectric.buildActivity(AudioScrobblerMenu::class.java).setup().get()
            val shown = again.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            assertTrue((shown.getChildAt(0) as CheckBox).isChecked)
            assertEquals("ana", (shown.getChildAt(1) as EditText).text.toString())
        } finally {
            System.clearProperty("audioscrobbler.url")
            lastFm.stop()
        }
    }
}
