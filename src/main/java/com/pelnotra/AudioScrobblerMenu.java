/*
 * Builds a small form in code, with no layout file: a checkbox for scrobbling, a user name field
 * and a masked password field, each filled from what MusicPlayer holds. Pressing the button hands
 * the login and the switch to MusicPlayer, then closes the screen. Leaving any other way saves
 * nothing.
 */
package com.pelnotra;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Turns Last.fm scrobbling on or off and takes the Last.fm login, which MusicPlayer keeps.
 */
public class AudioScrobblerMenu extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px on every side.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		final CheckBox enabled = new CheckBox(this);
		enabled.setText("Scrobble to Last.fm");
		// MusicPlayer keeps the switch in its own preferences.
		enabled.setChecked(getSharedPreferences("MusicPlayer", MODE_PRIVATE).getBoolean("ScrobblerEnabled", false));
		final EditText user = new EditText(this);
		user.setHint("Last.fm user name");
		user.setSingleLine(true);
		user.setText(MusicPlayer.getLastFmUsername());
		final EditText password = new EditText(this);
		password.setHint("Password");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setText(MusicPlayer.getLastFmPassword());
		Button save = new Button(this);
		save.setText(R.string.Ok);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The user name is trimmed and the password is not, so spaces inside a password
				// are kept.
				MusicPlayer.setLastFmLoginInfo(user.getText().toString().trim(), password.getText().toString());
				MusicPlayer.setScrobblerEnabled(enabled.isChecked());
				// Closing right after saving returns to the calling screen.
				finish();
			}
		});
		layout.addView(enabled);
		layout.addView(user);
		layout.addView(password);
		layout.addView(save);
		setContentView(layout);
	}
}
