/*
 * Exercises the MusicPlayer activity end to end. It covers the playback buttons and status line,
 * repeat and shuffle, editing the playlist through the context and options menus, M3U export, the
 * sleep timer, the about box, the now-playing notification, phone calls, shake to skip, saving
 * state and Last.fm scrobbling against a stub server. Before building the activity, each test
 * seeds the "MusicPlayer" preferences through start(), because the playlist is read from there.
 * The status reaches "Playing" only after asynchronous work, so those checks poll with waitUntil.
 * The playlist file saved under /sdcard outlives a test, so tearDown deletes it.
 */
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
    /**
     * Always the activity of the latest controller, so it follows the new one after a test
     * rebuilds the activity.
     */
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
        // Defaults are the three songs joined with "<>", with the first one current at index 0.
        // Entries in saved are written afterwards, so the same keys override these defaults.
        val prefs = app.getSharedPreferences("MusicPlayer", Context.MODE_PRIVATE).edit()
            .putString("Playlist", songs.joinToString("<>")).putString("CurrentSong", songs[0]).putInt("PlaylistIndex", 0)
        // Each stored type must match the getter that later reads its key, so Booleans and Ints
        // keep their type and anything else is stored as its string.
        saved.forEach { (key, value) ->
            when (value) {
                is Boolean -> prefs.putBoolean(key, value)
                is Int -> prefs.putInt(key, value)
                else -> prefs.putString(key, value.toString())
            }
        }
        prefs.commit()
        // setup() runs create through resume, so the preferences have to be committed beforehand.
        controller = Robolectric.buildActivity(MusicPlayer::class.java).setup()
        return player
    }

    private fun tap(id: Int) {
        player.findViewById<View>(id).performClick()
        idleMain()
    }

    private fun status() = player.findViewById<TextView>(R.id.status).text.toString()
    /**
     * If the status never matches within waitUntil's time, the failure message shows both the
     * expected status and the last one seen.
     */
    private fun waitPlaying(status: String) = assertTrue(status + " / " + status(), waitUntil { status() == status })
    private fun menu(id: Int) { shadowOf(player).clickMenuItem(id); idleMain() }

    @Test
    fun playPauseResumeAndStop() {
        start()
        tap(R.id.playbt)
        // The status shows the 1-based position and the queue size.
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
        // Starts at the last of the three songs.
        start(mapOf("CurrentSong" to songs[2], "PlaylistIndex" to 2))
        tap(R.id.playbt)
        waitPlaying("Playing (3/3)")
        // From the start state, next on the last song stays put. Eleven seconds of looper time
        // then runs the length-10 song out, which stops playback.
        tap(R.id.nextbt)
        assertEquals("Playing (3/3)", status())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(waitUntil { status() == "Playback stopped" })

        // After one repeat tap, next wraps from 3 to 1, and previous on song 1 stays on 1.
        tap(R.id.repeatbt)
        tap(R.id.playbt)
        waitPlaying("Playing (3/3)")
        tap(R.id.nextbt)
        waitPlaying("Playing (1/3)")
        tap(R.id.prevbt)
        waitPlaying("Playing (1/3)")

        // After a second tap, next keeps the current song. A third tap gives plain advancing
        // again: next goes from 1 to 2 and previous back to 1.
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
        // performItemClick with position 1 plays the second row.
        list.performItemClick(null, 1, 1)
        waitPlaying("Playing (2/3)")

        // Shuffling reorders the playlist but keeps the same songs and the playing one, whose new
        // 1-based position appears in the status. A second tap restores the original order and
        // position 2.
        tap(R.id.shufflebt)
        assertEquals(songs.toSet(), MusicPlayer.getPlaylist().toSet())
        val index = MusicPlayer.getPlaylist().indexOf(songs[1])
        waitPlaying("Playing (${index + 1}/3)")
        tap(R.id.shufflebt)
        assertEquals(songs, MusicPlayer.getPlaylist())
        waitPlaying("Playing (2/3)")
    }

    /**
     * Builds the row's context menu with menu info for the given position, then selects the item
     * with that id, as a long press followed by a choice would.
     */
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
        // Item 0 removes the row. Removing row 1 while row 0 plays leaves two songs, and the
        // current song becomes 1/2.
        contextMenu(1, 0)
        assertEquals(listOf(songs[0], songs[2]), MusicPlayer.getPlaylist())
        waitPlaying("Playing (1/2)")
        tap(R.id.nextbt)
        waitPlaying("Playing (2/2)")

        // Item 2 removes every row except the chosen one. Here row 1 is the playing song, which
        // becomes 1/1 and keeps playing.
        contextMenu(1, 2)
        assertEquals(listOf(songs[2]), MusicPlayer.getPlaylist())
        assertEquals("Playing (1/1)", status())
    }

    @Test
    fun clearingThePlaylistEmptiesItsRows() {
        start()
        // Options item 1 clears the playlist.
        menu(1)
        assertTrue(MusicPlayer.getPlaylist().isEmpty())
        assertEquals("No file loaded", player.findViewById<TextView>(R.id.currentfile).text.toString())
        // Clearing must also empty the playlist rows in the content provider, not only the
        // in-memory list; use closes the cursor.
        val rows = app.contentResolver.query(MusicPlayerDatabase.PlaylistStructure.CONTENT_URI, null, null, null, null)!!
        assertEquals(0, rows.use { it.count })
    }

    private fun alert() = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun thePlaylistIsSavedAsM3uOnlyUnderAGoodName() {
        start()
        // Options item 3 asks for a name. A name containing a slash must be refused with the
        // "Error!" toast.
        menu(3)
        val ask = alert()
        (shadowOf(ask).view as android.widget.EditText).setText("a/b")
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals("Error!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        menu(3)
        (shadowOf(alert()).view as android.widget.EditText).setText("test mix")
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        val saved = File("/sdcard/SwingTime/Playlists/test mix.m3u")
        // The M3U file holds one path per line, in playlist order.
        assertEquals(songs, saved.readLines())

        // Replacing the contents shows that saving again under the same name first asks about the
        // existing file, then rewrites it once the user confirms.
        saved.writeText("old\n")
        menu(3)
        (shadowOf(alert()).view as android.widget.EditText).setText("test mix")
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(app.getString(R.string.FileAlreadyExists), shadowOf(alert()).message.toString())
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(songs, saved.readLines())
    }

    @Test
    fun theSleepTimerCountsDownAndCloses() {
        start()
        // Options item 5 opens a time picker. Zero hours and two minutes show as "0:02", the
        // display counts down once a minute, and the activity finishes when it runs out.
        menu(5)
        val picker = alert().findViewById<android.widget.TimePicker>(R.id.timepicker)
        picker.hour = 0
        picker.minute = 2
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        val timer = player.findViewById<TextView>(R.id.timer)
        assertEquals("0:02", timer.text.toString())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("0:01", timer.text.toString())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(player.isFinishing)
    }

    @Test
    fun aboutShowsTheVersions() {
        start()
        // Options item 6 is the about box.
        menu(6)
        assertEquals("App. ver.: 1.08.02.11", alert().findViewById<TextView>(R.id.progver).text.toString())
        assertEquals("Radio list ver.: 15.01.11", alert().findViewById<TextView>(R.id.radiover).text.toString())
    }

    @Test
    fun playingPostsTheNowPlayingNotification() {
        start()
        tap(R.id.playbt)
        waitPlaying("Playing (1/3)")
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // The notification with id 1 may be posted after the status changes, so it is polled;
        // stopping must cancel it.
        assertTrue(waitUntil { notifications.getNotification(1) != null })
        val shown = notifications.getNotification(1)
        assertEquals("Now playing", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString())
        // Tapping the notification opens MusicPlayer.
        assertEquals(MusicPlayer::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        tap(R.id.stopbt)
        assertEquals(null, notifications.getNotification(1))
    }

    @Test
    fun aCallPausesAndItsEndResumes() {
        start()
        tap(R.id.playbt)
        waitPlaying("Playing (1/3)")
        val phone = shadowOf(app.getSystemService(android.telephony.TelephonyManager::class.java))
        // A ringing call pauses the song, and going back to idle resumes the same song.
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING)
        idleMain()
        assertEquals("Paused (1/3)", status())
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE)
        waitPlaying("Playing (1/3)")
    }

    @Test
    fun aShakeGoesToTheNextSongOnceEnabledBeforeAStart() {
        val sensors = shadowOf(app.getSystemService(android.hardware.SensorManager::class.java))
        // The accelerometer and the saved SensorEnabled flag both have to exist before the
        // activity starts, as the test name says.
        sensors.addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER))
        start(mapOf("SensorEnabled" to true))
        tap(R.id.playbt)
        waitPlaying("Playing (1/3)")
        val accelerometer = sensors.getSensorList(android.hardware.Sensor.TYPE_ACCELEROMETER)[0]
        // Six readings that alternate between +10 and -10 on every axis form the shake, which
        // moves playback from 1/3 to 2/3.
        repeat(6) { i ->
            val v = if (i % 2 == 0) 10f else -10f
            sensors.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
                .newBuilder(accelerometer, floatArrayOf(v, v, v)).build())
        }
        waitPlaying("Playing (2/3)")
    }

    @Test
    fun theStateIsSavedOnExitAndRestoredOnStart() {
        start()
        player.findViewById<ListView>(android.R.id.list).performItemClick(null, 1, 1)
        waitPlaying("Playing (2/3)")
        tap(R.id.shufflebt)
        tap(R.id.repeatbt)
        val order = MusicPlayer.getPlaylist()
        // Taking the activity through pause, stop and destroy is what saves the state checked
        // below.
        controller.pause().stop().destroy()

        val prefs = app.getSharedPreferences("MusicPlayer", Context.MODE_PRIVATE)
        assertEquals(songs[1], prefs.getString("CurrentSong", null))
        assertTrue(prefs.getBoolean("ShuffleMode", false))
        // One repeat tap from the start state is stored as 2.
        assertEquals(2, prefs.getInt("RepeatMode", 0))
        controller = Robolectric.buildActivity(MusicPlayer::class.java).setup()
        // The rebuilt activity reads back the same shuffled order, and play resumes at the saved
        // song's place within it.
        assertEquals(order, MusicPlayer.getPlaylist())
        tap(R.id.playbt)
        waitPlaying("Playing (${order.indexOf(songs[1]) + 1}/3)")
    }

    /** The Last.fm login as a user enters it in AudioScrobblerMenu (Options, Last.fm scrobbling). */
    private fun login(user: String, password: String) {
        val menu = Robolectric.buildActivity(AudioScrobblerMenu::class.java).setup().get()
        // The form is found by position: an enable checkbox, the user name, the password, then the
        // button that stores them.
        val form = menu.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        (form.getChildAt(0) as android.widget.CheckBox).isChecked = true
        (form.getChildAt(1) as android.widget.EditText).setText(user)
        (form.getChildAt(2) as android.widget.EditText).setText(password)
        form.getChildAt(3).performClick()
    }

    @Test
    fun nowPlayingAndScrobblesReachLastFmAndTheQueueOutlivesARestart() {
        // The stub server knows one user and password. Its URL reaches the scrobbler through a
        // system property, which finally clears so that other tests get the default.
        val lastFm = stubs.AudioScrobblerServer(0, mapOf("ana" to "secret"))
        System.setProperty("audioscrobbler.url", lastFm.url())
        try {
            songs = listOf(writeMp3(File(tmp.root, "Music/tune.mp3"), 40, "Tune", "Band", "Album").path)
            start()
            // The first login uses a wrong password. The empty log after the correct login and the
            // shutdown shows that nothing from that session got through.
            login("ana", "wrong")
            tap(R.id.playbt)
            waitPlaying("Playing (1/1)")
            // Plays 25 seconds of the length-40 track before stopping.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
            tap(R.id.stopbt)
            // The refused scrobble runs on its own thread; the new login comes once it is done.
            Thread.sleep(1000)
            login("ana", "secret")
            controller.pause().stop().destroy()
            assertTrue(lastFm.log("ana").isEmpty())

            // A fresh start with the correct login must send the held-back scrobble. Playing again
            // then sends a now-playing notice that carries the length 40, and stopping after
            // another 25 seconds sends a second scrobble.
            controller = Robolectric.buildActivity(MusicPlayer::class.java).setup()
            assertTrue(waitUntil { lastFm.log("ana").any { it.startsWith("scrobble|Band|Tune|Album|") } })
            tap(R.id.playbt)
            waitPlaying("Playing (1/1)")
            assertTrue(waitUntil { lastFm.log("ana").contains("nowplaying|Band|Tune|Album|40") })
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
            tap(R.id.stopbt)
            assertTrue(waitUntil { lastFm.log("ana").count { it.startsWith("scrobble|") } == 2 })
        } finally {
            System.clearProperty("audioscrobbler.url")
            lastFm.stop()
        }
    }
}
