/*
 * Tests MusicService built directly by Robolectric, with three WAV songs that ShadowMediaPlayer is
 * told last 3000 ms. Songs can then end by advancing the main looper clock. The tests cover queue
 * navigation, repeat, shuffle, play history in DatabaseHelper, the notification actions, the sleep
 * timer, speed and crossfade.
 */
package com.pelnotra

import android.app.Notification
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var controller: ServiceController<MusicService>
    private lateinit var service: MusicService
    private lateinit var songs: List<Song>

    @Before
    fun setUp() {
        songs = (0..2).map { i ->
            val file = writeWav(File(tmp.root, "song$i.wav"), 3)
            // ShadowMediaPlayer needs media info for a data source before it can play it. At 3000
            // ms, 3100 ms of looper time passes one song's end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
            // Ids 10, 11 and 12 are the values the history checks expect.
            Song(10L + i, "Song $i", "Artist", file.absolutePath, 3000, 1L, 0L)
        }
        controller = Robolectric.buildService(MusicService::class.java).create()
        service = controller.get()
    }

    private fun current() = service.playbackQueue[service.currentSongIndex]

    @Test
    fun nextAndPreviousWrapAroundTheQueue() {
        // From the last song, next wraps to the first and previous wraps back to the last.
        service.playSong(2, songs)
        service.playNext()
        assertEquals(songs[0], current())
        service.playPrev()
        assertEquals(songs[2], current())
        assertTrue(service.isPlaying)
    }

    @Test
    fun aFinishedSongRepeatsOrMovesOnAndEachPlayIsRecorded() {
        service.isRepeatEnabled = true
        service.playSong(1, songs)
        // 3100 ms passes the 3000 ms end, and with repeat on the same song restarts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        assertEquals(songs[1], current())

        service.isRepeatEnabled = false
        // With repeat off, the next end moves on to song 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        assertEquals(songs[2], current())

        val history = DatabaseHelper(service)
        // Song 11 played twice and song 12 once. The most recent first gives 12, 11, and the most
        // played puts 11 first.
        assertEquals(listOf(12L, 11L), history.getRecentlyPlayed(50))
        assertEquals(listOf(11L, 12L), history.getMostPlayed(50))
    }

    @Test
    fun shuffleLeavesTheQueueOrder() {
        service.isShuffleEnabled = true
        service.playSong(0, songs)
        // Twenty shuffled nexts must differ from the plain cycle 1, 2, 0, 1 and so on, while every
        // index still falls within 0..2.
        val order = (1..20).map { service.playNext(); service.currentSongIndex }
        assertNotEquals((1..20).map { it % 3 }, order)
        assertTrue(order.all { it in songs.indices })
    }

    @Test
    fun theNotificationsActionsReachTheService() {
        service.playSong(0, songs)
        val actions = shadowOf(service).lastForegroundNotification.actions
        fun press(action: Notification.Action) {
            // Replays each action's saved intent as a start command, as tapping it in the
            // notification would.
            controller.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 1)
        }

        // The order these presses expect is 2 next, 0 previous, 1 pause, and 3 stop, which
        // releases the player.
        press(actions[2])
        assertEquals(songs[1], current())
        press(actions[0])
        assertEquals(songs[0], current())
        press(actions[1])
        assertFalse(service.isPlaying)
        press(actions[3])
        assertNull(service.mediaPlayer)
    }

    @Test
    fun theSleepTimerStopsPlayback() {
        service.playSong(0, songs)
        service.startSleepTimer(1)
        assertTrue(service.isTimerActive)

        // 61 s of looper time passes the one-minute timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

        assertFalse(service.isPlaying)
        assertFalse(service.isTimerActive)
        assertNull(service.mediaPlayer)

        // Play after the timer builds a new player. The new foreground notification must carry the
        // media session token.
        service.togglePlayPause()
        assertTrue(service.mediaPlayer!!.isPlaying)
        assertEquals(service.mediaSession!!.sessionToken,
            shadowOf(service).lastForegroundNotification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION))
    }

    @Test
    fun aPausedSongStaysPausedThroughSpeedChangesAndTheSleepTimer() {
        service.playSong(0, songs)
        service.togglePlayPause()
        // A speed change must not resume a paused player.
        service.setPlaybackSpeed(1.5f)
        assertFalse(service.mediaPlayer!!.isPlaying)

        // Neither the timer running for 45 s nor its cancellation may resume a paused player
        // either.
        service.startSleepTimer(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        assertFalse(service.mediaPlayer!!.isPlaying)
        service.cancelSleepTimer()
        assertFalse(service.mediaPlayer!!.isPlaying)

        service.togglePlayPause()
        assertTrue(service.mediaPlayer!!.isPlaying)
        // The speed set while paused takes effect once playback resumes.
        assertEquals(1.5f, service.mediaPlayer!!.playbackParams.speed)
    }

    @Test
    fun aCrossfadeWaitsThroughAPauseHandsOverMidSongAndLeavesARepeatedSongAlone() {
        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The crossfade is set to 1. Paused 2500 ms into a 3000 ms song, two more seconds of
        // looper time must leave song 0 current.
        service.updateCrossfadeDuration(1)
        service.playSong(0, songs)
        idle(2500)
        service.togglePlayPause()
        idle(2000)
        assertEquals(songs[0], current())

        // After resuming, 600 ms is enough for the handover. The next song already has more than
        // 300 ms played, so it started before the first one ended.
        service.togglePlayPause()
        idle(600)
        assertEquals(songs[1], current())
        assertTrue(service.getCurrentPosition() > 300)

        // With repeat on, the song is not faded into the next one.
        service.isRepeatEnabled = true
        idle(3000)
        assertEquals(songs[1], current())
    }
}
