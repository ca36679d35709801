/*
 * Shows and edits the player's settings, kept in the "music_player_settings" shared preferences:
 * theme mode, accent color and crossfade duration, plus sleep timer control through a bound
 * MusicService. onCreate reads the stored theme before the view is inflated, wires views and
 * listeners, applies the stored accent and binds the service. The connection callback and onResume
 * both refresh the timer and crossfade status lines. A rescan or a color pick adds a flag to one
 * shared result intent and sets it as RESULT_OK, so the caller sees every flag raised during this
 * visit. Accent changes go from saveAndApplyColor to applyAccentColor to updateColorPickerStroke,
 * which share activeAccentColor.
 */
package com.pelnotra

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial

class SettingsActivity : AppCompatActivity() {

    /**
     * All lateinit views are assigned in initViews, which must run before setupListeners or
     * applyAccentColor touch them, or an UninitializedPropertyAccessException is thrown.
     */
    private lateinit var btnSettingsBack: ImageView
    private lateinit var cardRescan: MaterialCardView
    private lateinit var cardEqualizer: MaterialCardView
    private lateinit var switchThemeMode: SwitchMaterial
    private lateinit var cardThemeToggle: MaterialCardView
    private lateinit var cardSleepTimer: MaterialCardView
    private lateinit var cardCrossfade: MaterialCardView
    private lateinit var txtSleepTimerStatus: TextView
    private lateinit var txtCrossfadeStatus: TextView

    // Accent styling icons & card backgrounds
    private lateinit var imgRescanIcon: ImageView
    private lateinit var imgEqualizerIcon: ImageView
    private lateinit var cardRescanIconBg: MaterialCardView
    private lateinit var cardEqualizerIconBg: MaterialCardView
    private lateinit var imgThemeIcon: ImageView
    private lateinit var cardThemeIconBg: MaterialCardView
    private lateinit var imgSleepTimerIcon: ImageView
    private lateinit var cardSleepTimerIconBg: MaterialCardView

    // Color selection cards
    private lateinit var btnColorViolet: MaterialCardView
    private lateinit var btnColorIndigo: MaterialCardView
    private lateinit var btnColorTeal: MaterialCardView
    private lateinit var btnColorPink: MaterialCardView

    /**
     * Holds the last applied accent as a packed ARGB int; updateColorPickerStroke compares it by
     * exact equality against the four swatch colors.
     */
    private var activeAccentColor: Int = 0
    /**
     * One instance is reused so extras build up: picking a color and then rescanning returns both
     * color_changed and scan_happened as true.
     */
    private val resultIntent = Intent()

    // MusicService binding for sleep timer and crossfade
    private var musicService: MusicService? = null
    private var isBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast requires the binder to be a MusicService.LocalBinder; any other IBinder
            // type throws ClassCastException here.
            val localBinder = service as MusicService.LocalBinder
            musicService = localBinder.getService()
            isBound = true
            // The refresh is needed because onResume can run before the connection arrives and
            // show "Off" or only the saved crossfade value.
            updateSleepTimerStatus()
            updateCrossfadeStatus()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the reference is cleared, so the status lines keep their last text until the
            // next refresh reads the saved preference.
            musicService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set theme before super.onCreate()
        val sharedPref = getSharedPreferences("music_player_settings", MODE_PRIVATE)
        // A missing key falls back to "DARK", and any stored value other than "LIGHT" selects
        // night mode.
        val savedThemeMode = sharedPref.getString("theme_mode", "DARK") ?: "DARK"
        if (savedThemeMode == "LIGHT") {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)

        // Edge-to-edge padding
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.settingsMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Listeners are set up before the stored state is applied; setting
        // switchThemeMode.isChecked below triggers nothing, because the click handler is on the
        // card, not the switch.
        initViews()
        setupListeners()

        // Load theme and saved accent color
        val violetColor = ContextCompat.getColor(this, R.color.primary_accent)
        // The fallback comes from R.color.primary_accent rather than a swatch resource, so on
        // first run a swatch is outlined only if that color equals one of the four swatch colors.
        activeAccentColor = sharedPref.getInt("accent_color", violetColor)
        applyAccentColor(activeAccentColor)
        val currentTheme = sharedPref.getString("theme_mode", "DARK")
        switchThemeMode.isChecked = (currentTheme == "LIGHT")

