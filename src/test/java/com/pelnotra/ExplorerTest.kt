/*
 * Runs Explorer as MusicPlayer starts it for a result, over a temporary tree of WAV and MP3 files.
 * The tests check the four tabs (folders, library, saved playlists, radio), long-press adds,
 * playing a folder, rebuilding the library and playing a station. setUp stores the root in
 * Explorer's preferences before MusicPlayer's play button opens Explorer, so browsing starts
 * there. backToPlayer hands control back to MusicPlayer. The checks read list rows, toasts,
 * MusicPlayer.getPlaylist() and MusicPlayer's status text.
 */
package com.pelnotra

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.widget.ListView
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.MediaStoreStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExplorerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var root: String
    private lateinit var player: MusicPlayer
    private lateinit var request: ShadowActivity.IntentForResult
    private lateinit var explorer: Explorer
    /**
     * This absolute path lies outside the temporary folder, so the rule won't remove it; tearDown
     * deletes it.
     */
    private val savedList = File("/sdcard/SwingTime/Playlists/explorer test.m3u")

    /** Root/ holds A/ (a1, a2 and Sub/s1), B/ (b1.mp3, tagged), top.wav and notes.txt. */
    @Before
    fun setUp() {
        val dir = tmp.newFolder("Root")
        File(dir, "A/Sub").mkdirs()
        File(dir, "B").mkdirs()
        listOf("A/a1.wav", "A/a2.wav", "A/Sub/s1.wav", "top.wav").forEach { writeWav(File(dir, it), 3) }
        writeMp3(File(dir, "B/b1.mp3"), 3, "Bee", "Band", "Hive")
        File(dir, "notes.txt").writeText("not audio")
        // The trailing slash lets root + "A/a1.wav" build the exact paths the playlist holds.
        root = dir.path + "/"
        MediaStoreStub.register(dir)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // commit writes at once, so the path is stored before Explorer is created and reads it.
        app.getSharedPreferences("Explorer", Context.MODE_PRIVATE).edit().putString("ExplorerPath", root).commit()

        player = Robolectric.buildActivity(MusicPlayer::class.java).setup().get()
        player.findViewById<android.view.View>(R.id.playbt).performClick()
        // The captured request both builds Explorer and later routes the result back to
        // MusicPlayer.
        request = shadowOf(player).nextStartedActivityForResult
        explorer = Robolectric.buildActivity(Explorer::class.java, request.intent).setup().get()
    }

    @After
    fun tearDown() {
        savedList.delete()
    }

    private val list get() = explorer.findViewById<ListView>(android.R.id.list)
    /**
     * Each adapter item is a Map, and its Value entry is the text shown for the row.
     */
    private fun rows() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Map<*, *>)["Value"].toString() }
    private fun tapRow(text: String) { list.performItemClick(null, rows().indexOf(text), 0); idleMain() }
    private fun tapTab(id: Int) { explorer.findViewById<android.view.View>(id).performClick(); idleMain() }
    private fun menu(id: Int) { explorer.onOptionsItemSelected(RoboMenuItem(id)); idleMain() }
    /**
     * Builds the context menu for the row's position, then selects the given menu item id
     * directly, as if the user had picked it.
     */
    private fun longPress(text: String, item: Int) {
        val position = rows().indexOf(text)
        explorer.onCreateContextMenu(com.android.internal.view.menu.ContextMenuBuilder(explorer), list,
            android.widget.AdapterView.AdapterContextMenuInfo(null, position, position.toLong()))
        explorer.onContextItemSelected(RoboMenuItem(item))
        idleMain()
    }

    /** Explorer closes; MusicPlayer takes what was picked as it does on return. */
    private fun backToPlayer() {
        assertTrue(waitUntil { explorer.isFinishing })
        // The result carries no data, so what MusicPlayer shows afterwards must come from the
        // state Explorer left behind.
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idleMain()
    }

    private fun status() = player.findViewById<android.widget.TextView>(R.id.status).text.toString()

    @Test
    fun theFourTabsAndTheFolders() {
        // notes.txt is not listed. The row order is .. first, then folders, then audio files by
        // name.
        assertEquals(listOf("..", "A", "B", "top.wav"), rows())
        tapRow("A")
        assertEquals(listOf("..", "Sub", "a1.wav", "a2.wav"), rows())
        tapRow("..")
        assertEquals(listOf("..", "A", "B", "top.wav"), rows())

        tapTab(R.id.database)
        assertEquals(listOf("Songs", "Albums", "Artists", "Genres"), rows())
        savedList.parentFile.mkdirs()
        // The file is written after Explorer has started, so the playlists tab lists files
        // whenever it opens.
        savedList.writeText(root + "top.wav\n")
        tapTab(R.id.playlists)
        assertTrue("explorer test.m3u" in rows())
        tapTab(R.id.radio)
        assertEquals(listOf("BE", "CH", "ES", "FR", "UK", "US"), rows())
        tapTab(R.id.sdcard)
        assertEquals(listOf("..", "A", "B", "top.wav"), rows())
    }

    @Test
    fun aTappedFileIsPlayed() {
        tapRow("top.wav")
        backToPlayer()
        // The status reads index/count of the playlist, here the only track.
        assertEquals(listOf(root + "top.wav"), MusicPlayer.getPlaylist())
        assertTrue(waitUntil { status() == "Playing (1/1)" })
    }

    @Test
    fun foldersAndFilesAreAdded() {
        // Item 1 adds only the folder's own files (a1, a2), giving 2. Item 2 also goes into Sub,
        // giving 3, with the sub-folder file first. Adds append and keep duplicates, which makes 6
        // entries in all.
        longPress("A", 1)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "2 elements added" })
        longPress("A", 2)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "3 elements added" })
        longPress("top.wav", 0)
        // The folder adds are awaited, but the single-file add is checked at once.
        assertEquals("1 element added", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("A/a1.wav", "A/a2.wav", "A/Sub/s1.wav", "A/a1.wav", "A/a2.wav", "top.wav").map { root + it },
            MusicPlayer.getPlaylist())
        // Adding does not close Explorer, so the test finishes it itself.
        explorer.finish()
        backToPlayer()
        assertEquals(6, player.findViewById<ListView>(android.R.id.list).adapter.count)
    }

    @Test
    fun aFolderIsPlayedWithOrWithoutItsSubFolders() {
        tapRow("A")
        // Options item 0 plays the open folder without sub-folders; item 1 (below) includes them,
        // sub-folder files first.
        menu(0)
        backToPlayer()
        assertEquals(listOf("A/a1.wav", "A/a2.wav").map { root + it }, MusicPlayer.getPlaylist())
        assertTrue(waitUntil { status() == "Playing (1/2)" })

        player.findViewById<android.view.View>(R.id.stopbt).performClick()
        // After stopping, MusicPlayer's options item 0 opens Explorer again, so a fresh request
        // and Explorer are captured.
        shadowOf(player).clickMenuItem(0)
        request = shadowOf(player).nextStartedActivityForResult
        explorer = Robolectric.buildActivity(Explorer::class.java, request.intent).setup().get()
        tapRow("A")
        menu(1)
        backToPlayer()
        assertEquals(listOf("A/Sub/s1.wav", "A/a1.wav", "A/a2.wav").map { root + it }, MusicPlayer.getPlaylist())
    }

    @Test
    fun theLibraryIsUpdatedAndBrowsed() {
        longPress("B", 1)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "1 element added" })
        longPress("top.wav", 0)
        assertEquals(2, MusicPlayer.getPlaylist().size)
        // top.wav is deleted before the library update (menu 5). The wait therefore ends only when
        // the library holds one song whose tags were read.
        File(root + "top.wav").delete()
        tapTab(R.id.database)
        menu(5)
        assertTrue(waitUntil {
            app.contentResolver.query(MusicPlayerDatabase.SongStructure.CONTENT_URI, arrayOf("tag_readed"), null, null, null)!!
                .use { it.count == 1 && it.moveToFirst() && it.getInt(0) == 1 }
        })

        tapRow("Songs")
        assertEquals(listOf("..", "Bee"), rows())
        for (position in 0..1) {
            val offered = com.android.internal.view.menu.ContextMenuBuilder(explorer)
            explorer.onCreateContextMenu(offered, list,
                android.widget.AdapterView.AdapterContextMenuInfo(null, position, position.toLong()))
            // take(position) expects no items for the .. row (0) and only "Add to playlist" for
            // the song row (1).
            assertEquals(listOf("Add to playlist").take(position), (0 until offered.size()).map { offered.getItem(it).title.toString() })
        }
        tapRow("..")
        tapRow("Artists")
        assertEquals(listOf("..", "Band"), rows())
        tapRow("Band")
        assertEquals(listOf("..", "Hive"), rows())
        tapRow("Hive")
        assertEquals(listOf("..", "Bee"), rows())
        // Three steps back lead from Hive's songs through Band and the artist list to the library
        // root.
        tapRow("..")
        tapRow("..")
        tapRow("..")
        tapRow("Genres")
        assertEquals(listOf("..", "Rock"), rows())
        tapRow("Rock")
        // Options item 6 plays the songs of the open genre.
        menu(6)
        backToPlayer()
        assertEquals(listOf(root + "B/b1.mp3"), MusicPlayer.getPlaylist())
    }

    @Test
    fun anUnknownAlbumListsAndAddsTheSongsWithoutAnAlbumTag() {
        // top.wav carries no tags, while b1.mp3 is tagged with album Hive.
        longPress("top.wav", 0)
        longPress("B", 1)
        assertTrue(waitUntil { MusicPlayer.getPlaylist().size == 2 })
        tapTab(R.id.database)
        menu(5)
        assertTrue(waitUntil {
            app.contentResolver.query(MusicPlayerDatabase.SongStructure.CONTENT_URI, arrayOf("album"), "album = ?", arrayOf("Hive"), null)!!
                .use { it.count == 1 }
        })

        tapRow("Albums")
        // Songs without an album tag are grouped under Unknown album, listed before Hive; their
        // missing title shows as Unknown title.
        assertEquals(listOf("..", "Unknown album", "Hive"), rows())
        tapRow("Unknown album")
        assertEquals(listOf("..", "Unknown title"), rows())
        tapRow("..")
        // Item 1 on an album row adds its songs, so top.wav is appended a second time.
        longPress("Unknown album", 1)
        assertTrue(waitUntil { MusicPlayer.getPlaylist().size == 3 })
        assertEquals("1 element added", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("top.wav", "B/b1.mp3", "top.wav").map { root + it }, MusicPlayer.getPlaylist())
    }

    @Test
    fun aSavedPlaylistIsPlayedAndDeleted() {
        savedList.parentFile.mkdirs()
        savedList.writeText(root + "A/a2.wav\n" + root + "top.wav\n")
        tapTab(R.id.playlists)
        // Item 3 on a saved playlist deletes both its file and its row.
        longPress("explorer test.m3u", 3)
        assertFalse(savedList.exists())
        assertFalse("explorer test.m3u" in rows())

        savedList.writeText(root + "A/a2.wav\n" + root + "top.wav\n")
        // Switching to another tab and back lists the re-created file again.
        tapTab(R.id.sdcard)
        tapTab(R.id.playlists)
        tapRow("explorer test.m3u")
        backToPlayer()
        assertEquals(listOf(root + "A/a2.wav", root + "top.wav"), MusicPlayer.getPlaylist())
        assertTrue(waitUntil { status() == "Playing (1/2)" })
    }

    @Test
    fun aStationIsPlayedAsARadioPlaylist() {
        val stream = "http://streaming.rtbf.be:8000/mus3128xrtbf"
        // Registers the stream with the shadow player: 600000 ms long, no preparation delay, so it
        // can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), ShadowMediaPlayer.MediaInfo(600_000, 0))
        tapTab(R.id.radio)
        tapRow("BE")
        assertEquals("..", rows()[0])
        tapRow("RTBF Musiq3")
        backToPlayer()
        assertEquals(listOf(stream), MusicPlayer.getPlaylist())
        assertTrue(MusicPlayer.IsRadioPlaylist())
        assertTrue(status(), waitUntil { status() == "Playing (1/1)" })
        // For a station the current-file label shows the station's name.
        assertEquals("RTBF Musiq3", player.findViewById<android.widget.TextView>(R.id.currentfile).text.toString())
    }
}
