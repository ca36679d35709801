/*
 * Lets the user edit, load, save and delete color themes for the music player, shown as a
 * preference screen. Clicks on preference keys open color pickers, the background gallery, or
 * dialogs that work with `.thm` files under the SwingTime Themes folder on the SD card. Loading,
 * whether from built-in themes or files, ends in MusicPlayer.setAllThmColors, and saving reads the
 * current colors back from MusicPlayer. A static flag records that colors changed, so the player's
 * button graphics are redrawn once when this screen is destroyed.
 */
package com.pelnotra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ColorEditorMenu extends PreferenceActivity {

	/**
	 * Labels for the load dialog: built-in theme names first, then user theme file names; the
	 * click listeners index into it later, so it is kept as a field.
	 */
	private String[] items;
	/**
	 * User theme names for the manage dialog, rebuilt from the folder each time that dialog opens.
	 */
	private String[] userItems;
	/**
	 * Each row holds the five colors and the background picture for one built-in theme, in
	 * setAllThmColors argument order.
	 */
	private int[][] defThemes = MusicPlayer.getDefThemes();
	private int[] defThemesNames = MusicPlayer.getDefThemesName();
	/**
	 * Display density, handed to every ColorPickerDialog.
	 */
	private float scale;

	/**
	 * Static so setColorHasChanged can be called without an instance; cleared again in onDestroy.
	 */
	private static boolean colorChanged = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scale = getResources().getDisplayMetrics().density;
		addPreferencesFromResource(R.layout.coloreditor);
		getListView().setBackgroundColor(0);
		// A cache color hint of 0 stops the list from drawing a solid color behind its rows while
		// scrolling.
		getListView().setCacheColorHint(0);
		getListView().setBackgroundColor(0xFF181818);
	}

	public void onContentChanged() {
		super.onContentChanged();

	}

	/**
	 * Each key is tested independently and the method always returns false. The integers 0 to 4
	 * passed to ColorPickerDialog follow the same order as the color sections saveTheme writes:
	 * BG1, TXT1, TXT1S, TXT2, TXT3.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		if (preference.getKey().equals("set_bg1")) {
			new ColorPickerDialog(this, getListView(), getString(R.string.BG1), 0, scale).getColorPickerDialog().show();
		}
		if (preference.getKey().equals("set_txt1")) {
			new ColorPickerDialog(this, getListView(), getString(R.string.TXT1), 1, scale).getColorPickerDialog().show();
		}
		if (preference.getKey().equals("set_txt1s")) {
			new ColorPickerDialog(this, getListView(), getString(R.string.TXT1S), 2, scale).getColorPickerDialog().show();
		}
		if (preference.getKey().equals("set_txt2")) {
			new ColorPickerDialog(this, getListView(), getString(R.string.TXT2), 3, scale).getColorPickerDialog().show();
		}
		if (preference.getKey().equals("set_txt3")) {
			new ColorPickerDialog(this, getListView(), getString(R.string.TXT3), 4, scale).getColorPickerDialog().show();
		}
		if (preference.getKey().equals("set_img")) {
			Intent bgGal = new Intent(this, BackgroundsGallery.class);
			startActivity(bgGal);

		}
		if (preference.getKey().equals("load")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.LoadTheme);
			String[] userThemes = createThemesList();
			// With 3 built-in names and 2 user files, items has 5 entries, and the user themes sit
			// at indices 3 and 4.
			items = new String[userThemes.length + defThemesNames.length];

			for (int ind = 0; ind < defThemesNames.length; ind++)
				items[ind] = getString(defThemesNames[ind]);
			for (int ind = 0; ind < userThemes.length; ind++)
				items[defThemesNames.length + ind] = userThemes[ind];
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Indices below the built-in count pick a defThemes row. With 3 built-ins,
					// index 4 loads the file named items[4].
					if (item < defThemesNames.length)
						applyDefaultTheme(item);
					else
						applyTheme(items[item]);
					dialog.cancel();
					Toast.makeText(getApplicationContext(), R.string.ThemeApplied, Toast.LENGTH_SHORT).show();
					// Marks the change so onDestroy refreshes the player's buttons.
					setColorHasChanged();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		if (preference.getKey().equals("save")) {

			final EditText input = new EditText(this);
			new AlertDialog.Builder(this)
					.setMessage(R.string.SaveThemeAs)
					.setTitle(R.string.SaveTheme)
					.setView(input)
					.setNegativeButton(R.string.Cancel, null)
					.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The name becomes part of a file path, so empty names and names
							// containing a slash or a newline are rejected before any file is
							// touched.
							if (input.getText().length() < 1) {
								Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
							} else if (input.getText().toString().contains("/") | input.getText().toString().contains("\n")) {
								Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
							} else {
								File file_to_save = new File("/sdcard/SwingTime/Themes/" + input.getText().toString() + ".thm");
								// An existing file is only overwritten after a second Yes/No
								// confirmation; otherwise it is saved at once.
								if (file_to_save.exists()) {
									new AlertDialog.Builder(ColorEditorMenu.this)
											.setMessage(R.string.FileAlreadyExists)
											.setNegativeButton(R.string.No, null)
											.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													ColorEditorMenu.this.saveTheme(input.getText().toString());
												}
											}).show();
								} else {
									ColorEditorMenu.this.saveTheme(input.getText().toString());
								}
							}
						}
					}).show();
		}

		if (preference.getKey().equals("manage")) {
			userItems = createThemesList();
			// With no user theme files there is nothing to delete, so only a toast is shown.
			if (userItems.length > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.ManageThemes);
				boolean[] checkboxes = new boolean[userItems.length];
				for (int ind = 0; ind < checkboxes.length; ind++)
					checkboxes[ind] = false;

				// the dialog updates the checkboxes array itself
				builder.setMultiChoiceItems(userItems, checkboxes, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					}
				}).setNegativeButton(R.string.Cancel, null)
						.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// userItems and checkboxes are index-aligned, so each checked row
								// deletes the file built from the same name.
								for (int ind = 0; ind < userItems.length; ind++) {
									if (checkboxes[ind]) {
										File filetodelete = new File("/sdcard/SwingTime/Themes/" + userItems[ind] + ".thm");
										filetodelete.delete();
									}
								}
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			} else
				Toast.makeText(getApplicationContext(), R.string.NoThemeToManage, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * Returns the names of the `.thm` files in the themes folder with the last four characters
	 * removed, so "rock.thm" becomes "rock". If the folder does not exist, it returns an empty
	 * array.
	 */
	public String[] createThemesList() {
		File themesDir = new File("/sdcard/SwingTime/Themes/");
		List<String> themes = new ArrayList<String>();
		File[] fileList;
		if (themesDir.exists()) {
			fileList = themesDir.listFiles(new ThemesFileExt());
			for (File f : fileList)
				themes.add(f.getName().substring(0, f.getName().length() - 4));
		}
		String[] items = new String[themes.size()];
		themes.toArray(items);
		return items;
	}

	/**
	 * Reads a theme file made of tag lines, each followed by a value line, and applies all six
	 * values in one setAllThmColors call. A color line is eight hex digits AARRGGBB: "ff112233"
	 * gives alpha 255, red 17, green 34 and blue 51. Tags that are missing leave their color at 0
	 * and the picture at R.drawable.bg1. Any exception, such as a missing file or a value line
	 * shorter than eight characters, is swallowed before the apply call, so no colors are set.
	 */
	public void applyTheme(String themefile) {
		try (BufferedReader file_to_read = new BufferedReader(new InputStreamReader(
				new FileInputStream("/sdcard/SwingTime/Themes/" + themefile + ".thm")))) {
			String currentline = file_to_read.readLine();
			int bg1 = 0;
			int txt1 = 0;
			int txt1s = 0;
			int txt2 = 0;
			int txt3 = 0;
			int pic = R.drawable.bg1;

			while (currentline != null) {
				// Reading the value line here and again at the loop end means each tag consumes
				// two lines. Unknown lines are skipped one at a time.
				if (currentline.equals("#BG1")) {
					currentline = file_to_read.readLine();
					int a, r, g, b;
					a = Integer.parseInt(currentline.substring(0, 2), 16);
					r = Integer.parseInt(currentline.substring(2, 4), 16);
					g = Integer.parseInt(currentline.substring(4, 6), 16);
					b = Integer.parseInt(currentline.substring(6, 8), 16);
					bg1 = Color.argb(a, r, g, b);
				} else if (currentline.equals("#TXT1")) {
					currentline = file_to_read.readLine();
					int a, r, g, b;
					a = Integer.parseInt(currentline.substring(0, 2), 16);
					r = Integer.parseInt(currentline.substring(2, 4), 16);
					g = Integer.parseInt(currentline.substring(4, 6), 16);
					b = Integer.parseInt(currentline.substring(6, 8), 16);
					txt1 = Color.argb(a, r, g, b);
				} else if (currentline.equals("#TXT1S")) {
					currentline = file_to_read.readLine();
					int a, r, g, b;
					a = Integer.parseInt(currentline.substring(0, 2), 16);
					r = Integer.parseInt(currentline.substring(2, 4), 16);
					g = Integer.parseInt(currentline.substring(4, 6), 16);
					b = Integer.parseInt(currentline.substring(6, 8), 16);
					txt1s = Color.argb(a, r, g, b);
				} else if (currentline.equals("#TXT2")) {
					currentline = file_to_read.readLine();
					int a, r, g, b;
					a = Integer.parseInt(currentline.substring(0, 2), 16);
					r = Integer.parseInt(currentline.substring(2, 4), 16);
					g = Integer.parseInt(currentline.substring(4, 6), 16);
					b = Integer.parseInt(currentline.substring(6, 8), 16);
					txt2 = Color.argb(a, r, g, b);
				} else if (currentline.equals("#TXT3")) {
					currentline = file_to_read.readLine();
					int a, r, g, b;
					a = Integer.parseInt(currentline.substring(0, 2), 16);
					r = Integer.parseInt(currentline.substring(2, 4), 16);
					g = Integer.parseInt(currentline.substring(4, 6), 16);
					b = Integer.parseInt(currentline.substring(6, 8), 16);
					txt3 = Color.argb(a, r, g, b);
				} else if (currentline.equals("#BGIMG")) {
					currentline = file_to_read.readLine();
					// The value line is looked up as a resource name in this package; saveTheme
					// writes it with getResourceName.
					pic = getResources().getIdentifier(currentline, "string", this.getPackageName());
				}
				currentline = file_to_read.readLine();
			}
			MusicPlayer.setAllThmColors(bg1, txt1, txt1s, txt2, txt3, pic);
		} catch (Exception e) {
		}
	}

	/**
	 * Applies one row of the built-in theme table by index. The index must be below the number of
	 * rows.
	 */
	public void applyDefaultTheme(int index) {
		MusicPlayer.setAllThmColors(defThemes[index][0], defThemes[index][1], defThemes[index][2], defThemes[index][3],
				defThemes[index][4], defThemes[index][5]);
	}

	/**
	 * Writes the player's current colors and background under the same six tags that applyTheme
	 * reads, overwriting any file of that name. Errors are ignored silently.
	 */
	public void saveTheme(String filename) {
		try {
			BufferedWriter file_to_write = new BufferedWriter(new FileWriter("/sdcard/SwingTime/Themes/" + filename + ".thm"));

			// colors are written as eight hex digits (AARRGGBB), as applyTheme expects
			file_to_write.write("#BG1");
			file_to_write.newLine();
			// %08x prints the int as unsigned hex padded to eight digits, so 0xFF000000 gives
			// "ff000000" and a color with zero alpha keeps its leading zeros.
			file_to_write.write(String.format("%08x", MusicPlayer.getBG1()));
			file_to_write.newLine();

			file_to_write.write("#TXT1");
			file_to_write.newLine();
			file_to_write.write(String.format("%08x", MusicPlayer.getTXT1()));
			file_to_write.newLine();

			file_to_write.write("#TXT1S");
			file_to_write.newLine();
			file_to_write.write(String.format("%08x", MusicPlayer.getTXT1S()));
			file_to_write.newLine();

			file_to_write.write("#TXT2");
			file_to_write.newLine();
			file_to_write.write(String.format("%08x", MusicPlayer.getTXT2()));
			file_to_write.newLine();

			file_to_write.write("#TXT3");
			file_to_write.newLine();
			file_to_write.write(String.format("%08x", MusicPlayer.getTXT3()));
			file_to_write.newLine();

			file_to_write.write("#BGIMG");
			file_to_write.newLine();
			file_to_write.write(getResources().getResourceName(MusicPlayer.getBgResourceName()));
			file_to_write.newLine();

			file_to_write.flush();
			file_to_write.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A custom-layout version of the manage dialog. It reads the userItems field, so that field
	 * must already be filled by createThemesList before the dialog is shown.
	 */
	public class ManageThemeDialog extends Dialog {

		public ManageThemeDialog(Context context) {
			super(context);

		}

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.manage_diag);
			boolean[] checkboxes = new boolean[userItems.length];
			for (int ind = 0; ind < userItems.length; ind++)
				checkboxes[ind] = false;
			setTitle(R.string.ManageThemes);
			ListView lst = (ListView) findViewById(R.id.managediaglist);
			lst.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, userItems));
			lst.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Keeps a separate flag array in step with taps, flipping the entry at the
					// tapped position each time.
					checkboxes[position] = !checkboxes[position];
				}
			});

			Button delbt = (Button) findViewById(R.id.managedelbt);
			delbt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					for (int ind = 0; ind < userItems.length; ind++) {
						if (checkboxes[ind]) {
							File filetodelete = new File("/sdcard/SwingTime/Themes/" + userItems[ind] + ".thm");
							filetodelete.delete();
						}
					}
					// Closes the dialog after the checked files are deleted.
					cancel();
				}
			});

			Button cancelbt = (Button) findViewById(R.id.managecanbt);
			cancelbt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					cancel();
				}
			});

		}
	}

	/**
	 * A custom-layout version of the load dialog. It lists the items field, which must already
	 * hold built-in names followed by user names, as the load branch builds it.
	 */
	public class LoadThemeDialog extends Dialog {

		public LoadThemeDialog(Context context) {
			super(context);

		}

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.load_diag);
			setTitle(R.string.LoadTheme);
			ListView lst = (ListView) findViewById(R.id.loaddiaglist);
			lst.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, items));
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Uses the same index split as the load AlertDialog: positions below the
					// built-in count are built-in themes.
					if (position < defThemesNames.length) {
						applyDefaultTheme(position);
						cancel();
						Toast.makeText(getApplicationContext(), "Default theme applied", Toast.LENGTH_SHORT).show();
					} else {
						applyTheme(items[position]);
						cancel();
						Toast.makeText(getApplicationContext(), "Theme applied", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Accepts only names ending in ".thm", case-sensitive, which createThemesList relies on when
	 * it cuts off four characters.
	 */
	public class ThemesFileExt implements FileFilter {

		@Override
		public boolean accept(File path) {
			return (path.getName().endsWith(".thm")) ? true : false;
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Returns false without calling the superclass.
		return false;
	}

	public void onDestroy() {
		super.onDestroy();
		// Redraws the player's buttons at most once per visit and clears the flag, so a later
		// visit with no changes skips the redraw.
		if (colorChanged) {
			MusicPlayer.UpdateButtonsGraphics();
			colorChanged = false;
		}
	}

	/**
	 * Called after a theme is applied. Because the flag is static, the next onDestroy of this
	 * activity sees it.
	 */
	public static void setColorHasChanged() {
		colorChanged = true;
	}
}
