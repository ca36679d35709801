/*
 * Tests LibraryActivity on three two-second WAVs. The tests cover the favourites tab, creating and
 * filling playlists, the three built-in playlists, the song options dialog, and MainActivity
 * playing a song picked in the library. State is seeded through a DatabaseHelper on the same
 * application. It is checked through row titles, toasts, dialogs, started intents and the content
 * resolver.
 */
package com.pelnotra

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.MediaStoreStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var db: DatabaseHelper
    private lateinit var music: File

    /** Alpha, Beta and Gamma get MediaStore ids 1, 2 and 3; Beta was added last, Alpha first. */
    @Before
    fun setUp() {
        music = tmp.newFolder("Music")
        listOf("Alpha" to 1000L, "Beta" to 3000L, "Gamma" to 2000L).forEach { (name, added) ->
            writeWav(File(music, "$name.wav"), 2).setLastModified(added * 1000)
        }
        MediaStoreStub.register(music)
        db = DatabaseHelper(app)
    }

    private fun library() = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
    private val LibraryActivity.list get() = findViewById<RecyclerView>(R.id.rvLibrary)
    /**
     * Each action is followed by idleMain, so posted UI updates land before the assertions run.
     */
    private fun LibraryActivity.tap(id: Int) { findViewById<View>(id).performClick(); idleMain() }
    private fun LibraryActivity.options(title: String) { list.row(title).findViewById<View>(R.id.btnMoreOptions).performClick(); idleMain() }
    private fun LibraryActivity.open(title: String) { list.row(title).performClick(); idleMain() }
    /**
     * Writes the name into the first EditText of the latest dialog, then presses its positive
     * button.
     */
    private fun typeName(name: String) {
        val dialog = latestDialog()
        editText(dialog.window!!.decorView)!!.setText(name)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
    }
    /**
     * Searches the view tree depth first and returns null when the tree holds no EditText.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    @Test
    fun theFavouritesTabListsTheFavouriteSongs() {
        db.addFavorite(2L)
        db.addFavorite(3L)
        val library = library()
        // The library opens on the favourites tab, which lists only songs 2 and 3.
        assertEquals(listOf("Beta", "Gamma"), library.list.titles())
        assertEquals("2 favorite songs", library.findViewById<TextView>(R.id.txtLibrarySubtitle).text.toString())
    }

    @Test
    fun aPlaylistIsCreatedOnlyWithANewName() {
        val library = library()
        library.tap(R.id.btnTabPlaylists)
        // With no user playlists, only the three built-in rows are shown.
        assertEquals(listOf("Recently Played", "Most Played", "Recently Added"), library.list.titles())

        library.tap(R.id.btnCreatePlaylist)
        typeName("Road")
        assertEquals("Playlist created successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals("Road", library.list.titles().last())

        library.tap(R.id.btnCreatePlaylist)
        typeName("Road")
        assertEquals("Playlist already exists!", ShadowToast.getTextOfLatestToast())
        library.tap(R.id.btnCreatePlaylist)
        // A name of spaces only is rejected as empty. After the duplicate and blank attempts the
        // database still holds one playlist.
        typeName("   ")
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast())
        assertEquals(1, db.getPlaylists().size)
    }

    @Test
    fun songsAreAddedToAPlaylistRemovedAndThePlaylistDeleted() {
        db.createPlaylist("Road")
        val library = library()
        library.tap(R.id.btnTabPlaylists)
        library.open("Road")
        // Inside a user playlist the create button opens a song picker. Tapping rows selects
        // songs, and the positive button adds them.
        library.tap(R.id.btnCreatePlaylist)
        val picker = latestDialog().findViewById<RecyclerView>(R.id.rvAddSongs)!!
        picker.row("Alpha").performClick()
        picker.row("Gamma").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Added 2 songs to Road", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Alpha", "Gamma"), library.list.titles())

        library.options("Alpha")
        latestDialog().pick("Remove from Playlist")
        assertEquals(listOf("Gamma"), library.list.titles())

        library.tap(R.id.btnLibraryBack)
        // The delete button sits on the playlist's own row and asks for confirmation first.
        library.list.row("Road").findViewById<View>(R.id.btnDeletePlaylist).performClick()
        idleMain()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Recently Played", "Most Played", "Recently Added"), library.list.titles())
        // Road was the first playlist created, so its id is 1, and deleting it also removed its
        // songs.
        assertTrue(db.getPlaylistSongs(1).isEmpty())
    }

    @Test
    fun theBuiltInPlaylistsListWhatTheySay() {
        // Plays Gamma, Alpha, Gamma. Recently Played and Most Played both give Gamma then Alpha (2
        // plays against 1). Recently Added follows modification time: Beta 3000, Gamma 2000, Alpha
        // 1000.
        listOf(3L, 1L, 3L).forEach { db.recordSongPlayback(it) }
        val library = library()
        library.tap(R.id.btnTabPlaylists)
        library.list.titles().forEach {
            // Built-in playlists hide their delete button, and inside them the add button is
            // hidden too.
            assertEquals(View.GONE, library.list.row(it).findViewById<View>(R.id.btnDeletePlaylist).visibility)
        }
        val expected = mapOf("Recently Played" to listOf("Gamma", "Alpha"), "Most Played" to listOf("Gamma", "Alpha"),
            "Recently Added" to listOf("Beta", "Gamma", "Alpha"))
        expected.forEach { (playlist, songs) ->
            library.open(playlist)
            assertEquals(songs, library.list.titles())
            assertEquals(View.GONE, library.findViewById<View>(R.id.btnCreatePlaylist).visibility)
            library.tap(R.id.btnLibraryBack)
        }
        library.open("Recently Played")
        library.options("Alpha")
        // Adding a favourite from inside a built-in playlist leaves that playlist open.
        latestDialog().pick("Add to Favorites")
        assertEquals("Recently Played", library.findViewById<TextView>(R.id.txtLibraryTitle).text.toString())
    }

    @Test
    fun songOptionsFavouriteAndAddToPlaylist() {
        db.addFavorite(1L)
        val library = library()
        library.options("Alpha")
        latestDialog().pick("Add to Playlist")
        // The positive button of the playlist chooser leads to a name prompt. A new name both
        // creates the playlist and adds the song.
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        typeName("Mix")
        assertEquals("Created & Added to Mix", ShadowToast.getTextOfLatestToast())

        library.options("Alpha")
        latestDialog().pick("Add to Playlist")
        latestDialog().pick("Mix")
        // Picking Mix again adds nothing: the toast says so, and the playlist still holds one
        // song.
        assertEquals("Already in Mix", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1L), db.getPlaylistSongs(1))

        library.options("Alpha")
        latestDialog().pick("Remove from Favorites")
        // On the favourites tab, removing the only favourite empties the list.
        assertTrue(library.list.titles().isEmpty())
        assertFalse(db.isFavorite(1L))
    }

    @Test
    fun songOptionsShareRingtoneArtAndCutter() {
        db.addFavorite(2L)
        val library = library()
        library.options("Beta")
        latestDialog().pick("Share Song")
        val chooser = shadowOf(library).nextStartedActivity
        // Share starts a chooser that wraps the send intent. Its stream is a FileProvider URI
        // built from the file's absolute path.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://com.pelnotra.fileprovider/root" + File(music, "Beta.wav").absolutePath,
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        library.options("Beta")
        latestDialog().pick("Set as Ringtone")
        assertEquals("Ringtone set successfully!", ShadowToast.getTextOfLatestToast())
        val ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)!!
        // The ringtone URI must resolve to a media row whose file exists and is marked as music.
        app.contentResolver.query(ringtone, arrayOf("_data", "is_music"), null, null, null)!!.use {
            assertTrue(it.moveToFirst() && File(it.getString(0)).exists() && it.getInt(1) == 1)
        }

        db.addFavorite(3L)
        // Tapping the tab again reloads it, so the newly added favourite Gamma appears.
        library.tap(R.id.btnTabFavorites)
        library.options("Gamma")
        latestDialog().pick("Set Custom Album Art")
        // A real PNG from the resources, opened relative to the test's working directory, stands
        // in as the picked image.
        val image = File("src/main/res/drawable/gradient_art_placeholder_2.png")
        shadowOf(library).receiveResult(shadowOf(library).nextStartedActivityForResult.intent,
            android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The activity keeps its own copy under custom_art_song_<id>, and the bytes must match the
        // picked image.
        val art = app.getSharedPreferences("music_player_settings", 0).getString("custom_art_song_3", null)!!
        assertEquals(image.readBytes().toList(), File(art).readBytes().toList())

        library.options("Gamma")
        latestDialog().pick("Audio Cutter / Ringtone Maker")
        val cutter = shadowOf(library).nextStartedActivity
        assertEquals(AudioCutterActivity::class.java.name, cutter.component!!.className)
        assertEquals(File(music, "Gamma.wav").absolutePath, cutter.getStringExtra("song_path"))
        assertEquals(3L, cutter.getLongExtra("song_id", -1L))
        assertEquals("Gamma", cutter.getStringExtra("song_title"))

        library.options("Gamma")
        latestDialog().pick("Delete Song")
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Song deleted successfully", ShadowToast.getTextOfLatestToast())
        assertFalse("Gamma" in library.list.titles())
    }

    @Test
    fun mainActivityPlaysThePickedSongInItsQueue() {
        // Three plays make Most Played list Gamma then Alpha. That order becomes the service's
        // queue once Alpha is picked.
        listOf(3L, 1L, 3L).forEach { db.recordSongPlayback(it) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val service = hostMusicService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigation_library).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val library = Robolectric.buildActivity(LibraryActivity::class.java, request).setup().get()

        library.tap(R.id.btnTabPlaylists)
        library.open("Most Played")
        library.open("Alpha")
        // Forwards the library's result to MainActivity just as the system would when the library
        // closes.
        shadowOf(main).receiveResult(request, shadowOf(library).resultCode, shadowOf(library).resultIntent)

        assertEquals(listOf("Gamma", "Alpha"), service.playbackQueue.map { it.title })
        assertEquals("Alpha", service.playbackQueue[service.currentSongIndex].title)
        assertTrue(service.isPlaying)
    }
}
