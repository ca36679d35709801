/*
 * Shows the user's music library in one RecyclerView, as three views: a favorites tab, a playlists
 * tab, and a detail view for one playlist. The playlists tab puts three computed lists with
 * negative ids ahead of the playlists stored in the database. Two fields decide which view is
 * showing, currentLibraryTab and activePlaylistId, and refreshCurrentTab reads both to redraw
 * after any change. The song list comes from the media store on create and again after a deletion,
 * and the database's id lists are matched against it. Picking a song returns its id and queue
 * context to the caller and closes the screen.
 */
package com.pelnotra

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.FileOutputStream

class LibraryActivity : AppCompatActivity() {

    private lateinit var btnLibraryBack: ImageView
    private lateinit var txtLibraryTitle: TextView
    private lateinit var txtLibrarySubtitle: TextView
    private lateinit var libraryCategoryLayout: LinearLayout
    private lateinit var btnTabFavorites: MaterialCardView
    private lateinit var txtTabFavorites: TextView
    private lateinit var btnTabPlaylists: MaterialCardView
    private lateinit var txtTabPlaylists: TextView
    private lateinit var btnCreatePlaylist: MaterialButton
    private lateinit var rvLibrary: RecyclerView

    private lateinit var dbHelper: DatabaseHelper
    /**
     * Snapshot of the media store's music rows in title order. Every view filters it or looks
     * songs up in it by id, so an id kept in the database with no row here is never shown.
     */
    private var songs: List<Song> = emptyList()
    /**
     * Only these two strings are ever assigned. The value stays on the last tab chosen while a
     * playlist's detail view is open, and returnSongToPlay relies on that.
     */
    private var currentLibraryTab = "FAVORITES" // "FAVORITES" or "PLAYLISTS"
    /**
     * Non-null only while a playlist's detail view is open. The negative values -10, -11 and -12
     * mark the computed lists. Back, the create button and refreshCurrentTab all branch on this
     * field.
     */
    private var activePlaylistId: Int? = null
    /**
     * Stays 0 until onCreate reads it from preferences, which happens before any tab is drawn.
     */
    private var activeAccentColor: Int = 0
    /**
     * Carries the song across the system delete prompt, because the result callback receives no
     * song of its own.
     */
    private var pendingDeleteSong: Song? = null
    /**
     * Carries the song across the image picker, in the same way pendingDeleteSong does for the
     * delete prompt.
     */
    private var pendingArtSong: Song? = null

