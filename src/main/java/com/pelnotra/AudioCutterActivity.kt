/*
 * Lets the user choose a start and end point in a local audio file, hear that span on a loop, and
 * save it as the device's default ringtone. onCreate takes the song's path and metadata from the
 * launching Intent. It then binds views, applies theme colours, loads artwork, prepares a
 * MediaPlayer and attaches listeners, in that order, since each later step uses the bound views.
 * The fields startMs, endMs and totalDurationMs are shared by the sliders, the step buttons, the
 * waveform view, the preview loop and the save path. Saving first checks the write-settings
 * permission, then copies a byte range on a background thread, and back on the main thread
 * registers the result in MediaStore, sets it as the ringtone and deletes the temporary file.
 */
package com.pelnotra

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class AudioCutterActivity : AppCompatActivity() {

    /**
     * Filesystem path from the "song_path" extra. It must name an existing file or onCreate
     * finishes at once; it serves as the player's data source, the trim input and the source of
     * the output extension.
     */
    private var songPath = ""
    private var songTitle = ""
    private var songArtist = ""
    /**
     * Stays -1 when the extra is absent; it keys the custom-art preference and picks the
     * placeholder artwork.
     */
    private var songId = -1L
    /**
     * Appended to the MediaStore album-art URI in setupSongMetadata.
     */
    private var songAlbumId = -1L

    /**
     * Null after onDestroy; togglePreview returns early when it is null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The listeners test this flag rather than player.isPlaying to decide whether to reposition
     * playback or restart the loop.
     */
    private var isPlayingPreview = false
    /**
     * The selection is in milliseconds. The slider and button handlers clamp it so start stays at
     * least 1000 ms before end where the track length allows.
     */
    private var startMs: Int = 0
    private var endMs: Int = 0
    private var totalDurationMs: Int = 0

    // Theme Colors
    private var activeAccentColor: Int = 0

    // Views
    private lateinit var btnCutterBack: ImageView
    private lateinit var imgCutterArt: ImageView
    private lateinit var txtCutterTitle: TextView
    private lateinit var txtCutterArtist: TextView
    private lateinit var waveformTrimView: WaveformTrimView
    private lateinit var txtCutterDurationSelected: TextView
    private lateinit var btnCutterPlayPreview: MaterialCardView
    private lateinit var imgCutterPlayIcon: ImageView
    private lateinit var seekCutterStart: SeekBar
    private lateinit var seekCutterEnd: SeekBar
    private lateinit var txtCutterStartLabel: TextView
    private lateinit var txtCutterEndLabel: TextView
    private lateinit var btnCutterStartMinus: MaterialButton
    private lateinit var btnCutterStartPlus: MaterialButton
    private lateinit var btnCutterEndMinus: MaterialButton
    private lateinit var btnCutterEndPlus: MaterialButton
    private lateinit var btnCutterSave: MaterialButton

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper every 50 ms while the player is playing and reschedules itself only
     * in that case, so pausing ends the chain. The play marker is a fraction of the track:
     * position 15000 of 60000 gives 0.25. Because the check is periodic, playback can pass endMs
     * by up to about one tick before it seeks back.
     */
    private val previewRunnable = object : Runnable {
        override fun run() {
            val player = mediaPlayer
            if (player != null && player.isPlaying) {
                val currentPos = player.currentPosition
                waveformTrimView.setPlayProgress(currentPos.toFloat() / totalDurationMs.toFloat())

                if (currentPos >= endMs) {
                    // Loop back to start of selection
                    player.seekTo(startMs)
                }
                // Schedules the next tick; the chain stops once the player is no longer playing.
                handler.postDelayed(this, 50)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The night mode is set before super.onCreate so this activity is created with it. Any
        // stored value other than "LIGHT", including a missing one, selects dark.
        val sharedPref = getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
        val themeMode = sharedPref.getString("theme_mode", "DARK")
        if (themeMode == "LIGHT") {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_cutter)

        songPath = intent.getStringExtra("song_path") ?: ""
        songTitle = intent.getStringExtra("song_title") ?: "Unknown Song"
        songArtist = intent.getStringExtra("song_artist") ?: "Unknown Artist"
        songId = intent.getLongExtra("song_id", -1L)
        songAlbumId = intent.getLongExtra("song_album_id", -1L)

        // Returning here leaves the lateinit views unbound. onDestroy touches only the handler and
        // the nullable player, so it does not need them.
        if (songPath.isEmpty() || !File(songPath).exists()) {
            Toast.makeText(this, "Invalid audio file path", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        initViews()
        loadThemeColors()
        setupSongMetadata()
        setupAudioPlayer()
        setupListeners()
    }

    private fun initViews() {
        btnCutterBack = findViewById(R.id.btnCutterBack)
        imgCutterArt = findViewById(R.id.imgCutterArt)
        txtCutterTitle = findViewById(R.id.txtCutterTitle)
        txtCutterArtist = findViewById(R.id.txtCutterArtist)
        waveformTrimView = findViewById(R.id.waveformTrimView)
        txtCutterDurationSelected = findViewById(R.id.txtCutterDurationSelected)
        btnCutterPlayPreview = findViewById(R.id.btnCutterPlayPreview)
        imgCutterPlayIcon = findViewById(R.id.imgCutterPlayIcon)
        seekCutterStart = findViewById(R.id.seekCutterStart)
        seekCutterEnd = findViewById(R.id.seekCutterEnd)
        txtCutterStartLabel = findViewById(R.id.txtCutterStartLabel)
        txtCutterEndLabel = findViewById(R.id.txtCutterEndLabel)
        btnCutterStartMinus = findViewById(R.id.btnCutterStartMinus)
        btnCutterStartPlus = findViewById(R.id.btnCutterStartPlus)
        btnCutterEndMinus = findViewById(R.id.btnCutterEndMinus)
        btnCutterEndPlus = findViewById(R.id.btnCutterEndPlus)
        btnCutterSave = findViewById(R.id.btnCutterSave)
    }

    /**
     * The accent colour comes from preferences, falling back to the primary_accent resource, and
     * tints the waveform, the preview button, the save button and both sliders.
     */
    private fun loadThemeColors() {
        val sharedPref = getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
        val defaultPrimary = ContextCompat.getColor(this, R.color.primary_accent)
        activeAccentColor = sharedPref.getInt("accent_color", defaultPrimary)

        // Apply themes to UI widgets
        waveformTrimView.setActiveColor(activeAccentColor)
        btnCutterPlayPreview.setCardBackgroundColor(ColorStateList.valueOf(activeAccentColor))
        btnCutterSave.setBackgroundColor(activeAccentColor)

        val tintList = ColorStateList.valueOf(activeAccentColor)
        seekCutterStart.progressTintList = tintList
        seekCutterStart.thumbTintList = tintList
        seekCutterEnd.progressTintList = tintList
        seekCutterEnd.thumbTintList = tintList
    }

    private fun setupSongMetadata() {
        txtCutterTitle.text = songTitle
        txtCutterArtist.text = songArtist

        // 1. Check for custom assigned album art file
        val sharedPref = getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
        // The custom art is stored per song id. If the file it points to is gone, the code falls
        // through to MediaStore art.
        val customArtPath = sharedPref.getString("custom_art_song_$songId", null)
        if (customArtPath != null) {
            val customFile = File(customArtPath)
            if (customFile.exists()) {
                imgCutterArt.setImageURI(Uri.fromFile(customFile))
                return
            }
        }

        // 2. Load MediaStore Album Art
        val albumArtUri = ContentUris.withAppendedId(
            Uri.parse("content://media/external/audio/albumart"),
            songAlbumId
        )
        // Picks one of four placeholders by songId modulo 4; for example, id 10 gives 2 and
        // placeholder_3. Kotlin's % keeps the sign, so the default id -1 gives -1, matches none of
        // the first three cases, and uses placeholder_4.
        val fallbackRes = if (songId % 4 == 0L) R.drawable.gradient_art_placeholder else if (songId % 4 == 1L) R.drawable.gradient_art_placeholder_2 else if (songId % 4 == 2L) R.drawable.gradient_art_placeholder_3 else R.drawable.gradient_art_placeholder_4
        
        try {
            // Opening a descriptor tests whether album art exists. A missing entry usually throws,
            // which the catch turns into the placeholder; the descriptor is closed after the image
            // URI is set.
            val pfd = contentResolver.openFileDescriptor(albumArtUri, "r")
            if (pfd != null) {
                imgCutterArt.setImageURI(albumArtUri)
                pfd.close()
            } else {
                imgCutterArt.setImageResource(fallbackRes)
            }
        } catch (e: Exception) {
            imgCutterArt.setImageResource(fallbackRes)
        }
    }

    private fun setupAudioPlayer() {
        try {
            // Held before loading, so onDestroy releases it even when the file can't be read.
            mediaPlayer = MediaPlayer()
            // prepare() is synchronous and runs on the main thread, so the duration is known right
            // after it.
            mediaPlayer?.apply {
                setDataSource(songPath)
                prepare()
                // A selection that reaches the track's end loops from here, since the player stops
                // before the 50 ms tick can see endMs.
                setOnCompletionListener {
                    // The flag is checked so a completion after the user paused does not restart
                    // playback. The runnable is re-posted because its chain stopped when the
                    // player stopped.
                    if (isPlayingPreview) {
                        seekTo(startMs)
                        start()
                        handler.removeCallbacks(previewRunnable)
                        handler.post(previewRunnable)
                    }
                }
            }
            totalDurationMs = mediaPlayer?.duration ?: 0
            
            // Default starting selection: first 30 seconds (or from the start)
            startMs = 0
            // For example, a 95000 ms track starts with 0–30000 selected, and a 12000 ms track
            // with 0–12000.
            endMs = if (totalDurationMs > 30000) 30000 else totalDurationMs

            // Both sliders use milliseconds as their units, so progress values map directly to
            // startMs and endMs.
            seekCutterStart.max = totalDurationMs
            seekCutterStart.progress = startMs
            seekCutterEnd.max = totalDurationMs
            seekCutterEnd.progress = endMs

            updateSlidersUI()
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to load audio player: ${e.message}", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
            finish()
        }
    }

    private fun setupListeners() {
        btnCutterBack.setOnClickListener {
            bounce(btnCutterBack)
            finish()
        }

        seekCutterStart.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags are handled, so setting progress while clamping below does not
                // re-enter this logic as a user change.
                if (fromUser) {
                    startMs = progress
                    // Enforce minimum clip duration (e.g. 1 second)
                    if (startMs >= endMs - 1000) {
                        // For example, with endMs 30000, dragging start to 29500 snaps it back to
                        // 29000. It is floored at 0 for very short selections.
                        startMs = Math.max(endMs - 1000, 0)
                        seekCutterStart.progress = startMs
                    }
                    updateSlidersUI()
                    if (isPlayingPreview) {
                        // Moving the start while previewing jumps playback to the new start so the
                        // loop stays inside the selection.
                        mediaPlayer?.seekTo(startMs)
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        seekCutterEnd.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    endMs = progress
                    // Enforce minimum clip duration (e.g. 1 second)
                    if (endMs <= startMs + 1000) {
                        // For example, with startMs 10000, dragging end to 10400 snaps it to
                        // 11000, capped at the track length.
                        endMs = Math.min(startMs + 1000, totalDurationMs)
                        seekCutterEnd.progress = endMs
                    }
                    updateSlidersUI()
                    if (isPlayingPreview) {
                        // Changing the end also restarts the preview from the selection start.
                        mediaPlayer?.seekTo(startMs)
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Fine-tuning control buttons
        btnCutterStartMinus.setOnClickListener {
            bounce(btnCutterStartMinus)
            // The step buttons move an edge by one second. Start is floored at 0 here.
            startMs = Math.max(startMs - 1000, 0)
            seekCutterStart.progress = startMs
            updateSlidersUI()
            if (isPlayingPreview) mediaPlayer?.seekTo(startMs)
        }

        btnCutterStartPlus.setOnClickListener {
            bounce(btnCutterStartPlus)
            // Start may not come within 1000 ms of the end: with start 28500 and end 30000 this
            // gives min(29500, 29000) = 29000.
            startMs = Math.min(startMs + 1000, endMs - 1000)
            seekCutterStart.progress = startMs
            updateSlidersUI()
            if (isPlayingPreview) mediaPlayer?.seekTo(startMs)
        }

        btnCutterEndMinus.setOnClickListener {
            bounce(btnCutterEndMinus)
            // End is kept at least 1000 ms after start; the plus button below caps it at the track
            // length.
            endMs = Math.max(endMs - 1000, startMs + 1000)
            seekCutterEnd.progress = endMs
            updateSlidersUI()
            if (isPlayingPreview) mediaPlayer?.seekTo(startMs)
        }

        btnCutterEndPlus.setOnClickListener {
            bounce(btnCutterEndPlus)
            endMs = Math.min(endMs + 1000, totalDurationMs)
            seekCutterEnd.progress = endMs
            updateSlidersUI()
            if (isPlayingPreview) mediaPlayer?.seekTo(startMs)
        }

        btnCutterPlayPreview.setOnClickListener {
            bounce(btnCutterPlayPreview)
            togglePreview()
        }

        btnCutterSave.setOnClickListener {
            bounce(btnCutterSave)
            checkWriteSettingsAndTrim()
        }
    }

    /**
     * Pushes the selection to the waveform as fractions of the track and refreshes the labels.
     * Integer division truncates, so 29999 ms shows as "0:29", and a 1500–30000 selection reports
     * 28s.
     */
    private fun updateSlidersUI() {
        waveformTrimView.setStartProgress(startMs.toFloat() / totalDurationMs.toFloat())
        waveformTrimView.setEndProgress(endMs.toFloat() / totalDurationMs.toFloat())

        txtCutterStartLabel.text = formatTime(startMs / 1000)
        txtCutterEndLabel.text = formatTime(endMs / 1000)
        
        val durSec = (endMs - startMs) / 1000
        txtCutterDurationSelected.text = "Selection: ${formatTime(startMs / 1000)} - ${formatTime(endMs / 1000)} (${durSec}s)"
    }

    /**
     * Starting always seeks to startMs rather than resuming from the paused position, and it posts
     * the polling runnable. Stopping removes the runnable.
     */
    private fun togglePreview() {
        val player = mediaPlayer ?: return
        if (isPlayingPreview) {
            isPlayingPreview = false
            player.pause()
            imgCutterPlayIcon.setImageResource(R.drawable.ic_play)
            handler.removeCallbacks(previewRunnable)
            waveformTrimView.setPlayProgress(-1f)
        } else {
            isPlayingPreview = true
            player.seekTo(startMs)
            player.start()
            imgCutterPlayIcon.setImageResource(R.drawable.ic_pause)
            handler.post(previewRunnable)
        }
    }

    private fun checkWriteSettingsAndTrim() {
        // Changing the default ringtone needs the Modify System Settings grant. Without it the
        // user is sent to that settings screen and must tap save again afterwards.
        if (!Settings.System.canWrite(this)) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
            Toast.makeText(this, "Please allow Modify System Settings permission and try again", Toast.LENGTH_LONG).show()
            return
        }
        performTrimmingAndSave()
    }

    private fun performTrimmingAndSave() {
        Toast.makeText(this, "Trimming audio file...", Toast.LENGTH_SHORT).show()
        
        if (isPlayingPreview) {
            // Preview is stopped before trimming begins.
            togglePreview() // Stop preview playback
        }

        val inputFile = File(songPath)
        // Takes the text after the last dot, or "mp3" when there is none; "/music/song.m4a" yields
        // "m4a". The same string later forms the MIME type "audio/m4a".
        val extension = songPath.substringAfterLast('.', "mp3")
        // The timestamp keeps repeated saves from sharing a cache file name.
        val tempOutputFile = File(cacheDir, "temp_trim_${System.currentTimeMillis()}.$extension")

        Thread {
            try {
                trimAudioFile(
                    inputFile,
                    tempOutputFile,
                    startMs.toLong(),
                    endMs.toLong(),
                    totalDurationMs.toLong()
                )
                
                // MediaStore insertion, the Toasts and finish() run back on the UI thread.
                runOnUiThread {
                    registerAndSetRingtone(tempOutputFile, extension)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "Trimming failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Trims by copying the byte range of the file proportional to the selected time span,
     * without re-encoding.
     */
    private fun trimAudioFile(
        inputFile: File,
        outputFile: File,
        startMs: Long,
        endMs: Long,
        totalDurationMs: Long
    ) {
        // The cut is proportional to time. A 6,000,000-byte file of 120000 ms trimmed to
        // 30000–60000 copies bytes 1,500,000 up to 3,000,000. The offsets are clamped to the file
        // bounds.
        val fileSize = inputFile.length()
        
        // Calculate byte offsets based on time percentages
        var startByte = ((startMs.toDouble() / totalDurationMs.toDouble()) * fileSize).toLong()
        var endByte = ((endMs.toDouble() / totalDurationMs.toDouble()) * fileSize).toLong()

        startByte = Math.max(0, startByte)
        endByte = Math.min(fileSize, endByte)

        FileInputStream(inputFile).use { inputStream ->
            inputStream.skip(startByte)

            FileOutputStream(outputFile).use { outputStream ->
                val buffer = ByteArray(8192)
                var bytesToRead = endByte - startByte
                var bytesRead: Int

                // Copies in chunks of at most 8192 bytes until the range is used up, and stops
                // early if the stream ends first.
                while (bytesToRead > 0) {
                    val chunk = Math.min(buffer.size.toLong(), bytesToRead).toInt()
                    bytesRead = inputStream.read(buffer, 0, chunk)
                    if (bytesRead == -1) break
                    
                    outputStream.write(buffer, 0, bytesRead)
                    bytesToRead -= bytesRead
                }
            }
        }
    }

    /**
     * Registers the trimmed file as a ringtone-only audio item, then makes it the default
     * ringtone.
     */
    private fun registerAndSetRingtone(tempFile: File, extension: String) {
        try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.TITLE, "Trimmed - $songTitle")
                put(MediaStore.MediaColumns.MIME_TYPE, "audio/$extension")
                put(MediaStore.Audio.Media.IS_RINGTONE, true)
                put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
                put(MediaStore.Audio.Media.IS_ALARM, false)
                put(MediaStore.Audio.Media.IS_MUSIC, false)
            }

            // On Android Q and later the entry is placed by DISPLAY_NAME and RELATIVE_PATH, and
            // its bytes are written after insertion. On older versions the file is copied into the
            // public ringtones directory first and its path is given in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Spaces in the title become underscores, and a timestamp keeps names distinct
                // across saves.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Trimmed_${songTitle.replace(" ", "_")}_${System.currentTimeMillis()}.$extension")
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Ringtones")
            } else {
                val ringtoneDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Ringtones")
                if (!ringtoneDir.exists()) ringtoneDir.mkdirs()
                val hardPathFile = File(ringtoneDir, "Trimmed_${songTitle.replace(" ", "_")}_${System.currentTimeMillis()}.$extension")
                tempFile.copyTo(hardPathFile, overwrite = true)
                values.put(MediaStore.MediaColumns.DATA, hardPathFile.absolutePath)
            }

            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val newUri = contentResolver.insert(uri, values)

            // On this early return the finally block still deletes the temporary file.
            if (newUri == null) {
                Toast.makeText(this, "Failed to register ringtone in MediaStore", Toast.LENGTH_SHORT).show()
                return
            }

            // On Android Q and later the new MediaStore entry is empty until the temporary file is
            // streamed into it here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentResolver.openOutputStream(newUri)?.use { out ->
                    tempFile.inputStream().use { inStream ->
                        inStream.copyTo(out)
                    }
                }
            }

            // Set system default ringtone
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri)
            // The activity closes only on success; on an exception it stays open so the user can
            // retry.
            Toast.makeText(this, "Ringtone set successfully: Trimmed - $songTitle", Toast.LENGTH_LONG).show()
            finish()
        } catch (e: Exception) {
            Toast.makeText(this, "Error setting ringtone: ${e.message}", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        } finally {
            // The cache copy is deleted in every outcome, since either the MediaStore entry or the
            // public-directory copy now holds the audio.
            try {
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Formats whole seconds as minutes and two-digit seconds: 75 gives "1:15". Minutes are not
     * wrapped into hours, so 3725 gives "62:05".
     */
    private fun formatTime(seconds: Int): String {
        val m = seconds / 60
        val s = seconds % 60
        return String.format("%d:%02d", m, s)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending ticks are removed before the player is released so none runs against it
        // afterwards.
        handler.removeCallbacks(previewRunnable)
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Scales the view from 95% to 100% about its centre over 150 ms with an overshoot.
     * clearAnimation restarts the effect on rapid repeated taps.
     */
    private fun bounce(view: View) {
        view.clearAnimation()
        val bounceAnim = ScaleAnimation(
            0.95f, 1.0f, 0.95f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        bounceAnim.duration = 150
        bounceAnim.interpolator = OvershootInterpolator()
        view.startAnimation(bounceAnim)
    }
}
