/*
 * Lets the user pick one of six colour vibes and lists the local songs whose artwork hue falls in
 * that vibe's range. onCreate applies the saved theme, sets up the views and click handlers, binds
 * MusicService, and then starts a background scan. The scan reads MediaStore songs and gives each
 * one a hue: a cached value, or one taken from custom or album art through Palette, or one derived
 * from the song id. selectVibe filters allSongs by songHues into matchedSongs and rebuilds the
 * list. Playing a match hands matchedSongs to the bound service, returns the song id as the
 * activity result and finishes.
 */
package com.pelnotra

import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.io.File

class VibeMatcherActivity : AppCompatActivity() {

    private lateinit var btnVibeBack: ImageView
    private lateinit var vibePaletteScroll: View
    private lateinit var vibeControlHeader: LinearLayout
    private lateinit var txtVibeSongCount: TextView
    private lateinit var btnPlayVibePlaylist: MaterialButton
    private lateinit var rvVibeSongs: RecyclerView
    private lateinit var vibeEmptyState: LinearLayout
    private lateinit var vibeLoadingLayout: RelativeLayout

    private lateinit var vibeRed: LinearLayout
    private lateinit var vibeOrange: LinearLayout
    private lateinit var vibeYellow: LinearLayout
    private lateinit var vibeGreen: LinearLayout
    private lateinit var vibeBlue: LinearLayout
    private lateinit var vibePurple: LinearLayout

    /**
     * Written on the scan thread by loadLocalSongsDirectly and read on the UI thread by selectVibe
     * and the scan's completion block.
     */
    private var allSongs: List<Song> = emptyList()
    /**
     * Maps song id to a hue in degrees. It stays empty until the scan finishes, so selectVibe
     * matches nothing before then.
     */
    private var songHues: Map<Long, Float> = emptyMap()
    /**
     * playVibeSong and the list's click handler use indices into this list, so it must be the same
     * list the current adapter shows.
     */
    private var matchedSongs: List<Song> = emptyList()
    private var selectedVibe: String? = null