    /**
     * Receives the answer to the prompt that performSongDeletion launches from a
     * RecoverableSecurityException. On RESULT_OK it deletes the row again, this time with the
     * user's consent. On any other result the pending song stays set and nothing is redrawn.
     */
    private val deleteLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            pendingDeleteSong?.let { song ->
                val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id)
                try {
                    // A failure here is reported only in a toast, and the reload below still runs.
                    contentResolver.delete(uri, null, null)
                    Toast.makeText(this, "Song deleted", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this, "Delete failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
                pendingDeleteSong = null
                // Refresh
                loadLocalSongs()
                refreshCurrentTab()
            }
        }
    }

    /**
     * If the picker returns a null uri (the user backed out), nothing is copied but pendingArtSong
     * is still cleared. Otherwise the image is copied into app-private storage as
     * custom_arts/song_<id>.jpg, replacing any earlier image for that song. Later loads then read
     * that private file rather than the picker's URI.
     */
    private val customArtLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pendingArtSong?.let { song ->
            if (uri != null) {
                try {
                    val destFolder = File(filesDir, "custom_arts")
                    if (!destFolder.exists()) {
                        destFolder.mkdirs()
                    }
                    val destFile = File(destFolder, "song_${song.id}.jpg")
                    
                    // use closes both streams even if the copy throws. A throw skips the
                    // preference write below and goes to the catch.
                    contentResolver.openInputStream(uri)?.use { inputStream ->
                        FileOutputStream(destFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                    
                    // Save path to SharedPreferences
                    val prefs = getSharedPreferences("music_player_settings", MODE_PRIVATE)
                    // loadArtForAdapter reads this key. apply() writes to disk later but updates
                    // the in-memory preferences at once, so the redraw below already sees the new
                    // path.
                    prefs.edit().putString("custom_art_song_${song.id}", destFile.absolutePath).apply()
                    
                    Toast.makeText(this, "Custom album art set successfully!", Toast.LENGTH_SHORT).show()
                    refreshCurrentTab()
                } catch (e: Exception) {
                    Toast.makeText(this, "Failed to set custom art: ${e.message}", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            }
            pendingArtSong = null
        }
    }

    /**
     * In a detail view, this reloads the playlist by id from the database and reopens it. If
     * getPlaylists has no entry with that id, nothing is redrawn and the old list stays on screen.
     */
    private fun refreshCurrentTab() {
        if (activePlaylistId != null) {
            val playlists = dbHelper.getPlaylists()
            val currentPl = playlists.find { it.id == activePlaylistId }
            if (currentPl != null) {
                openPlaylistDetails(currentPl)
            }
        } else {
            if (currentLibraryTab == "FAVORITES") {
                loadLibraryFavorites()
            } else {
                loadLibraryPlaylists()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply saved theme before super.onCreate
        val prefs = getSharedPreferences("music_player_settings", MODE_PRIVATE)
        // Any value other than "LIGHT", including a missing key that falls back to "DARK", selects
        // night mode.
        val savedTheme = prefs.getString("theme_mode", "DARK")
        if (savedTheme == "LIGHT") {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES)
        }

        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_library)

        // Pads the root view by the system bar insets, because edge-to-edge drawing places content
        // behind the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.libraryMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        dbHelper = DatabaseHelper(this)
        // The songs load before the first tab is drawn, because favorites are matched against this
        // list.
        loadLocalSongs()

        initViews()
        setupListeners()

        val sharedPref = getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
        // If no accent has been saved, the primary_accent color resource is used.
        activeAccentColor = sharedPref.getInt("accent_color", ContextCompat.getColor(this, R.color.primary_accent))
        
        // currentLibraryTab is still "FAVORITES" here, so this tints the favorites tab.
        // loadLibraryFavorites then sets the same tint again.
        applyAccentColor(activeAccentColor)

        loadLibraryFavorites()
    }

    private fun initViews() {
        btnLibraryBack = findViewById(R.id.btnLibraryBack)
        txtLibraryTitle = findViewById(R.id.txtLibraryTitle)
        txtLibrarySubtitle = findViewById(R.id.txtLibrarySubtitle)
        libraryCategoryLayout = findViewById(R.id.libraryCategoryLayout)
        btnTabFavorites = findViewById(R.id.btnTabFavorites)
        txtTabFavorites = findViewById(R.id.txtTabFavorites)
        btnTabPlaylists = findViewById(R.id.btnTabPlaylists)
        txtTabPlaylists = findViewById(R.id.txtTabPlaylists)
        btnCreatePlaylist = findViewById(R.id.btnCreatePlaylist)
        rvLibrary = findViewById(R.id.rvLibrary)
    }

    private fun setupListeners() {
        btnLibraryBack.setOnClickListener {
            it.bounce()
            // From a detail view, Back returns to the playlists list instead of closing. From
            // either tab it calls finish() without setResult, so the caller gets the default
            // canceled result.
            if (activePlaylistId != null) {
                activePlaylistId = null
                loadLibraryPlaylists()
            } else {
                finish()
            }
        }

        btnTabFavorites.setOnClickListener {
            it.bounce()
            // Clearing the detail id first makes the tab switch exit any open playlist.
            activePlaylistId = null
            loadLibraryFavorites()
        }

        btnTabPlaylists.setOnClickListener {
            it.bounce()
            activePlaylistId = null
            loadLibraryPlaylists()
        }

        // This one button has two jobs. In a stored playlist's detail view it adds songs, and on
        // the playlists tab it creates a playlist. It is hidden on the favorites tab and in
        // computed-list detail views, so neither path runs there.
        btnCreatePlaylist.setOnClickListener {
            it.bounce()
            if (activePlaylistId != null) {
                // We are in a playlist details screen. Allow adding songs
                val currentPl = dbHelper.getPlaylists().find { it.id == activePlaylistId }
                if (currentPl != null) {
                    showAddSongsToPlaylistDialog(activePlaylistId!!, currentPl.name)
                }
            } else {
                // Not in playlist details, prompt to create a new playlist
                showCreatePlaylistDialog { newPlaylistName ->
                    val plId = dbHelper.createPlaylist(newPlaylistName)
                    // A return of -1L is taken to mean the name already exists, and the list is
                    // left as it was.
                    if (plId != -1L) {
                        Toast.makeText(this, "Playlist created successfully!", Toast.LENGTH_SHORT).show()
                        loadLibraryPlaylists()
                    } else {
                        Toast.makeText(this, "Playlist already exists!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Tints a tab only when no detail view is open. In a detail view only the create button takes
     * the new color.
     */
    private fun applyAccentColor(color: Int) {
        activeAccentColor = color
        btnCreatePlaylist.backgroundTintList = ColorStateList.valueOf(color)
        
        if (currentLibraryTab == "FAVORITES" && activePlaylistId == null) {
            btnTabFavorites.setCardBackgroundColor(ColorStateList.valueOf(color))
        } else if (currentLibraryTab == "PLAYLISTS" && activePlaylistId == null) {
            btnTabPlaylists.setCardBackgroundColor(ColorStateList.valueOf(color))
        }
    }

    private fun loadLocalSongs() {
        songs = loadMusicSongs()
    }

    /**
     * Lists the songs whose ids are in the favorites table, in the title order of songs and not
     * the order they were favorited. For example, favorites {7, 3} with songs A(3), B(5), C(7)
     * give A, C and "2 favorite songs". Favorite ids with no matching media row are dropped, and
     * the count leaves them out.
     */
    private fun loadLibraryFavorites() {
        currentLibraryTab = "FAVORITES"
        
        // Update UI tabs
        btnTabFavorites.setCardBackgroundColor(ColorStateList.valueOf(activeAccentColor))
        txtTabFavorites.setTextColor(ContextCompat.getColor(this, R.color.white))
        btnTabPlaylists.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.surface_dark)))
        btnTabPlaylists.strokeColor = ContextCompat.getColor(this, R.color.surface_dark_variant)
        txtTabPlaylists.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        btnCreatePlaylist.visibility = View.GONE

        txtLibraryTitle.text = "My Library"
        
        val favIds = dbHelper.getFavorites()
        val favSongs = songs.filter { favIds.contains(it.id) }
        txtLibrarySubtitle.text = "${favSongs.size} favorite songs"

        // A new layout manager and adapter are built on every draw, and nothing is updated in
        // place.
        rvLibrary.layoutManager = LinearLayoutManager(this)
        val adapter = SongAdapter(favSongs, { song ->
            returnSongToPlay(song)
        }, { song ->
            showSongOptionsDialog(song)
        })
        rvLibrary.adapter = adapter
    }

    /**
     * Builds the playlists tab: the three computed lists first, then the stored playlists in the
     * order the database returns them.
     */
    private fun loadLibraryPlaylists() {
        currentLibraryTab = "PLAYLISTS"

        // Update UI tabs
        btnTabPlaylists.setCardBackgroundColor(ColorStateList.valueOf(activeAccentColor))
        txtTabPlaylists.setTextColor(ContextCompat.getColor(this, R.color.white))
        btnTabFavorites.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.surface_dark)))
        btnTabFavorites.strokeColor = ContextCompat.getColor(this, R.color.surface_dark_variant)
        txtTabFavorites.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        
        btnCreatePlaylist.visibility = View.VISIBLE
        btnCreatePlaylist.text = "+ Create New Playlist"

        txtLibraryTitle.text = "My Library"

        // Gather smart global playlists + custom playlists
        val smartPlaylists = mutableListOf<Playlist>()
        
        // Count of recently played songs
        val recentCount = dbHelper.getRecentlyPlayed(50).size
        smartPlaylists.add(Playlist(-10, "Recently Played", recentCount))

        val mostCount = dbHelper.getMostPlayed(50).size
        smartPlaylists.add(Playlist(-11, "Most Played", mostCount))

        // Recently Added shows at most 50 songs. With 30 songs the count is 30, and with 120 it is
        // 50.
        val addedCount = Math.min(50, songs.size)
        smartPlaylists.add(Playlist(-12, "Recently Added", addedCount))

        val customPlaylists = dbHelper.getPlaylists()
        smartPlaylists.addAll(customPlaylists)

        // Only stored playlists are counted here, so the three computed entries never add to this
        // number.
        txtLibrarySubtitle.text = "${customPlaylists.size} playlists created"

        rvLibrary.layoutManager = LinearLayoutManager(this)
        // The adapter takes three callbacks, in this order: tap opens the detail view, long press
        // asks to delete, and the last one fills each row's cover image.
        val adapter = PlaylistAdapter(smartPlaylists, { playlist ->
            openPlaylistDetails(playlist)
        }, { playlist ->
            MaterialAlertDialogBuilder(this)
                .setTitle("Delete Playlist")
                .setMessage("Are you sure you want to delete '${playlist.name}'?")
                .setPositiveButton("Delete") { _, _ ->
                    dbHelper.deletePlaylist(playlist.id)
                    Toast.makeText(this, "Playlist deleted", Toast.LENGTH_SHORT).show()
                    // After a confirmed delete, the list is rebuilt from the database.
                    loadLibraryPlaylists()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }, { imageView, playlist ->
            val song = when (playlist.id) {
                -12 -> songs.maxByOrNull { it.dateAdded }
                -11 -> {
                    val mostIds = dbHelper.getMostPlayed(1)
                    if (mostIds.isNotEmpty()) songs.find { it.id == mostIds[0] } else null
                }
                -10 -> {
                    val recentIds = dbHelper.getRecentlyPlayed(1)
                    if (recentIds.isNotEmpty()) songs.find { it.id == recentIds[0] } else null
                }
                else -> {
                    // A stored playlist takes its cover from the first id in getPlaylistSongs
                    // order. Its detail view is in title order, so the cover song may not be the
                    // first row there.
                    val songIds = dbHelper.getPlaylistSongs(playlist.id)
                    if (songIds.isNotEmpty()) songs.find { it.id == songIds[0] } else null
                }
            }

            if (song != null) {
                loadArtForAdapter(imageView, song)
            } else {
                // Gradient placeholder picked by playlist id
                val gradientDrawable = when (Math.abs(playlist.id) % 4) {
                    0 -> R.drawable.gradient_art_placeholder
                    1 -> R.drawable.gradient_art_placeholder_2
                    2 -> R.drawable.gradient_art_placeholder_3
                    else -> R.drawable.gradient_art_placeholder_4
                }
                imageView.setImageResource(gradientDrawable)
            }
        })
        rvLibrary.adapter = adapter
    }

    private fun openPlaylistDetails(playlist: Playlist) {
        // This is set before anything else, so refreshCurrentTab and Back treat the screen as a
        // detail view from here on.
        activePlaylistId = playlist.id
        // Smart playlists have negative ids.
        if (playlist.id < 0) {
            // Smart playlists are read-only, hide "+ Add Songs" button
            btnCreatePlaylist.visibility = View.GONE
        } else {
            btnCreatePlaylist.visibility = View.VISIBLE
            btnCreatePlaylist.text = "+ Add Songs"
        }
        txtLibraryTitle.text = playlist.name

        // Filter songs based on smart or custom playlist IDs
        val songsToShow: List<Song> = when (playlist.id) {
            -12 -> songs.sortedByDescending { it.dateAdded }.take(50)
            -11 -> {
                val mostIds = dbHelper.getMostPlayed(50)
                mostIds.mapNotNull { id -> songs.find { it.id == id } }
            }
            -10 -> {
                val recentIds = dbHelper.getRecentlyPlayed(50)
                recentIds.mapNotNull { id -> songs.find { it.id == id } }
            }
            else -> {
                val songIds = dbHelper.getPlaylistSongs(playlist.id)
                songs.filter { songIds.contains(it.id) }
            }
        }
        
        txtLibrarySubtitle.text = "${songsToShow.size} songs"

        rvLibrary.layoutManager = LinearLayoutManager(this)
        // A long press in a stored playlist opens the menu that can remove the song from that
        // playlist. The computed lists get the general menu.
        val adapter = SongAdapter(songsToShow, { song ->
            returnSongToPlay(song)
        }, { song ->
            // If it's a smart playlist, show song options. Else show options including removal from the playlist.
            if (playlist.id < 0) {
                showSongOptionsDialog(song)
            } else {
                showPlaylistSongOptionsDialog(song, playlist)
            }
        })
        rvLibrary.adapter = adapter
    }

    /**
     * The queue type follows the tab, not the view. A song picked in any playlist detail view
     * sends "PLAYLIST" with that playlist's id, which is negative for computed lists. A song
     * picked from favorites sends "FAVORITES" with -1.
     */
    private fun returnSongToPlay(song: Song) {
        val returnIntent = Intent().apply {
            putExtra("play_song_id", song.id)
            putExtra("queue_type", if (currentLibraryTab == "FAVORITES") "FAVORITES" else "PLAYLIST")
            putExtra("playlist_id", activePlaylistId ?: -1)
        }
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * The handler matches options by position, so the order of the array and the when branches
     * must change together. Toggling favorites does not redraw, because this view does not depend
     * on favorites.
     */
    private fun showPlaylistSongOptionsDialog(song: Song, playlist: Playlist) {
        val isFav = dbHelper.isFavorite(song.id)
        val options = arrayOf(
            if (isFav) "Remove from Favorites" else "Add to Favorites",
            "Remove from Playlist",
            "Set as Ringtone",
            "Share Song",
            "Delete Song",
            "Set Custom Album Art"
        )

        MaterialAlertDialogBuilder(this)
            .setTitle(song.title)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        if (isFav) {
                            dbHelper.removeFavorite(song.id)
                            Toast.makeText(this, "Removed from Favorites", Toast.LENGTH_SHORT).show()
                        } else {
                            dbHelper.addFavorite(song.id)
                            Toast.makeText(this, "Added to Favorites", Toast.LENGTH_SHORT).show()
                        }
                    }
                    1 -> {
                        dbHelper.removeSongFromPlaylist(playlist.id, song.id)
                        Toast.makeText(this, "Removed from ${playlist.name}", Toast.LENGTH_SHORT).show()
                        // The playlist is reopened so the removed song leaves the list and the
                        // count.
                        openPlaylistDetails(playlist)
                    }
                    2 -> setAsRingtone(song)
                    3 -> shareSong(song)
                    4 -> deleteSong(song)
                    5 -> pickCustomAlbumArt(song)
                }
            }
            .show()
    }

    /**
     * Unlike the playlist menu, this one offers Add to Playlist and the audio cutter, at indices 1
     * and 6. A favorites toggle redraws, so on the favorites tab an unfavorited song disappears at
     * once.
     */
    private fun showSongOptionsDialog(song: Song) {
        val isFav = dbHelper.isFavorite(song.id)
        val options = arrayOf(
            if (isFav) "Remove from Favorites" else "Add to Favorites",
            "Add to Playlist",
            "Set as Ringtone",
            "Share Song",
            "Delete Song",
            "Set Custom Album Art",
            "Audio Cutter / Ringtone Maker"
        )

        MaterialAlertDialogBuilder(this)
            .setTitle(song.title)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        if (isFav) {
                            dbHelper.removeFavorite(song.id)
                            Toast.makeText(this, "Removed from Favorites", Toast.LENGTH_SHORT).show()
                        } else {
                            dbHelper.addFavorite(song.id)
                            Toast.makeText(this, "Added to Favorites", Toast.LENGTH_SHORT).show()
                        }
                        refreshCurrentTab()
                    }
                    1 -> showPlaylistSelectorDialog(song)
                    2 -> setAsRingtone(song)
                    3 -> shareSong(song)
                    4 -> deleteSong(song)
                    5 -> pickCustomAlbumArt(song)
                    6 -> openAudioCutter(song)
                }
            }
            .show()
    }

    private fun openAudioCutter(song: Song) {
        // The song's fields are passed as extras, and no result is expected back.
        val intent = Intent(this, AudioCutterActivity::class.java).apply {
            putExtra("song_path", song.path)
            putExtra("song_title", song.title)
            putExtra("song_artist", song.artist)
            putExtra("song_id", song.id)
            putExtra("song_album_id", song.albumId)
        }
        startActivity(intent)
    }

    /**
     * A missing file stops the share before any URI is built. The authority string must match the
     * FileProvider declared for this package. getUriForFile throws for a path outside that
     * provider's configured paths, and the catch below reports the failure.
     */
    private fun shareSong(song: Song) {
        try {
            val file = File(song.path)
            if (!file.exists()) {
                Toast.makeText(this, "File does not exist", Toast.LENGTH_SHORT).show()
                return
            }
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "audio/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the app the user picks read the content URI, which it could not open on its
                // own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Share Song"))
        } catch (e: Exception) {
            Toast.makeText(this, "Sharing failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writing the default ringtone needs the Modify System Settings permission. Without it, the
     * user is sent to that settings screen and must choose the option again after granting it.
     */
    private fun setAsRingtone(song: Song) {
        val file = File(song.path)
        if (!file.exists()) {
            Toast.makeText(this, "File does not exist", Toast.LENGTH_SHORT).show()
            return
        }

        if (!android.provider.Settings.System.canWrite(this)) {
            val intent = Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                data = android.net.Uri.parse("package:$packageName")
            }
            startActivity(intent)
            Toast.makeText(this, "Please allow Modify System Settings permission and try again", Toast.LENGTH_LONG).show()
            return
        }

        try {
            // First, we need to register the file to MediaStore
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, file.absolutePath)
                put(MediaStore.MediaColumns.TITLE, song.title)
                put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
                put(MediaStore.Audio.Media.IS_RINGTONE, true)
                put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
                put(MediaStore.Audio.Media.IS_ALARM, false)
                put(MediaStore.Audio.Media.IS_MUSIC, false)
            }

            // The song's own row is only flagged as a ringtone and stays a music row: deleting it
            // would delete the file as well. Only a path with no row gets a new one.
            val uri = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)
            val songValues = ContentValues().apply { put(MediaStore.Audio.Media.IS_RINGTONE, true) }
            // update returns the number of rows it matched by file path. For a song already
            // indexed that number is 1, and the URI becomes the collection URI with song.id
            // appended. Otherwise a new row is inserted with the values above.
            val newUri = if (contentResolver.update(uri!!, songValues, "${MediaStore.MediaColumns.DATA}=?", arrayOf(file.absolutePath)) > 0)
                ContentUris.withAppendedId(uri, song.id) else contentResolver.insert(uri, values)

            // insert returns null when no row was created, and that case leaves the ringtone as it
            // was.
            if (newUri != null) {
                android.media.RingtoneManager.setActualDefaultRingtoneUri(
                    this,
                    android.media.RingtoneManager.TYPE_RINGTONE,
                    newUri
                )
                Toast.makeText(this, "Ringtone set successfully!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Failed to set Ringtone", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Error setting ringtone: ${e.message}", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Nothing is deleted until the user confirms in this dialog.
     */
    private fun deleteSong(song: Song) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Delete Song")
            .setMessage("Are you sure you want to delete '${song.title}' from your device? This action cannot be undone.")
            .setPositiveButton("Delete") { _, _ ->
                performSongDeletion(song)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * On Android 10 and later, the delete goes through the MediaStore row, which removes the file
     * as well. A file the app does not own raises a RecoverableSecurityException, whose prompt is
     * launched through deleteLauncher with the song kept in pendingDeleteSong. On older versions
     * the file is deleted first, and its row is deleted only if that succeeds.
     */
    private fun performSongDeletion(song: Song) {
        val file = File(song.path)
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ requires MediaStore delete
                try {
                    contentResolver.delete(uri, null, null)
                    Toast.makeText(this, "Song deleted successfully", Toast.LENGTH_SHORT).show()
                    loadLocalSongs()
                    refreshCurrentTab()
                } catch (e: SecurityException) {
                    if (e is android.app.RecoverableSecurityException) {
                        pendingDeleteSong = song
                        deleteLauncher.launch(androidx.activity.result.IntentSenderRequest.Builder(e.userAction.actionIntent.intentSender).build())
                    } else {
                        Toast.makeText(this, "Delete failed: permission denied", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                // If the file is missing, the && stops before delete, and the "Unable to delete
                // file" toast is shown.
                if (file.exists() && file.delete()) {
                    contentResolver.delete(uri, null, null)
                    Toast.makeText(this, "Song deleted", Toast.LENGTH_SHORT).show()
                    loadLocalSongs()
                    refreshCurrentTab()
                } else {
                    Toast.makeText(this, "Unable to delete file", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Error deleting song: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun pickCustomAlbumArt(song: Song) {
        // The song must be stored before the launch, because the picker's callback receives only
        // the image uri.
        pendingArtSong = song
        customArtLauncher.launch("image/*")
    }

    /**
     * With no stored playlists, this offers to create one and then adds the song to it. If
     * creation returns -1L, nothing is added and no message is shown.
     */
    private fun showPlaylistSelectorDialog(song: Song) {
        val playlists = dbHelper.getPlaylists()
        if (playlists.isEmpty()) {
            MaterialAlertDialogBuilder(this)
                .setTitle("No Playlists")
                .setMessage("You don't have any playlists yet. Create one?")
                .setPositiveButton("Create") { _, _ ->
                    showCreatePlaylistDialog { name ->
                        val plId = dbHelper.createPlaylist(name)
                        if (plId != -1L) {
                            // createPlaylist returns a Long row id, and addSongToPlaylist takes an
                            // Int.
                            dbHelper.addSongToPlaylist(plId.toInt(), song.id)
                            Toast.makeText(this, "Created & Added to $name", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            val items = playlists.map { it.name }.toTypedArray()
            MaterialAlertDialogBuilder(this)
                .setTitle("Add to Playlist")
                .setItems(items) { _, which ->
                    val selectedPl = playlists[which]
                    // A false return is reported as the song already being in the playlist.
                    if (dbHelper.addSongToPlaylist(selectedPl.id, song.id)) {
                        Toast.makeText(this, "Added to ${selectedPl.name}", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Already in ${selectedPl.name}", Toast.LENGTH_SHORT).show()
                    }
                }
                .show()
        }
    }

    /**
     * onCreated is called only for a name that is non-blank after trimming. Whitespace-only input
     * is rejected with a toast.
     */
    private fun showCreatePlaylistDialog(onCreated: (String) -> Unit) {
        val inputLayout = EditText(this).apply {
            hint = "Enter playlist name"
            setSingleLine(true)
        }
        
        // Wrap in a layout with margins around the input
        val wrapper = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Margins are given in raw pixels, so their visible size changes with screen density.
            lp.setMargins(64, 32, 64, 32)
            addView(inputLayout, lp)
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("Create Playlist")
            .setView(wrapper)
            .setPositiveButton("Create") { _, _ ->
                val nameText = inputLayout.text.toString().trim()
                if (nameText.isNotEmpty()) {
                    onCreated(nameText)
                } else {
                    Toast.makeText(this, "Name cannot be empty", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Offers only the songs not already in the playlist. If there are none, a toast is shown and
     * no dialog opens.
     */
    private fun showAddSongsToPlaylistDialog(playlistId: Int, playlistName: String) {
        val existingSongIds = dbHelper.getPlaylistSongs(playlistId)
        // Filter out songs already in the playlist
        val addableSongs = songs.filter { !existingSongIds.contains(it.id) }

        if (addableSongs.isEmpty()) {
            Toast.makeText(this, "All local songs are already in this playlist.", Toast.LENGTH_SHORT).show()
            return
        }

        // The array is passed to AddSongSelectAdapter and read back by index in the Add handler,
        // so entry i always stands for addableSongs[i].
        val checkedItems = BooleanArray(addableSongs.size)
        for (i in addableSongs.indices) {
            checkedItems[i] = false
        }

        // Inflate custom dialog view with a selectable song list
        val dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_add_songs, null)
        val rvAddSongs = dialogView.findViewById<RecyclerView>(R.id.rvAddSongs)
        rvAddSongs.layoutManager = LinearLayoutManager(this)
        rvAddSongs.adapter = AddSongSelectAdapter(addableSongs, checkedItems) { imageView, song ->
            loadArtForAdapter(imageView, song)
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("Add Songs to $playlistName")
            .setView(dialogView)
            .setPositiveButton("Add") { _, _ ->
                var addedCount = 0
                for (i in checkedItems.indices) {
                    if (checkedItems[i]) {
                        val song = addableSongs[i]
                        dbHelper.addSongToPlaylist(playlistId, song.id)
                        addedCount++
                    }
                }
                // With nothing checked, the dialog closes without a message or a redraw.
                if (addedCount > 0) {
                    Toast.makeText(this, "Added $addedCount songs to $playlistName", Toast.LENGTH_SHORT).show()
                    // Refresh details
                    val currentPl = dbHelper.getPlaylists().find { it.id == playlistId }
                    if (currentPl != null) {
                        openPlaylistDetails(currentPl)
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}

/**
 * Art is chosen in this order: the user's custom image, then MediaStore album art, then a
 * placeholder. A saved path whose file no longer exists falls through to the next source. Library,
 * the home screen and Vibe Matcher all show song art through it.
 */
fun Context.loadArtForAdapter(imageView: ImageView, song: Song) {
    // This reads the same preference file and key pattern that customArtLauncher writes.
    val prefs = getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
    val customArtPath = prefs.getString("custom_art_song_${song.id}", null)
    if (customArtPath != null) {
        val artFile = File(customArtPath)
        if (artFile.exists()) {
            imageView.setImageURI(android.net.Uri.fromFile(artFile))
            return
        }
    }

    // The album art URI is built from albumId. A song whose album has no art has no readable file
    // here.
    val artUri = ContentUris.withAppendedId(
        android.net.Uri.parse("content://media/external/audio/albumart"),
        song.albumId
    )
    
    // Use song id to rotate between the 4 placeholders
    val undefinedPlaceholder = when (song.id % 4) {
        0L -> R.drawable.gradient_art_placeholder
        1L -> R.drawable.gradient_art_placeholder_2
        2L -> R.drawable.gradient_art_placeholder_3
        else -> R.drawable.gradient_art_placeholder_4
    }

    try {
        // The descriptor only checks that the art can be opened, and it is closed after
        // setImageURI. When no art exists, openFileDescriptor throws FileNotFoundException, and
        // the catch shows the placeholder.
        val pfd = contentResolver.openFileDescriptor(artUri, "r")
        if (pfd != null) {
            imageView.setImageURI(artUri)
            pfd.close()
        } else {
            imageView.setImageResource(undefinedPlaceholder)
        }
    } catch (e: Exception) {
        imageView.setImageResource(undefinedPlaceholder)
    }
}

/** The music rows of the media store, sorted by title: the songs that Library and the home screen list. */
fun Context.loadMusicSongs(): List<Song> {
    val songList = mutableListOf<Song>()
    val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

    val projection = arrayOf(
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.DATE_ADDED
    )

    // Rows with IS_MUSIC = 0 are left out, including ringtone rows that setAsRingtone inserts with
    // IS_MUSIC false.
    val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
    val sortOrder = "${MediaStore.Audio.Media.TITLE} ASC"

    // If the query fails, the songs read before the failure are returned, which may be an empty
    // list.
    try {
        contentResolver.query(collection, projection, selection, null, sortOrder)?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            val durationCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val albumIdCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val dateAddedCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                // Null titles and artists get placeholder text, so every Song has a non-null title
                // and artist.
                val title = cursor.getString(titleCol) ?: "Unknown Title"
                val artist = cursor.getString(artistCol) ?: "Unknown Artist"
                val path = cursor.getString(dataCol)
                val duration = cursor.getInt(durationCol)
                val albumId = cursor.getLong(albumIdCol)
                // In MediaStore, DATE_ADDED is in seconds since the epoch. Here it is used only to
                // order songs for Recently Added.
                val dateAdded = cursor.getLong(dateAddedCol)

                songList.add(Song(id, title, artist, path, duration, albumId, dateAdded))
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return songList
}