        // Bind to MusicService for sleep timer and crossfade
        val intent = Intent(this, MusicService::class.java)
        // Stores what bindService returns; if it is false, onDestroy skips unbindService.
        isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // Each call computes the status once from the current state, so the remaining-time text
        // changes only on resume, on connection or after a timer choice.
        updateSleepTimerStatus()
        updateCrossfadeStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // isBound is set once bindService succeeds; the binding stays registered through a
        // disconnect. unbindService runs only while it is true.
        if (isBound) {
            unbindService(serviceConnection)
            isBound = false
        }
    }

    private fun initViews() {
        btnSettingsBack = findViewById(R.id.btnSettingsBack)
        cardRescan = findViewById(R.id.cardRescan)
        cardEqualizer = findViewById(R.id.cardEqualizer)
        imgRescanIcon = findViewById(R.id.imgRescanIcon)
        imgEqualizerIcon = findViewById(R.id.imgEqualizerIcon)
        cardRescanIconBg = findViewById(R.id.cardRescanIconBg)
        cardEqualizerIconBg = findViewById(R.id.cardEqualizerIconBg)
        cardSleepTimer = findViewById(R.id.cardSleepTimer)
        txtSleepTimerStatus = findViewById(R.id.txtSleepTimerStatus)
        imgSleepTimerIcon = findViewById(R.id.imgSleepTimerIcon)
        cardSleepTimerIconBg = findViewById(R.id.cardSleepTimerIconBg)
        cardCrossfade = findViewById(R.id.cardCrossfade)
        txtCrossfadeStatus = findViewById(R.id.txtCrossfadeStatus)
        cardThemeToggle = findViewById(R.id.cardThemeToggle)
        switchThemeMode = findViewById(R.id.switchThemeMode)
        imgThemeIcon = findViewById(R.id.imgThemeIcon)
        cardThemeIconBg = findViewById(R.id.cardThemeIconBg)
        btnColorViolet = findViewById(R.id.btnColorViolet)
        btnColorIndigo = findViewById(R.id.btnColorIndigo)
        btnColorTeal = findViewById(R.id.btnColorTeal)
        btnColorPink = findViewById(R.id.btnColorPink)
    }

    private fun setupListeners() {
        btnSettingsBack.setOnClickListener { 
            bounce(it)
            finish() 
        }

        cardSleepTimer.setOnClickListener {
            bounce(it)
            showSleepTimerDialog()
        }

        cardCrossfade.setOnClickListener {
            bounce(it)
            showCrossfadeDialog()
        }

        cardThemeToggle.setOnClickListener {
            bounce(it)
            // Toggle the current switch state
            switchThemeMode.isChecked = !switchThemeMode.isChecked
            
            // Persist the chosen theme setting
            val newTheme = if (switchThemeMode.isChecked) "LIGHT" else "DARK"
            val sharedPref = getSharedPreferences("music_player_settings", MODE_PRIVATE)
            // apply updates the in-memory preferences at once, so the stored theme is already
            // written when the night-mode change below recreates the activity and onCreate reads
            // it again.
            sharedPref.edit().putString("theme_mode", newTheme).apply()

            // Apply theme instantly
            if (switchThemeMode.isChecked) {
                // AppCompat recreates started activities when the default night mode changes, so
                // this screen is rebuilt with the new theme right after this call.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }

        cardRescan.setOnClickListener {
            bounce(it)
            Toast.makeText(this, "Scanning library...", Toast.LENGTH_SHORT).show()
            // The MediaStore query runs synchronously inside the click handler, and the second
            // toast reports its count, which is 0 when the query failed.
            val count = scanLocalSongsCount()
            Toast.makeText(this, "Library scan complete: $count tracks found.", Toast.LENGTH_SHORT).show()
            // Sets the result on every rescan, even when the count is 0.
            resultIntent.putExtra("scan_happened", true)
            setResult(RESULT_OK, resultIntent)
        }

        cardEqualizer.setOnClickListener {
            bounce(it)
            openEqualizer()
        }

        // Color selection cards
        btnColorViolet.setOnClickListener {
            bounce(it)
            saveAndApplyColor(ContextCompat.getColor(this, R.color.accent_violet))
        }
        btnColorIndigo.setOnClickListener {
            bounce(it)
            saveAndApplyColor(ContextCompat.getColor(this, R.color.accent_indigo))
        }
        btnColorTeal.setOnClickListener {
            bounce(it)
            saveAndApplyColor(ContextCompat.getColor(this, R.color.accent_teal))
        }
        btnColorPink.setOnClickListener {
            bounce(it)
            saveAndApplyColor(ContextCompat.getColor(this, R.color.accent_pink))
        }
    }

    private fun showSleepTimerDialog() {
        val service = musicService
        // False while unbound, so the cancel item is only offered when a bound service reports an
        // active timer.
        val isActive = service?.isTimerActive ?: false
        val options = mutableListOf(
            "5 minutes",
            "10 minutes",
            "15 minutes",
            "30 minutes",
            "45 minutes",
            "60 minutes"
        )
        if (isActive) {
            // The cancel entry always lands at index 6, so the when branch for 6 can only be
            // reached when a timer is active.
            options.add("❌ Cancel Timer")
        }

        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Sleep Timer")
            .setItems(options.toTypedArray()) { _, which ->
                when (which) {
                    0 -> { service?.startSleepTimer(5); showTimerToast(5) }
                    1 -> { service?.startSleepTimer(10); showTimerToast(10) }
                    2 -> { service?.startSleepTimer(15); showTimerToast(15) }
                    3 -> { service?.startSleepTimer(30); showTimerToast(30) }
                    4 -> { service?.startSleepTimer(45); showTimerToast(45) }
                    5 -> { service?.startSleepTimer(60); showTimerToast(60) }
                    6 -> { service?.cancelSleepTimer(); Toast.makeText(this, "Sleep timer cancelled", Toast.LENGTH_SHORT).show() }
                }
                // Runs after every item choice so the card shows the new remaining time or "Off".
                updateSleepTimerStatus()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showTimerToast(minutes: Int) {
        Toast.makeText(this, "Music will stop in $minutes minutes", Toast.LENGTH_SHORT).show()
    }

    private fun updateSleepTimerStatus() {
        val service = musicService
        if (service != null && service.isTimerActive) {
            val remainingMs = service.sleepTimerRemainingMs()
            // Integer division truncates: for example 125500 ms gives 2 minutes and (125500 %
            // 60000) / 1000 = 5 seconds, shown as "2m 5s".
            val mins = (remainingMs / 60000).toInt()
            val secs = ((remainingMs % 60000) / 1000).toInt()
            txtSleepTimerStatus.text = "Active — ${mins}m ${secs}s remaining"
        } else {
            txtSleepTimerStatus.text = "Off"
        }
    }

    private fun showCrossfadeDialog() {
        // durations and labels are parallel arrays, and the dialog's index picks from both, so
        // they must stay the same length and order.
        val durations = intArrayOf(0, 1, 2, 3, 5)
        val labels = arrayOf("Off", "1 second", "2 seconds", "3 seconds", "5 seconds")
        val current = musicService?.crossfadeDurationSec ?: 0
        // indexOf returns -1 for a value not in the list, for example 4, and coerceAtLeast turns
        // that into 0 so "Off" is pre-checked.
        val checked = durations.indexOf(current).coerceAtLeast(0)
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Crossfade Duration")
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                val sec = durations[which]
                // When unbound, only the preference below is written, and the service value is
                // skipped.
                musicService?.updateCrossfadeDuration(sec)
                // Persist
                getSharedPreferences("music_player_settings", MODE_PRIVATE)
                    .edit().putInt("crossfade_duration", sec).apply()
                updateCrossfadeStatus()
                // Dismisses as soon as an item is tapped, so a single tap both saves and closes
                // the dialog.
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun updateCrossfadeStatus() {
        val service = musicService
        val saved = getSharedPreferences("music_player_settings", MODE_PRIVATE)
            .getInt("crossfade_duration", 0)
        // The live service value wins over the saved preference, which is used only while no
        // service is bound.
        val sec = service?.crossfadeDurationSec ?: saved
        // For example, 3 shows "3s smooth fade between songs", and 0 shows "Off".
        txtCrossfadeStatus.text = if (sec == 0) "Off" else "${sec}s smooth fade between songs"
    }

    private fun saveAndApplyColor(color: Int) {
        val sharedPref = getSharedPreferences("music_player_settings", MODE_PRIVATE)
        // Persists first so the stored accent matches what onCreate applies next time.
        sharedPref.edit().putInt("accent_color", color).apply()

        applyAccentColor(color)

        // Tell the caller that the accent color changed
        resultIntent.putExtra("color_changed", true)
        // Same shared intent as the rescan handler, so an earlier scan_happened flag is kept.
        setResult(RESULT_OK, resultIntent)
    }

    private fun applyAccentColor(color: Int) {
        // Must be set before updateColorPickerStroke runs at the end, because that method reads
        // this field, not the parameter.
        activeAccentColor = color
        // Tint icons
        imgRescanIcon.imageTintList = android.content.res.ColorStateList.valueOf(color)
        imgEqualizerIcon.imageTintList = android.content.res.ColorStateList.valueOf(color)
        imgThemeIcon.imageTintList = android.content.res.ColorStateList.valueOf(color)
        imgSleepTimerIcon.imageTintList = android.content.res.ColorStateList.valueOf(color)

        // Low-opacity accent color for the icon background circles
        val alphaColor = Color.argb(40, Color.red(color), Color.green(color), Color.blue(color))
        cardRescanIconBg.setCardBackgroundColor(android.content.res.ColorStateList.valueOf(alphaColor))
        cardEqualizerIconBg.setCardBackgroundColor(android.content.res.ColorStateList.valueOf(alphaColor))
        cardThemeIconBg.setCardBackgroundColor(android.content.res.ColorStateList.valueOf(alphaColor))
        cardSleepTimerIconBg.setCardBackgroundColor(android.content.res.ColorStateList.valueOf(alphaColor))

        // Highlight selection outline stroke on the color picker swatches
        updateColorPickerStroke()
    }

    private fun updateColorPickerStroke() {
        val violetColor = ContextCompat.getColor(this, R.color.accent_violet)
        val indigoColor = ContextCompat.getColor(this, R.color.accent_indigo)
        val tealColor = ContextCompat.getColor(this, R.color.accent_teal)
        val pinkColor = ContextCompat.getColor(this, R.color.accent_pink)

        // Converts 2 dp to whole pixels, truncating: at density 2.75 that is 5.5, stored as 5.
        val strokeWidth = (2 * resources.displayMetrics.density).toInt()
        
        // Only a swatch whose color exactly equals activeAccentColor gets the stroke, and the
        // others are reset to 0; if no swatch matches, none is outlined.
        btnColorViolet.strokeWidth = if (activeAccentColor == violetColor) strokeWidth else 0
        btnColorIndigo.strokeWidth = if (activeAccentColor == indigoColor) strokeWidth else 0
        btnColorTeal.strokeWidth = if (activeAccentColor == tealColor) strokeWidth else 0
        btnColorPink.strokeWidth = if (activeAccentColor == pinkColor) strokeWidth else 0
    }

    private fun scanLocalSongsCount(): Int {
        var count = 0
        val collection = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(android.provider.MediaStore.Audio.Media._ID)
        // Counts only rows whose IS_MUSIC flag is non-zero.
        val selection = "${android.provider.MediaStore.Audio.Media.IS_MUSIC} != 0"
        try {
            // If query returns null, the block is skipped and count stays 0; use closes the cursor
            // once its count has been read.
            contentResolver.query(collection, projection, selection, null, null)?.use { cursor ->
                count = cursor.count
            }
        } catch (e: Exception) {
            // Any exception, such as a SecurityException when storage permission is missing, is
            // only printed, and the method returns 0.
            e.printStackTrace()
        }
        return count
    }

    private fun openEqualizer() {
        val intent = Intent(this, EqualizerActivity::class.java)
        // This is a plain explicit intent with no extras, and it is started without expecting a
        // result.
        startActivity(intent)
    }
}
