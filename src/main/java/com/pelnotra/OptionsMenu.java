/*
 * Shows the settings screen from the options resource and reacts to clicks on four preference
 * keys. Two of the keys toggle flags that are read from the default SharedPreferences at creation,
 * and push them to MusicPlayer's static setters; the other two open further settings activities.
 */
package com.pelnotra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class OptionsMenu extends PreferenceActivity{
	/**
	 * Copies of the stored flags; each click flips the copy instead of reading the preference
	 * again, e.g. animations stored as true becomes false and setAnimationsEnabled(false) is
	 * called.
	 */
	private boolean anim_enabled;
	private boolean accel_enabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.layout.options);

		//imposto che non abbia il suo colore di sfondo
		getListView().setBackgroundColor(Color.TRANSPARENT);
		// A zero cache color hint keeps the list from drawing a solid color behind rows while
		// scrolling; the later call sets an opaque dark gray, which is the background that
		// remains.
		getListView().setCacheColorHint(0x00000000);
		getListView().setBackgroundColor(0xFF181818);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		anim_enabled = prefs.getBoolean("animations_enabled", true);
		accel_enabled = prefs.getBoolean("accelerometer_enabled", false);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,final Preference preference) {
		if(preference.getKey().equals("animations_enabled"))
		{
			anim_enabled = !anim_enabled;
			MusicPlayer.setAnimationsEnabled(anim_enabled);
		}

		if(preference.getKey().equals("accelerometer_enabled"))
		{
			accel_enabled = !accel_enabled;
			MusicPlayer.setSensorEnabled(accel_enabled);
		}

		if(preference.getKey().equals("set_theme"))
		{
			Intent coled = new Intent(OptionsMenu.this, ColorEditorMenu.class);
			startActivity(coled);
		}

		if(preference.getKey().equals("set_lastfmscrobbling"))
		{
			Intent scrobed = new Intent(OptionsMenu.this, AudioScrobblerMenu.class);
			startActivity(scrobed);
		}

		// Returns false for every key, so the click is reported as not handled here.
		return false;
	}
}
