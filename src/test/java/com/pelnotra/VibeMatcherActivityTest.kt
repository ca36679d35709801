package com.pelnotra

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.GraphicsMode
import stubs.MediaStoreStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VibeMatcherActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: MusicService

    /** Songs 1-3 (One, Three, Two) have no art: their hues fall back to 30, 60 and 120 by id. */
    @Before
    fun setUp() {
        val music = tmp.newFolder("Music")
        // MediaStoreStub inserts the sorted files with autoincrement ids, so One gets id 1, Three
        // id 2 and Two id 3; the hue-by-id fallback depends on this order.
        listOf("One", "Three", "Two").forEach { writeWav(File(music, "$it.wav"), 2) }
        MediaStoreStub.register(music)
        service = hostMusicService()
    }

    private fun vibes(intent: android.content.Intent? = null): VibeMatcherActivity {
        val vibes = Robolectric.buildActivity(VibeMatcherActivity::class.java, intent).setup().get()
        // Waits at most 200 sleeps of 10 ms, running the main looper each time, while the loading
        // layout is visible. The activity is returned even if loading never finishes, so a slow
        // load shows up as a failed assert.
        repeat(200) {
            if (vibes.findViewById<View>(R.id.vibeLoadingLayout).visibility == View.VISIBLE) {
                Thread.sleep(10)
                idleMain()
            }
        }
        return vibes
    }
    /**
     * Idling the main looper after the click lets updates posted by the click handler land before
     * the asserts.
     */
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); idleMain() }
    private val VibeMatcherActivity.list get() = findViewById<RecyclerView>(R.id.rvVibeSongs)

    @Test
    fun aColourListsTheSongsWhoseArtOrIdFallsInItsRange() {
        // Custom art for song 1: the pink placeholder, hue 330.
        app.getSharedPreferences("music_player_settings", 0).edit()
            .putString("custom_art_song_1", File("src/main/res/drawable/gradient_art_placeholder_2.png").absolutePath).apply()
        val vibes = vibes()

        // Song 1's art hue of 330 puts it under purple, Three's fallback hue of 60 puts it under
        // yellow, and Two's fallback of 120 puts it under green.
        vibes.tap(R.id.vibePurple)
        assertEquals(listOf("One"), vibes.list.titles())
        assertEquals("Dreamy & Mystical (1)", vibes.findViewById<TextView>(R.id.txtVibeSongCount).text.toString())
        vibes.tap(R.id.vibeYellow)
        assertEquals(listOf("Three"), vibes.list.titles())
        vibes.tap(R.id.vibeGreen)
        assertEquals(listOf("Two"), vibes.list.titles())

        // Song 1's art replaces its fallback hue of 30, so no song is left for orange, and the
        // empty state replaces the list.
        vibes.tap(R.id.vibeOrange)
        val empty = vibes.findViewById<LinearLayout>(R.id.vibeEmptyState)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.GONE, vibes.list.visibility)
        // The empty state's second child holds the message text.
        assertEquals("No songs matched this vibe palette right now!", (empty.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun playStartsTheVibeAndMainActivityKeepsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tap(R.id.btnVibeMatcher)
        // The intent MainActivity started for a result also builds the vibe screen, so that
        // receiveResult later can match it to the same request.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val vibes = vibes(request)

        vibes.tap(R.id.vibeGreen)
        vibes.tap(R.id.btnPlayVibePlaylist)
        assertTrue(vibes.isFinishing)
        assertEquals(listOf("Two"), service.playbackQueue.map { it.title })
        assertTrue(service.isPlaying)
        assertEquals("VIBE", shadowOf(vibes).resultIntent.getStringExtra("queue_type"))

        shadowOf(main).receiveResult(request, shadowOf(vibes).resultCode, shadowOf(vibes).resultIntent)
        assertEquals(listOf("Two"), service.playbackQueue.map { it.title })
        val plays = android.database.DatabaseUtils.longForQuery(DatabaseHelper(app).readableDatabase,
            "SELECT COUNT(*) FROM play_history", null)
        // Only the result delivered to MainActivity should add a play, so the count must be
        // exactly one.
        assertEquals(1L, plays)
        assertEquals("Two", main.findViewById<TextView>(R.id.txtFullTitle).text.toString())
    }
}
