/*
 * Builds the equalizer, bass boost and virtualizer controls. Bass boost and the virtualizer are
 * set up at once; the presets and band sliders wait for the service to bind, since they are read
 * from its equalizer. Each user change saves a key in music_player_settings, then asks the
 * service, when bound, to re-apply the saved settings. Changes made before binding are only saved.
 */
package com.pelnotra

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Sets what MusicService applies: each control writes the preference the service reads and has
 * the bound service apply it at once.
 */
class EqualizerActivity : AppCompatActivity() {

    private lateinit var switchEqEnable: SwitchMaterial
    private lateinit var spinnerPresets: Spinner
    private lateinit var layoutBandsContainer: LinearLayout
    private lateinit var switchBassBoost: SwitchMaterial
    private lateinit var seekBassBoost: SeekBar
    private lateinit var txtBassBoostValue: TextView
    private lateinit var switchVirtualizer: SwitchMaterial
    private lateinit var seekVirtualizer: SeekBar
    private lateinit var txtVirtualizerValue: TextView

    private val prefs by lazy { getSharedPreferences("music_player_settings", MODE_PRIVATE) }
    /**
     * Null before binding and after a disconnect; every call goes through ?. so controls still
     * save while no service is bound.
     */
    private var musicService: MusicService? = null
    /**
     * The list index is the band number, which showBandLevels relies on to match saved levels to
     * sliders.
     */
    private val bandSeekBars = mutableListOf<SeekBar>()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            musicService = (binder as MusicService.LocalBinder).getService()
            // The equalizer controls are built only here, since they need the service's equalizer.
            showEqualizer()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            musicService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is set before super.onCreate so this activity is created in the chosen theme;
        // any saved value other than LIGHT gives dark.
        if (prefs.getString("theme_mode", "DARK") == "LIGHT") {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_equalizer)

        switchEqEnable = findViewById(R.id.switchEqEnable)
        spinnerPresets = findViewById(R.id.spinnerPresets)
        layoutBandsContainer = findViewById(R.id.layoutBandsContainer)
        switchBassBoost = findViewById(R.id.switchBassBoost)
        seekBassBoost = findViewById(R.id.seekBassBoost)
        txtBassBoostValue = findViewById(R.id.txtBassBoostValue)
        switchVirtualizer = findViewById(R.id.switchVirtualizer)
        seekVirtualizer = findViewById(R.id.seekVirtualizer)
        txtVirtualizerValue = findViewById(R.id.txtVirtualizerValue)
        findViewById<ImageView>(R.id.btnEqualizerBack).setOnClickListener { finish() }

        // The saved state is set before the listener is added, so showing it does not write it
        // back.
        switchEqEnable.isChecked = prefs.getBoolean("equalizer_enabled", false)
        switchEqEnable.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("equalizer_enabled", checked).apply()
            musicService?.applySavedEqualizerSettings()
        }
        setupStrength(switchBassBoost, seekBassBoost, txtBassBoostValue, "bassboost") {
            musicService?.applySavedBassBoostSettings()
        }
        setupStrength(switchVirtualizer, seekVirtualizer, txtVirtualizerValue, "virtualizer") {
            musicService?.applySavedVirtualizerSettings()
        }

        // BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds it.
        bindService(Intent(this, MusicService::class.java), serviceConnection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        unbindService(serviceConnection)
        super.onDestroy()
    }

    /** A switch and a 0-1000 strength slider for bass boost or the virtualizer. */
    private fun setupStrength(switch: SwitchMaterial, seek: SeekBar, label: TextView, key: String, apply: () -> Unit) {
        switch.isChecked = prefs.getBoolean("${key}_enabled", false)
        seek.max = 1000
        // Defaults to 500, shown as "50%"; integer division shows 737 as "73%".
        seek.progress = prefs.getInt("${key}_strength", 500)
        label.text = "${seek.progress / 10}%"
        switch.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("${key}_enabled", checked).apply()
            apply()
        }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                label.text = "${progress / 10}%"
                // Changes made in code only update the label; only a drag saves and applies.
                if (fromUser) {
                    prefs.edit().putInt("${key}_strength", progress).apply()
                    apply()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /** The presets and band sliders come from the service's equalizer; without one they are hidden. */
    private fun showEqualizer() {
        val eq = musicService?.equalizer
        if (eq == null) {
            findViewById<MaterialCardView>(R.id.cardPreset).visibility = View.GONE
            findViewById<MaterialCardView>(R.id.cardBands).visibility = View.GONE
            return
        }
        // "Custom" sits at index 0, so a spinner index is the preset number plus one and a saved
        // -1 selects Custom.
        val presets = listOf("Custom") + (0 until eq.numberOfPresets).map { eq.getPresetName(it.toShort()) }
        spinnerPresets.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, presets)
        spinnerPresets.setSelection(prefs.getInt("equalizer_preset", -1) + 1, false)
        spinnerPresets.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Custom is stored as -1, which showBandLevels treats as custom.
                prefs.edit().putInt("equalizer_preset", position - 1).apply()
                musicService?.applySavedEqualizerSettings()
                showBandLevels()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The first and second values of bandLevelRange become min and max.
        val (min, max) = eq.bandLevelRange.let { it[0].toInt() to it[1].toInt() }
        layoutBandsContainer.removeAllViews()
        bandSeekBars.clear()
        for (band in 0 until eq.numberOfBands) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_equalizer_band, layoutBandsContainer, false)
            // The centre frequency is divided by 1000 for the label; for example, 60000 gives "60
            // Hz", and 14000000 gives 14000, which shows as "14.0 kHz".
            val hz = eq.getCenterFreq(band.toShort()) / 1000
            row.findViewById<TextView>(R.id.txtBandFrequency).text =
                if (hz >= 1000) "%.1f kHz".format(hz / 1000f) else "$hz Hz"
            val level = row.findViewById<TextView>(R.id.txtBandLevel)
            val seek = row.findViewById<SeekBar>(R.id.seekBandLevel)
            // Sliders start at 0, so progress is the level minus min. With a range of -1500 to
            // 1500 the slider runs 0 to 3000, and progress 1800 is level 300, shown as "+3 dB".
            seek.max = max - min
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    level.text = "%+d dB".format((progress + min) / 100)
                    if (!fromUser) return
                    // Moving a band makes the levels custom, or the saved preset would override them.
                    prefs.edit().putInt("equalizer_band_$band", progress + min).putInt("equalizer_preset", -1).apply()
                    spinnerPresets.setSelection(0, false)
                    musicService?.applySavedEqualizerSettings()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            bandSeekBars.add(seek)
            layoutBandsContainer.addView(row)
        }
        showBandLevels()
    }

    /** Saved levels while custom; the equalizer's own while a preset is on. */
    private fun showBandLevels() {
        val eq = musicService?.equalizer ?: return
        val min = eq.bandLevelRange[0].toInt()
        // Any saved preset outside the equalizer's presets counts as custom, the -1 for Custom
        // included.
        val custom = prefs.getInt("equalizer_preset", -1) !in 0 until eq.numberOfPresets
        bandSeekBars.forEachIndexed { band, seek ->
            val level = if (custom) prefs.getInt("equalizer_band_$band", 0) else eq.getBandLevel(band.toShort()).toInt()
            seek.progress = level - min
        }
    }
}