    private var musicService: MusicService? = null
    private var isBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast only works while MusicService runs in this process and returns its
            // LocalBinder.
            val binder = service as MusicService.LocalBinder
            musicService = binder.getService()
            isBound = true
        }
        // Only the service reference is cleared. isBound stays true because the binding is still
        // registered, so onDestroy still unbinds it.
        override fun onServiceDisconnected(name: ComponentName) {
            musicService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPref = getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
        val theme = sharedPref.getString("theme_mode", "DARK")
        // Any stored value other than "LIGHT" gives night mode, and so does a missing one, because
        // it defaults to "DARK". This runs before super.onCreate so the activity inflates with
        // that mode.
        if (theme == "LIGHT") {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vibe_matcher)

        // initViews must run first, because the next three calls touch lateinit views that would
        // throw if they were not yet assigned.
        initViews()
        setupListeners()
        applyAccentColors()
        bindPlaybackService()

        scanAndClassifySongs()
    }

    private fun initViews() {
        btnVibeBack = findViewById(R.id.btnVibeBack)
        vibePaletteScroll = findViewById(R.id.vibePaletteScroll)
        vibeControlHeader = findViewById(R.id.vibeControlHeader)
        txtVibeSongCount = findViewById(R.id.txtVibeSongCount)
        btnPlayVibePlaylist = findViewById(R.id.btnPlayVibePlaylist)
        rvVibeSongs = findViewById(R.id.rvVibeSongs)
        vibeEmptyState = findViewById(R.id.vibeEmptyState)
        vibeLoadingLayout = findViewById(R.id.vibeLoadingLayout)

        vibeRed = findViewById(R.id.vibeRed)
        vibeOrange = findViewById(R.id.vibeOrange)
        vibeYellow = findViewById(R.id.vibeYellow)
        vibeGreen = findViewById(R.id.vibeGreen)
        vibeBlue = findViewById(R.id.vibeBlue)
        vibePurple = findViewById(R.id.vibePurple)

        rvVibeSongs.layoutManager = LinearLayoutManager(this)
    }

    private fun setupListeners() {
        btnVibeBack.setOnClickListener {
            bounce(btnVibeBack)
            onBackPressedDispatcher.onBackPressed()
        }

        // Each key must match the branches in selectVibe and the keys in updateVibeHighlightState.
        // A key that matches no branch gives an empty list and no highlighted swatch.
        vibeRed.setOnClickListener { bounce(vibeRed); selectVibe("RED") }
        vibeOrange.setOnClickListener { bounce(vibeOrange); selectVibe("ORANGE") }
        vibeYellow.setOnClickListener { bounce(vibeYellow); selectVibe("YELLOW") }
        vibeGreen.setOnClickListener { bounce(vibeGreen); selectVibe("GREEN") }
        vibeBlue.setOnClickListener { bounce(vibeBlue); selectVibe("BLUE") }
        vibePurple.setOnClickListener { bounce(vibePurple); selectVibe("PURPLE") }

        btnPlayVibePlaylist.setOnClickListener {
            bounce(btnPlayVibePlaylist)
            // Playback always starts from the first matched song. With no matches the tap only
            // animates.
            if (matchedSongs.isNotEmpty()) {
                playVibeSong(0)
            }
        }
    }

    private fun applyAccentColors() {
        val sharedPref = getSharedPreferences("music_player_settings", MODE_PRIVATE)
        val defaultAccent = ContextCompat.getColor(this, R.color.primary_accent)
        // Falls back to the primary_accent resource when no accent colour has been saved.
        val activeColor = sharedPref.getInt("accent_color", defaultAccent)
        btnPlayVibePlaylist.backgroundTintList = ColorStateList.valueOf(activeColor)
    }

    private fun bindPlaybackService() {
        val serviceIntent = Intent(this, MusicService::class.java)
        // Holds the result of bindService. If binding fails, isBound is false and onDestroy skips
        // unbindService.
        isBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE)
    }

    /**
     * Runs on a plain thread because every song may need an artwork decode. Until songHues is
     * assigned, a lookup misses and the song matches no vibe.
     */
    private fun scanAndClassifySongs() {
        vibeLoadingLayout.visibility = View.VISIBLE
        
        Thread {
            // Runs first so that allSongs is filled before the hue loop below iterates it.
            loadLocalSongsDirectly()
            
            val tempHues = mutableMapOf<Long, Float>()
            for (song in allSongs) {
                // Each call either returns a cached hue or decodes artwork, so the first scan of a
                // large library is the slow one.
                val hue = extractHueFromSong(song)
                tempHues[song.id] = hue
            }
            runOnUiThread {
                // Assigned on the UI thread, where selectVibe reads it, once the map is complete,
                // so readers never see a map that is partly filled.
                songHues = tempHues
                vibeLoadingLayout.visibility = View.GONE
                // The loading overlay is hidden even when the query failed or found nothing, and a
                // toast explains the empty result.
                if (allSongs.isEmpty()) {
                    Toast.makeText(this, "No local songs found to extract vibes.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun loadLocalSongsDirectly() {
        val list = mutableListOf<Song>()
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATE_ADDED
        )
        // Excludes rows that MediaStore flags as non-music, such as ringtones or notifications.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"

        // A row with a null DATA value is skipped. If a read throws, the catch still keeps the
        // songs read before it, because list is assigned after the try.
        try {
            // A null cursor skips the block, so allSongs ends up empty without an error.
            val cursor = contentResolver.query(uri, projection, selection, null, null)
            cursor?.use {
                val idCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val titleCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val artistCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val dataCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                val durationCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val albumIdCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                val dateAddedCol = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)

                while (it.moveToNext()) {
                    val id = it.getLong(idCol)
                    // Missing titles and artists get placeholder text instead of dropping the
                    // song.
                    val title = it.getString(titleCol) ?: "Unknown Title"
                    val artist = it.getString(artistCol) ?: "Unknown Artist"
                    val path = it.getString(dataCol) ?: continue
                    val duration = it.getInt(durationCol)
                    val albumId = it.getLong(albumIdCol)
                    val dateAdded = it.getLong(dateAddedCol)

                    list.add(Song(id, title, artist, path, duration, albumId, dateAdded))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        allSongs = list
    }

    private fun extractHueFromSong(song: Song): Float {
        // Hues are cached per song id in their own preferences file. Any stored value, including a
        // fallback hue, is returned without decoding, so changed artwork keeps its old hue.
        val sharedPref = getSharedPreferences("vibe_matcher_cache", MODE_PRIVATE)
        val cacheKey = "hue_${song.id}"
        if (sharedPref.contains(cacheKey)) {
            return sharedPref.getFloat(cacheKey, 0f)
        }

        val settingsPref = getSharedPreferences("music_player_settings", MODE_PRIVATE)
        // A custom artwork path saved in the settings takes precedence over the MediaStore album
        // art.
        val customPath = settingsPref.getString("custom_art_song_${song.id}", null)
        var bitmap: Bitmap? = null
        // A negative value means no hue came from artwork, and it triggers the id-based fallback
        // below.
        var hue = -1f

        try {
            if (customPath != null) {
                val file = File(customPath)
                if (file.exists()) {
                    // A sample size of 8 decodes at one eighth of the width and height, so a
                    // 1200×1200 image becomes 150×150. That is enough for Palette and uses far
                    // less memory.
                    val options = BitmapFactory.Options().apply { inSampleSize = 8 }
                    bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
                }
            }

            if (bitmap == null) {
                // Builds the album art content URI from the song's album id. When the album has no
                // art, opening it throws and the catch below handles it.
                val albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), song.albumId)
                val inputStream = contentResolver.openInputStream(albumArtUri)
                if (inputStream != null) {
                    bitmap = inputStream.use { stream ->
                        val options = BitmapFactory.Options().apply { inSampleSize = 8 }
                        BitmapFactory.decodeStream(stream, null, options)
                    }
                }
            }

            if (bitmap != null) {
                val palette = Palette.from(bitmap).generate()
                val defaultColor = 0xFF888888.toInt()
                // Vibrant falls back to dominant, and dominant falls back to defaultColor. An
                // achromatic colour converts to hue 0, so such art lands in RED.
                val dominantColor = palette.getDominantColor(defaultColor)
                val vibrantColor = palette.getVibrantColor(dominantColor)
                val hslArray = FloatArray(3)
                ColorUtils.colorToHSL(vibrantColor, hslArray)
                // colorToHSL writes the hue in degrees to index 0, with saturation and lightness
                // after it.
                hue = hslArray[0]
            }
        } catch (e: Exception) {
            // Unreadable artwork: fall through to the id-based hue below
        }

        if (hue < 0f) {
            // Spreads artless songs over the vibes by id. For example, id 17 gives 17 % 6 = 5 and
            // so 280, which is PURPLE. Each fallback hue falls inside exactly one vibe range.
            val fallbackType = (song.id % 6).toInt()
            hue = when (fallbackType) {
                0 -> 0f
                1 -> 30f
                2 -> 60f
                3 -> 120f
                4 -> 210f
                else -> 280f
            }
        }

        // Stores the hue asynchronously, and fallback hues are stored too, so later scans skip
        // this work.
        sharedPref.edit().putFloat(cacheKey, hue).apply()
        return hue
    }

    private fun selectVibe(vibe: String) {
        selectedVibe = vibe
        
        val filtered = allSongs.filter { song ->
            val hue = songHues[song.id] ?: return@filter false
            // The ranges are closed, so a boundary hue belongs to two vibes. For example, 45
            // matches both ORANGE and YELLOW.
            when (vibe) {
                "RED" -> (hue in 345f..360f || hue in 0f..15f)
                "ORANGE" -> (hue in 15f..45f)
                "YELLOW" -> (hue in 45f..70f)
                "GREEN" -> (hue in 70f..165f)
                "BLUE" -> (hue in 165f..255f)
                "PURPLE" -> (hue in 255f..345f)
                else -> false
            }
        }
        
        matchedSongs = filtered
        updateVibeHighlightState(vibe)
        
        val titleText = when (vibe) {
            "RED" -> "Energetic Beats (${matchedSongs.size})"
            "ORANGE" -> "Warm & Joyful (${matchedSongs.size})"
            "YELLOW" -> "Sunny & Bright (${matchedSongs.size})"
            "GREEN" -> "Peaceful & Fresh (${matchedSongs.size})"
            "BLUE" -> "Calm & Mellow (${matchedSongs.size})"
            "PURPLE" -> "Dreamy & Mystical (${matchedSongs.size})"
            else -> "Matched Songs (${matchedSongs.size})"
        }
        txtVibeSongCount.text = titleText
        
        if (matchedSongs.isEmpty()) {
            rvVibeSongs.visibility = View.GONE
            vibeControlHeader.visibility = View.GONE
            vibeEmptyState.visibility = View.VISIBLE
            // Expects the empty-state subtext to be the layout's second child. The type check
            // skips the update when it is not a TextView.
            val emptySubtext = vibeEmptyState.getChildAt(1)
            if (emptySubtext is TextView) {
                emptySubtext.text = "No songs matched this vibe palette right now!"
            }
        } else {
            vibeEmptyState.visibility = View.GONE
            vibeControlHeader.visibility = View.VISIBLE
            rvVibeSongs.visibility = View.VISIBLE
            
            // A new adapter is built for each selection, so the click handler's index lookup stays
            // aligned with the list it shows.
            rvVibeSongs.adapter = SongAdapter(
                matchedSongs,
                { song ->
                    val index = matchedSongs.indexOf(song)
                    if (index != -1) {
                        playVibeSong(index)
                    }
                },
                { song -> Toast.makeText(this, song.title, Toast.LENGTH_SHORT).show() }
            )
        }
    }

    private fun updateVibeHighlightState(selectedVibe: String) {
        val vibes = mapOf(
            "RED" to vibeRed,
            "ORANGE" to vibeOrange,
            "YELLOW" to vibeYellow,
            "GREEN" to vibeGreen,
            "BLUE" to vibeBlue,
            "PURPLE" to vibePurple
        )

        for ((key, layout) in vibes) {
            // Each swatch layout must hold its card as the first child. A layout without one is
            // skipped and keeps its previous look.
            val card = layout.getChildAt(0) as? MaterialCardView
            if (card != null) {
                if (key == selectedVibe) {
                    // Converts 3 dp to pixels and truncates. At density 2.75 that gives 8 px, and
                    // the unselected 2 dp gives 5 px.
                    card.strokeWidth = (3 * resources.displayMetrics.density).toInt()
                    layout.scaleX = 1.05f
                    layout.scaleY = 1.05f
                } else {
                    card.strokeWidth = (2 * resources.displayMetrics.density).toInt()
                    layout.scaleX = 1.0f
                    layout.scaleY = 1.0f
                }
            }
        }
    }

    private fun playVibeSong(index: Int) {
        // Guards against stale indices when the list changed after the adapter was built.
        if (index !in matchedSongs.indices) return
        // If the service has not connected yet, playback is skipped, but the result is still
        // returned below.
        musicService?.playSong(index, matchedSongs)
        
        // Gives the caller the chosen song id and the queue type so it can carry on from there.
        val resultIntent = Intent().apply {
            putExtra("play_song_id", matchedSongs[index].id)
            putExtra("queue_type", "VIBE")
        }
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only unbinds while bound, because unbindService throws for a connection that is not
        // registered. A binding stays registered until then, connected or not.
        if (isBound) {
            unbindService(serviceConnection)
            isBound = false
        }
    }

    private fun bounce(view: View) {
        // Cancels any running bounce, so repeated taps restart the animation instead of stacking.
        view.clearAnimation()
        // Scales from 92% to full size around the view's centre. The overshoot interpolator
        // briefly pushes it past full size during the 200 ms animation.
        val bounce = ScaleAnimation(
            0.92f, 1.0f, 0.92f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 200
            interpolator = OvershootInterpolator()
        }
        view.startAnimation(bounce)
    }
}
