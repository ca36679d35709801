/*
 * Lists each background drawable as a tappable labelled strip, drawn with that background. A tap
 * hands the drawable's id to MusicPlayer, flags a change through ColorEditorMenu and closes the
 * screen.
 */
package com.pelnotra;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the backgrounds a theme can use; the one tapped becomes MusicPlayer's background.
 */
public class BackgroundsGallery extends Activity {

	/**
	 * Array order sets the labels, so bg1 shows as "Background 1" and bg3 as "Background 2".
	 */
	private static final int[] BACKGROUNDS = {R.drawable.bg1, R.drawable.bg3};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout gallery = new LinearLayout(this);
		gallery.setOrientation(LinearLayout.VERTICAL);
		gallery.setBackgroundColor(0xFF181818);
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < BACKGROUNDS.length; i++) {
			final int background = BACKGROUNDS[i];
			TextView item = new TextView(this);
			item.setText("Background " + (i + 1));
			item.setTextColor(0xFFFFFFFF);
			item.setGravity(Gravity.CENTER);
			item.setBackgroundResource(background);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MusicPlayer.setBgResourceName(background);
					ColorEditorMenu.setColorHasChanged();
					finish();
				}
			});
			// Each strip fills the width and is 140 dp tall, for example 420 px at density 3.0;
			// margins are 12 dp on three sides and none at the bottom.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					(int) (140 * density));
			params.setMargins((int) (12 * density), (int) (12 * density), (int) (12 * density), 0);
			gallery.addView(item, params);
		}
		setContentView(gallery);
	}
}
