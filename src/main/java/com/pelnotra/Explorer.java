/*
 * Lets the user pick music from four sources: folders on the file system, a song library kept in
 * SQLite, saved .m3u playlists, and radio stations grouped by country. It then hands the chosen
 * items to MusicPlayer's playlist. Every list builder clears and refills the one shared itemsList
 * behind a single adapter, and fills a parallel list (folders, songs, playlst, currentDbList or
 * radioStations) so that handlers can map a clicked row back to its data. The flags
 * isRadioExplorer, isPlaylistsExplorer and isDatabaseExplorer decide which branch the click,
 * context-menu and options handlers take; the four tab buttons set them. Mode, path and positions
 * are written to preferences in onDestroy and read back in onCreate. Slow work runs on worker
 * threads behind a progress dialog.
 */
package com.pelnotra;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Explorer extends ListActivity
{
	/**
	 * Row position captured when a context menu opens; onContextItemSelected and the worker
	 * threads it starts read it later to find the entry.
	 */
	private int selectedItem;
	/**
	 * Context-menu item ids. Their values overlap the options-menu ids below, which is harmless
	 * because each set is only handled by its own menu callback.
	 */
	private static final int ADDTOPLAYLIST = 0;
	private static final int ADDFOLDER = 1;
	private static final int ADDFOLDERRECURSIVE = 2;
	private static final int DELPLAYLIST = 3;
	/**
	 * Options-menu item ids, handled in onOptionsItemSelected.
	 */
	private static final int PLAYFOLDER = 0;
	private static final int PLAYFOLDERRECURSIVE = 1;
	private static final int OPTIONS = 2;
	private static final int BACK = 3;
	private static final int CREATEDB = 4;
	private static final int UPDATEDB = 5;
	private static final int PLAYALL = 6;

	/**
	 * Levels of the database browser. SONGS to GENRE equal the row order built by
	 * createRootDatabaseList, so a root row index can be used directly as a level; ROOT_DB is a
	 * separate value that marks the root list itself.
	 */
	private static final int SONGS = 0;
	private static final int ALBUMS = 1;
	private static final int ARTISTS = 2;
	private static final int GENRE = 3;
	private static final int ROOT_DB = 9;
	/**
	 * Maps a root row to its level. For rows 0 to 3 this is the identity, which createListFromDB
	 * relies on when it also stores the raw row index as the new level.
	 */
	private static final int OPTIONS_DB_LIST[] = { SONGS, ALBUMS, ARTISTS, GENRE, 0 };
	/**
	 * Level currently shown in database mode. Menus, clicks and the ".." handling all branch on
	 * it.
	 */
	private int currentDbStatus = ROOT_DB;
	/**
	 * Data behind the current database list. At the SONGS level it holds file paths; at the album,
	 * artist and genre levels it holds the raw column values. Entry i belongs to row i + 1,
	 * because row 0 is always "..".
	 */
	private List<String> currentDbList = new ArrayList<String>();

	/**
	 * File for explorerPath, set by scanFolder. The ".." row in file mode navigates to its parent.
	 */
	private File home;
	private LayerDrawable buttons[];
	private static LayerDrawable indicatorBmp;
	private static LayerDrawable sdBtBmp;
	private static LayerDrawable sdHighlightedBtBmp;
	private ImageButton sdcard;
	private static LayerDrawable playlistBtBmp;
	private static LayerDrawable playlistHighlightedBtBmp;
	private static LayerDrawable radioBtBmp;
	private static LayerDrawable radioHighlightedBtBmp;
	private static LayerDrawable databaseBtBmp;
	private static LayerDrawable databaseHighlightedBtBmp;
	private ImageButton playlists;
	private ImageButton radio;
	private ImageButton database;
	private ImageView indicator;
	/**
	 * Left margin in pixels of the tab indicator for each tab. POS_CURRENT is the tab now marked;
	 * it is saved in preferences so that onCreate can put the indicator back.
	 */
	private float POS_CURRENT, POS_DISK, POS_DATABASE, POS_PLS, POS_RADIO;
	private View explorerLayout;
	private View explorerListLayout;
	private static TextView itemEmpty;
	private ProgressDialog loadingDiag;
	/**
	 * Connection used by query_distinct. It is opened when database mode is entered and closed
	 * when any other tab is chosen or the activity is destroyed.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Folder shown in file mode. Every assignment either ends it with "/" or sets it to "/", so a
	 * child's path is built by plain concatenation; "/" alone means the root, which has no ".."
	 * row.
	 */
	private String explorerPath;
	/**
	 * Row to scroll back to in the station list; it is saved and restored like
	 * explorerListPosition.
	 */
	private int radioListPosition;
	private int explorerListPosition;
	private boolean isRadioExplorer;
	private boolean isCountryList;
	private boolean isPlaylistsExplorer;
	private boolean isDatabaseExplorer = false;
	/**
	 * The single adapter, bound to itemsList; every list builder refills that list and then sets
	 * this adapter again.
	 */
	private SimpleAdapter itemsAdapter;
	private LayoutAnimationController animController;
	private boolean animEnabled;
	/**
	 * Count reported in the toast after adding. The add threads write it and the UI-thread
	 * runnable reads it.
	 */
	private int songsAdded = 0;
	/**
	 * Index into radioList.countries of the chosen country; it equals the clicked row of the
	 * country list.
	 */
	private int countryId;
	/**
	 * Trail flags recording how the song list was reached. ".." in the song list uses them to go
	 * back to the genre list, to the album list (filtered by artist when artistScanned is set), or
	 * to the root.
	 */
	private boolean genreScanned = false;
	private boolean artistScanned = false;
	private boolean albumScanned = false;
	/**
	 * Query that produced the album list of the last opened artist. It is saved so that ".." from
	 * that album's songs can rebuild the same filtered album list.
	 */
	private HashMap<String, String> ARTIST_PROJECTION_MAP = new HashMap<String, String>();
	String artistSelection = new String();
	String[] artistSelectionArgs = new String[] {};
	String[] artistProjection = new String[] {};
	String artistOrderBy = new String();
	private boolean yearScanned = false;
	private int artistPosition;
	/**
	 * Duration in milliseconds of the indicator slide between tabs.
	 */
	private int INDIC_SPEED = 150;

	/**
	 * In file mode, the sorted file names of the current folder; row 1 + folders.size() + i shows
	 * entry i, or row folders.size() + i at the root. It also serves as the collector of full
	 * paths for getFilesRecursively.
	 */
	private List<String> songs = new ArrayList<String>();
	/**
	 * Sorted subfolder names of the current folder, in the same row order as the list.
	 */
	private List<String> folders = new ArrayList<String>();
	/**
	 * Playlist file names in list order. This list has no ".." row, so row i maps to entry i.
	 */
	private List<String> playlst = new ArrayList<String>();
	private ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
	private Folders foldersFilter = new Folders();
	private SupportedExtensions extensions = new SupportedExtensions();
	/**
	 * Number of scanned files already checked against the library; addingFilesProgress shows it.
	 */
	private int songProcessedNb;
	
	public static RadioListBuilder radioList = new RadioListBuilder();
	/**
	 * Stations of the chosen country, cached by createRadioList. Row i + 1 of the station list
	 * maps to entry i.
	 */
	RadioStation radioStations[];

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Load Bitmaps from static var
		buttons = MusicPlayer.getExplorerBitmaps();
		// The array has a fixed index layout: 0 is the indicator, then normal and highlighted
		// pairs for the sd tab (1, 2), playlists (3, 4), radio (5, 6) and database (7, 8).
		// onActivityResult reads the same layout.
		indicatorBmp = buttons[0];
		sdBtBmp = buttons[1];
		sdHighlightedBtBmp = buttons[2];
		playlistBtBmp = buttons[3];
		playlistHighlightedBtBmp = buttons[4];
		radioBtBmp = buttons[5];
		radioHighlightedBtBmp = buttons[6];
		databaseBtBmp = buttons[7];
		databaseHighlightedBtBmp = buttons[8];

		// Get Indicator positions
		float scale = getBaseContext().getResources().getDisplayMetrics().density;
		// Tabs are 48dp apart. Each offset is converted to pixels and 0.5 is added for rounding
		// before the int cast; at density 1.5 this gives 72.5, 144.5 and 216.5, which become
		// margins of 72, 144 and 216.
		POS_DISK = 0;
		POS_DATABASE = (48 * scale + 0.5f);
		POS_PLS = (96 * scale + 0.5f);
		POS_RADIO = (144 * scale + 0.5f);
		
		
		// No title for this view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.explorer);

		// animations settings
		animEnabled = MusicPlayer.isAnimationsEnabled();

		// Background colour from Preferences
		explorerLayout = findViewById(R.id.explay);
		explorerLayout.setBackgroundColor(MusicPlayer.getBG1());
		
		explorerListLayout = findViewById(R.id.explorerlistlay);
		explorerListLayout.setBackgroundResource(MusicPlayer.getBgResourceName());

		// Indicator settings
		indicator = (ImageView) findViewById(R.id.indicator);
		indicator.setImageDrawable(indicatorBmp);

		// Animation controller
		animController = AnimationUtils.loadLayoutAnimation(this,
				R.anim.list_anim);
		if (animEnabled)
			getListView().setLayoutAnimation(animController);

		// Get SharedPreferences
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// The defaults give a first launch in file mode, with the radio tab starting at the
		// country list and the indicator at the first tab.
		countryId = settings.getInt("CountryId", 0);
		radioListPosition = settings.getInt("RadioListPosition", 0);
		explorerListPosition = settings.getInt("ExplorerListPosition", 0);
		isRadioExplorer = settings.getBoolean("isRadioExplorer", false);
		isCountryList = settings.getBoolean("isCountryList", true);
		isPlaylistsExplorer = settings.getBoolean("isPlaylistsExplorer", false);
		isDatabaseExplorer = settings.getBoolean("isDatabaseExplorer", false);
		POS_CURRENT = settings.getFloat("IndicatorPosition", 0);
		LinearLayout.LayoutParams laypar = (LinearLayout.LayoutParams) indicator
				.getLayoutParams();
		// Puts the indicator back under the tab saved last time, without animation.
		laypar.setMargins((int) POS_CURRENT, 0, 0, 0);
		indicator.setLayoutParams(laypar);

		// Empty list TextView
		itemEmpty = (TextView) getListView().getEmptyView();
		itemEmpty.setTextColor(MusicPlayer.getTXT1());
		itemEmpty.setShadowLayer(2, 1, 1, MusicPlayer.getTXT1S());
		itemEmpty.setText(R.string.NoPlaylists);

		explorerPath = settings.getString("ExplorerPath", null);
		// With no saved path, start at the external storage root with a leading "/mnt" removed,
		// for example "/mnt/sdcard" + "/" becomes "/sdcard/". If storage is not mounted, start at
		// "/".
		if (explorerPath == null)
		{
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
			{
				explorerPath = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/";
				if (explorerPath.startsWith("/mnt"))
					explorerPath = explorerPath.substring(4);
			}
			else
				explorerPath = "/";
			explorerListPosition = 0;
		}
		else
		{
			File f = new File(explorerPath);
			// A saved folder that no longer exists is replaced. Without mounted storage, the
			// activity also leaves playlists mode, because the playlists folder lives on that
			// storage.
			if (!f.exists())
			{
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED))
				{
					explorerPath = "/";
					if (isPlaylistsExplorer)
						isPlaylistsExplorer = false;
					explorerListPosition = 0;
				}
				else
				{
					explorerPath = Environment.getExternalStorageDirectory()
							.getPath() + "/";
					if (explorerPath.startsWith("/mnt"))
						explorerPath = explorerPath.substring(4);
				}
			}
		}

		// Long presses on list rows now reach onCreateContextMenu.
		registerForContextMenu(getListView());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Maps the key "Pic" to the icon view and "Value" to the text view. Every builder puts a
		// drawable id as a string under "Pic", and SimpleAdapter parses that string into an image
		// resource.
		itemsAdapter = new ExplorerAdapter(this, itemsList,
				R.layout.item_with_icon, new String[] { "Pic", "Value" },
				new int[] { R.id.icon, R.id.itemtext });

		sdcard = (ImageButton) findViewById(R.id.sdcard);
		sdcard.setImageDrawable(sdBtBmp);
		playlists = (ImageButton) findViewById(R.id.playlists);
		playlists.setImageDrawable(playlistBtBmp);
		radio = (ImageButton) findViewById(R.id.radio);
		radio.setImageDrawable(radioBtBmp);
		database = (ImageButton) findViewById(R.id.database);
		database.setImageDrawable(databaseBtBmp);

		// Restores the saved mode. Playlists win over database, database over file, and file over
		// radio, so only one branch builds the list.
		if (isPlaylistsExplorer)
			createPlaylistsList();
		else if (isDatabaseExplorer)
		{
			// query_distinct reads through the field db, so database mode has to open it before
			// building any list.
			db = openOrCreateDatabase("musicplayer", MODE_PRIVATE, null);
			createRootDatabaseList();
			if (animEnabled)
				getListView().setLayoutAnimation(animController);
		}
		else if (!isRadioExplorer)
		{
			// scanFolder only fills the lists, so the adapter is set here and the saved scroll row
			// is restored afterwards.
			scanFolder();
			if (animEnabled)
				getListView().setLayoutAnimation(animController);
			setListAdapter(itemsAdapter);
			getListView().setSelection(explorerListPosition);
		}
		else if (isCountryList)
			createCountryList();
		else
		{
			createRadioList(countryId);
			getListView().setSelection(radioListPosition);
		}

		// Database button listeners
		database.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					database.setImageDrawable(databaseHighlightedBtBmp);
				if (event.getAction() == MotionEvent.ACTION_UP)
					database.setImageDrawable(databaseBtBmp);
				return false;
			}
		});
		database.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (animEnabled)
				{
					// The indicator is moved to its new margin at once and animated in from the
					// old spot. Going from the first tab (0) to the database tab (72 at density
					// 1.5) starts the slide at -72 and ends at 0.
					Animation translate = new TranslateAnimation(
							POS_CURRENT - POS_DATABASE, 0, 0, 0);
					translate.setDuration(INDIC_SPEED);
					indicator.setAnimation(translate);
				}
				LinearLayout.LayoutParams laypar = (LinearLayout.LayoutParams) indicator
						.getLayoutParams();
				laypar.setMargins((int) POS_DATABASE, 0, 0, 0);
				indicator.setLayoutParams(laypar);
				POS_CURRENT = POS_DATABASE;

				// Tapping the tab that is already active only moves the indicator. Switching
				// rebuilds the root list and reopens db, because other tabs close it.
				if (!isDatabaseExplorer)
				{
					isDatabaseExplorer = true;
					isRadioExplorer = false;
					isPlaylistsExplorer = false;

					if (db == null || !db.isOpen())
					{
						db = openOrCreateDatabase("musicplayer",
								MODE_PRIVATE, null);
					}
					createRootDatabaseList();
				}
			}
		});
		// Radio button listeners
		radio.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				if (arg1.getAction() == MotionEvent.ACTION_DOWN)
					radio.setImageDrawable(radioHighlightedBtBmp);
				if (arg1.getAction() == MotionEvent.ACTION_UP)
					radio.setImageDrawable(radioBtBmp);
				return false;
			}
		});
		radio.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (animEnabled)
				{
					Animation translate = new TranslateAnimation(
							POS_CURRENT - POS_RADIO, 0, 0, 0);
					translate.setDuration(INDIC_SPEED);
					indicator.setAnimation(translate);
				}
				LinearLayout.LayoutParams laypar = (LinearLayout.LayoutParams) indicator
						.getLayoutParams();
				laypar.setMargins((int) POS_RADIO, 0, 0, 0);
				indicator.setLayoutParams(laypar);
				POS_CURRENT = POS_RADIO;

				if (!isRadioExplorer)
				{
					isPlaylistsExplorer = false;
					isDatabaseExplorer = false;
					isRadioExplorer = true;
					// Leaving database mode closes the connection that it opened.
					if (db != null && db.isOpen())
						db.close();

					// Resumes the radio browser at the level it was left: the country list, or the
					// station list with its saved scroll row.
					if (isCountryList)
						createCountryList();
					else
					{
						createRadioList(countryId);
						getListView().setSelection(radioListPosition);
					}
				}
			}
		});

		// Playlists button listeners
		playlists.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				if (arg1.getAction() == MotionEvent.ACTION_DOWN)
					playlists.setImageDrawable(playlistHighlightedBtBmp);
				if (arg1.getAction() == MotionEvent.ACTION_UP)
					playlists.setImageDrawable(playlistBtBmp);
				return false;
			}
		});
		playlists.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Playlists are read from a folder on external storage. Without mounted storage a
				// toast is shown and neither the mode nor the indicator changes.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED))
				{
					if (animEnabled)
					{
						Animation translate = new TranslateAnimation(
								POS_CURRENT - POS_PLS, 0, 0, 0);
						translate.setDuration(INDIC_SPEED);
						indicator.setAnimation(translate);
					}
					LinearLayout.LayoutParams laypar = (LinearLayout.LayoutParams) indicator
							.getLayoutParams();
					laypar.setMargins((int) POS_PLS, 0, 0, 0);
					indicator.setLayoutParams(laypar);
					POS_CURRENT = POS_PLS;
					if (!isPlaylistsExplorer)
					{
						isDatabaseExplorer = false;
						if (db != null && db.isOpen())
							db.close();
						isRadioExplorer = false;
						isPlaylistsExplorer = true;
						createPlaylistsList();
					}
				}
				else
				{
					Toast noSdError = Toast.makeText(Explorer.this,
							R.string.NoSdCard, 10);
					noSdError.show();
				}
			}
		});

		// SD button listeners
		sdcard.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				if (arg1.getAction() == MotionEvent.ACTION_DOWN)
					sdcard.setImageDrawable(sdHighlightedBtBmp);
				if (arg1.getAction() == MotionEvent.ACTION_UP)
					sdcard.setImageDrawable(sdBtBmp);
				return false;
			}
		});
		sdcard.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (animEnabled)
				{
					Animation translate = new TranslateAnimation(
							POS_CURRENT - POS_DISK, 0, 0, 0);
					translate.setDuration(INDIC_SPEED);
					indicator.setAnimation(translate);
				}
				LinearLayout.LayoutParams laypar = (LinearLayout.LayoutParams) indicator
						.getLayoutParams();
				laypar.setMargins((int) POS_DISK, 0, 0, 0);
				indicator.setLayoutParams(laypar);
				POS_CURRENT = POS_DISK;

				// Unlike the other tabs, this one rescans and rebuilds the list even when file
				// mode is already active. It also falls back to a default folder if the saved one
				// has vanished.
				isRadioExplorer = false;
				isPlaylistsExplorer = false;
				isDatabaseExplorer = false;
				if (db != null && db.isOpen())
					db.close();

				File f = new File(explorerPath);
				if (!f.exists())
				{
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED))
						explorerPath = "/";
					else
					{
						explorerPath = Environment.getExternalStorageDirectory()
								.getPath() + "/";
						if (explorerPath.startsWith("/mnt"))
							explorerPath = explorerPath.substring(4);
					}
				}
				scanFolder();

				if (animEnabled)
					getListView().setLayoutAnimation(animController);
				setListAdapter(itemsAdapter);

				getListView().setSelection(explorerListPosition);
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selectedItem = info.position;
		// Radio rows get no context menu.
		if (!isRadioExplorer)
		{
			// Playlist rows map one to one onto playlst, so only Delete is offered.
			if (isPlaylistsExplorer)
				menu.add(0, DELPLAYLIST, 0, R.string.Delete);
			else if (isDatabaseExplorer)
			{
				// Album, artist and genre lists offer "add all songs of this entry" through
				// ADDFOLDER. The song list adds one path. The root list and the ".." row (row 0 of
				// every other list) get no menu.
				if (selectedItem != 0 && currentDbStatus != ROOT_DB && currentDbStatus != SONGS)
					menu.add(0, ADDFOLDER, 0, R.string.AddFolder);
				else if (selectedItem != 0 && currentDbStatus == SONGS)
					menu.add(0, ADDTOPLAYLIST, 0, R.string.AddToPlaylist);
			}
			else if (!explorerPath.equals("/"))
			{
				// Below the root, row 0 is "..", rows 1 to folders.size() are folders and the rest
				// are files. With 2 folders and 3 files, rows 1 and 2 offer the folder actions and
				// rows 3 to 5 offer Add to playlist.
				if (selectedItem != 0)
				{
					if (selectedItem < folders.size() + 1)
					{
						menu.add(0, ADDFOLDER, 0, R.string.AddFolder);
						menu.add(0, ADDFOLDERRECURSIVE, 0,
								R.string.AddFolderRecursive);
					}
					else
						menu.add(0, ADDTOPLAYLIST, 0, R.string.AddToPlaylist);
				}
			}
			else
			{
				// The root list has no ".." row, so folders start at row 0 and the boundary moves
				// down by one.
				if (selectedItem < folders.size())
				{
					menu.add(0, ADDFOLDER, 0, R.string.AddFolder);
					menu.add(0, ADDFOLDERRECURSIVE, 0,
							R.string.AddFolderRecursive);
				}
				else
					menu.add(0, ADDTOPLAYLIST, 0, R.string.AddToPlaylist);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Builds the song list on a worker thread while a progress dialog blocks the screen; the
		// result is reported by toast on the UI thread.
		case ADDFOLDER:
			songsAdded = 0;
			loadingDiag = ProgressDialog.show(Explorer.this, "",
					getString(R.string.PleaseWait), true);
			Thread addfolder = new Thread(new Runnable()
			{
				public void run()
				{
					// Row n of an album, artist or genre list is currentDbList entry n - 1. Each
					// case opens and closes its own database handle instead of using db, collects
					// the path of every song whose column equals that value, and appends them all.
					// Albums and artists are ordered by path, genres by title.
					if (isDatabaseExplorer)
					{
						switch (currentDbStatus)
						{
						case ALBUMS:
							String selection = "album = ?";
							String selectionArgs[] = new String[] { currentDbList
									.get(selectedItem - 1) };
							SQLiteDatabase mdb = openOrCreateDatabase("musicplayer",
									MODE_PRIVATE, null);
							SQLiteQueryBuilder q = new SQLiteQueryBuilder();
							q.setTables("song");
							HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
							PROJECTION_MAP.put("title", "title");
							PROJECTION_MAP.put("album", "album");
							PROJECTION_MAP.put("path", "path");
							q.setProjectionMap(PROJECTION_MAP);

							String projection[] = { "title", "album", "path" };
							Cursor songs = q.query(mdb, projection, selection,
									selectionArgs, null, null, "path");
							// With no matching song, songsAdded stays 0 and the toast says there
							// is nothing to add.
							if (songs != null && songs.getCount() > 0
									&& songs.moveToFirst())
							{
								songsAdded = songs.getCount();
								ArrayList<String> songstoadd = new ArrayList<String>();
								do
								{
									songstoadd
											.add(songs
													.getString(songs
															.getColumnIndex("path")));

								} while (songs.moveToNext());
								MusicPlayer.addItemsToPlaylist(songstoadd);
								MusicPlayer.setItemsAddedFromExplorer(true);
							}
							if (songs != null)
								songs.close();
							mdb.close();
							break;
						case ARTISTS:
							selection = "artist = ?";
							selectionArgs = new String[] { currentDbList
									.get(selectedItem - 1) };
							mdb = openOrCreateDatabase("musicplayer", MODE_PRIVATE,
									null);
							q = new SQLiteQueryBuilder();
							q.setTables("song");
							PROJECTION_MAP = new HashMap<String, String>();
							PROJECTION_MAP.put("title", "title");
							PROJECTION_MAP.put("artist", "artist");
							PROJECTION_MAP.put("path", "path");
							q.setProjectionMap(PROJECTION_MAP);

							String projection2[] = { "title", "artist", "path" };
							songs = q.query(mdb, projection2, selection,
									selectionArgs, null, null, "path");
							if (songs != null && songs.getCount() > 0
									&& songs.moveToFirst())
							{
								songsAdded = songs.getCount();
								ArrayList<String> songstoadd = new ArrayList<String>();
								do
								{
									songstoadd
											.add(songs
													.getString(songs
															.getColumnIndex("path")));

								} while (songs.moveToNext());
								MusicPlayer.addItemsToPlaylist(songstoadd);
								MusicPlayer.setItemsAddedFromExplorer(true);
							}
							if (songs != null)
								songs.close();
							mdb.close();
							break;
						case GENRE:
							selection = "genre = ?";
							selectionArgs = new String[] { currentDbList
									.get(selectedItem - 1) };
							mdb = openOrCreateDatabase("musicplayer", MODE_PRIVATE,
									null);
							q = new SQLiteQueryBuilder();
							q.setTables("song");
							PROJECTION_MAP = new HashMap<String, String>();
							PROJECTION_MAP.put("title", "title");
							PROJECTION_MAP.put("genre", "genre");
							PROJECTION_MAP.put("path", "path");
							q.setProjectionMap(PROJECTION_MAP);

							String projection3[] = { "title", "genre", "path" };
							songs = q.query(mdb, projection3, selection,
									selectionArgs, null, null, "title");
							if (songs != null && songs.getCount() > 0
									&& songs.moveToFirst())
							{
								songsAdded = songs.getCount();
								ArrayList<String> songstoadd = new ArrayList<String>();
								do
								{
									songstoadd
											.add(songs
													.getString(songs
															.getColumnIndex("path")));

								} while (songs.moveToNext());
								MusicPlayer.addItemsToPlaylist(songstoadd);
								MusicPlayer.setItemsAddedFromExplorer(true);
							}
							if (songs != null)
								songs.close();
							mdb.close();
							break;
						}
					}
					else
					{
						// In file mode a radio playlist is cleared first, so files are not mixed
						// with a stream. The count is taken as the growth of the playlist: size 5
						// before and 12 after reports 7.
						if (MusicPlayer.IsRadioPlaylist())
							MusicPlayer.clearPlaylist();
						int playlisteltnb = MusicPlayer.getPlaylist().size();
						List<String> songstoadd;
						int ind;
						if (!explorerPath.equals("/"))
						{
							// getFiles returns bare names, so each one is prefixed with the
							// folder's path; the row-to-folder offset matches the one in
							// onCreateContextMenu.
							songstoadd = getFiles(explorerPath
									+ folders.get(selectedItem - 1) + "/");
							for (ind = 0; ind < songstoadd.size(); ind++)
								songstoadd.set(ind, explorerPath
										+ folders.get(selectedItem - 1) + "/"
										+ songstoadd.get(ind));
						}
						else
						{
							songstoadd = getFiles(explorerPath
									+ folders.get(selectedItem) + "/");
							for (ind = 0; ind < songstoadd.size(); ind++)
								songstoadd.set(ind, explorerPath
										+ folders.get(selectedItem) + "/"
										+ songstoadd.get(ind));
						}
						MusicPlayer.addItemsToPlaylist(songstoadd);
						songsAdded += MusicPlayer.getPlaylist().size()
								- playlisteltnb;

					}
					MusicPlayer.setItemsAddedFromExplorer(true);
					loadingDiag.dismiss();
					// Toasts are created on the UI thread, because this worker thread has no
					// Looper.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							int duration;
							Toast toast;
							if (songsAdded > 0)
							{
								duration = Toast.LENGTH_SHORT;
								if (songsAdded == 1)
								{
									toast = Toast
											.makeText(
													Explorer.this,
													getString(R.string.AddedOneElement),
													duration);
									toast.show();
								}
								else
								{
									toast = Toast
											.makeText(
													Explorer.this,
													songsAdded + " "
															+ getString(R.string.AddedElements),
													duration);
									toast.show();
								}
							}
							else
							{
								duration = Toast.LENGTH_SHORT;
								toast = Toast.makeText(Explorer.this,
										getString(R.string.NothingToAdd),
										duration);
								toast.show();
							}
						}
					});
				}
			});
			addfolder.start();
			return true;

		case ADDFOLDERRECURSIVE:
			songsAdded = 0;
			loadingDiag = ProgressDialog.show(Explorer.this, "",
					getString(R.string.PleaseWait), true);
			Thread addfolderrecursive = new Thread(new Runnable()
			{
				public void run()
				{
					// Uses the shared songs field as the collector for getFilesRecursively, so it
					// must start empty. The files the list shows are put back afterwards, as its
					// file rows are read from songs.
					List<String> shownFiles = songs;
					songs = new ArrayList<String>();
					if (MusicPlayer.IsRadioPlaylist())
						MusicPlayer.clearPlaylist();
					if (!explorerPath.equals("/"))
						getFilesRecursively(explorerPath
								+ folders.get(selectedItem - 1) + "/");
					else
						getFilesRecursively(explorerPath
								+ folders.get(selectedItem) + "/");
					// getFilesRecursively has already prefixed each entry with its folder, so
					// songs holds full paths at this point.
					MusicPlayer.addItemsToPlaylist(songs);
					songsAdded += songs.size();
					songs = shownFiles;
					MusicPlayer.setItemsAddedFromExplorer(true);
					loadingDiag.dismiss();
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							int duration;
							Toast toast;
							if (songsAdded > 0)
							{
								duration = Toast.LENGTH_SHORT;
								if (songsAdded == 1)
								{
									toast = Toast
											.makeText(
													Explorer.this,
													getString(R.string.AddedOneElement),
													duration);
									toast.show();
								}
								else
								{
									toast = Toast
											.makeText(
													Explorer.this,
													songsAdded + " "
															+ getString(R.string.AddedElements),
													duration);
									toast.show();
								}
							}
							else
							{
								duration = Toast.LENGTH_SHORT;
								toast = Toast.makeText(Explorer.this,
										getString(R.string.NothingToAdd),
										duration);
								toast.show();
							}
						}
					});
				}
			});
			addfolderrecursive.start();
			return true;
		case ADDTOPLAYLIST:
			// At the SONGS level currentDbList holds paths, so row n adds entry n - 1 directly.
			if (isDatabaseExplorer)
			{
				if (MusicPlayer.IsRadioPlaylist())
					MusicPlayer.clearPlaylist();
				MusicPlayer.addSingleItemToPlaylist(currentDbList
						.get(selectedItem - 1));
				MusicPlayer.setItemsAddedFromExplorer(true);
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(Explorer.this,
						getString(R.string.AddedOneElement), duration);
				toast.show();
				return true;
			}
			else
			{
				if (MusicPlayer.IsRadioPlaylist())
					MusicPlayer.clearPlaylist();
				// Converts the row to a file index. Below the root it subtracts the ".." row and
				// the folders: with 2 folders, row 4 is songs entry 1. At the root only the
				// folders are subtracted.
				if (!explorerPath.equals("/"))
					MusicPlayer.addSingleItemToPlaylist(explorerPath
							+ songs.get(selectedItem - 1 - folders.size()));
				else
					MusicPlayer.addSingleItemToPlaylist(explorerPath
							+ songs.get(selectedItem - folders.size()));
				MusicPlayer.setItemsAddedFromExplorer(true);
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(Explorer.this,
						getString(R.string.AddedOneElement), duration);
				toast.show();
				return true;
			}
		case DELPLAYLIST:
			// Playlist rows have no ".." row, so the row index is the playlst index. The list is
			// rebuilt afterwards to drop the deleted file.
			File playlist_to_delete = new File("/sdcard/SwingTime/Playlists/"
					+ playlst.get(selectedItem));
			playlist_to_delete.delete();
			createPlaylistsList();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Menu groups: 0 holds the folder play commands, 1 holds Options and Back, 2 holds the
		// library create and update commands, 3 holds Play all. onPrepareOptionsMenu shows or
		// hides whole groups by mode.
		menu.add(0, PLAYFOLDER, 0, R.string.PlayFolder).setIcon(
				R.drawable.ic_menu_play_clip);
		menu.add(0, PLAYFOLDERRECURSIVE, 1, R.string.PlayFolderRecursively)
				.setIcon(R.drawable.ic_menu_play_clip);
		menu.add(3, PLAYALL, 0, R.string.PlayAll).setIcon(
				R.drawable.ic_menu_play_clip);
		menu.add(2, CREATEDB, 1, R.string.CreateLibrary).setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(2, UPDATEDB, 1, R.string.UpdateLibrary).setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(1, OPTIONS, 2, R.string.Options).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(1, BACK, 3, R.string.Back).setIcon(
				R.drawable.ic_menu_back);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Group 1 is never hidden, so Options and Back appear in every mode.
		if (isRadioExplorer || isPlaylistsExplorer)
		{
			menu.setGroupVisible(0, false);
			menu.setGroupVisible(2, false);
			menu.setGroupVisible(3, false);
		}
		else if (isDatabaseExplorer)
		{
			// Play all is offered only in the database song list, and only when it has at least
			// one song.
			if (currentDbStatus == SONGS && currentDbList.size() > 0)
				menu.setGroupVisible(3, true);
			else
				menu.setGroupVisible(3, false);
			menu.setGroupVisible(2, true);
			menu.setGroupVisible(0, false);
		}
		else
		{
			menu.setGroupVisible(0, true);
			menu.setGroupVisible(2, false);
			menu.setGroupVisible(3, false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Replaces the whole playlist with every path in the current database song list, then
		// closes the explorer.
		case PLAYALL:
			loadingDiag = ProgressDialog.show(Explorer.this, "",
					getString(R.string.PleaseWait), true);
			Thread playall = new Thread(new Runnable()
			{
				public void run()
				{
					MusicPlayer.setItemsSelectedFromExplorer(true);
					MusicPlayer.clearPlaylist();
					MusicPlayer.clearDBPlaylist();
					MusicPlayer.setIsRadioPlaylist(false);
					List<String> songsFromDb = new ArrayList<String>();
					for (int i = 0; i < currentDbList.size(); i++)
						songsFromDb.add(currentDbList.get(i));
					MusicPlayer.addItemsToPlaylist(songsFromDb);
					loadingDiag.dismiss();
					finish();
				}
			});
			playall.start();
			return true;
		// Rescans the current folder and turns each file name in songs into a full path in place,
		// then makes that list the playlist and closes the explorer.
		case PLAYFOLDER:
			loadingDiag = ProgressDialog.show(Explorer.this, "",
					getString(R.string.PleaseWait), true);
			Thread playfolder = new Thread(new Runnable()
			{
				public void run()
				{
					scanFolder();
					// An empty folder only shows a toast, and the explorer stays open.
					if (songs.size() != 0)
					{
						for (int ind = 0; ind < songs.size(); ind++)
							songs.set(ind, explorerPath + songs.get(ind));
						MusicPlayer.setIsRadioPlaylist(false);
						MusicPlayer.setItemsSelectedFromExplorer(true);
						MusicPlayer.setPlaylist(songs);
						loadingDiag.dismiss();
						finish();
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								int duration = Toast.LENGTH_SHORT;
								Toast toast = Toast.makeText(Explorer.this,
										getString(R.string.NothingToAdd),
										duration);
								toast.show();
							}
						});
					}
					loadingDiag.dismiss();
				}
			});
			playfolder.start();
			return true;
		// scanFolder refreshes folders and the list; songs is then emptied so that the recursive
		// walk collects only full paths from explorerPath downward.
		case PLAYFOLDERRECURSIVE:
			loadingDiag = ProgressDialog.show(Explorer.this, "",
					getString(R.string.PleaseWait), true);
			Thread playfolderrec = new Thread(new Runnable()
			{
				public void run()
				{
					scanFolder();
					songs.clear();
					getFilesRecursively(explorerPath);
					if (songs.size() != 0)
					{
						MusicPlayer.setIsRadioPlaylist(false);
						MusicPlayer.setItemsSelectedFromExplorer(true);
						MusicPlayer.setPlaylist(songs);
						loadingDiag.dismiss();
						finish();
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								int duration = Toast.LENGTH_SHORT;
								Toast toast = Toast.makeText(Explorer.this,
										getString(R.string.NothingToAdd),
										duration);
								toast.show();
							}
						});
					}
					loadingDiag.dismiss();
				}
			});
			playfolderrec.start();
			return true;
		case OPTIONS:
			// The options screen is started for a result, so that onActivityResult can reapply
			// theme and animation changes when it returns.
			Intent opt = new Intent(this, OptionsMenu.class);
			startActivityForResult(opt, 0);
			return true;
		case BACK:
			finish();
			return true;
		// Rebuilds the library from nothing: the song table is dropped and created again, then the
		// whole file system from "/" is scanned and every supported file is inserted.
		case CREATEDB:
			loadingDiag = ProgressDialog.show(Explorer.this, "",
					getString(R.string.PleaseWait), true);
			Thread scanDatabase = new Thread(new Runnable()
			{
				public void run()
				{
					// Looper.prepare attaches a message queue to this worker thread; it may run
					// only once per thread, which holds here because each tap starts a new thread.
					Looper.prepare();
					initializeTableFromDb(
							"song",
							"CREATE TABLE song (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT, year INTEGER, genre TEXT, tag_readed INTEGER, played_times INTEGER, last_played INTEGER, favorite INTEGER, path TEXT);");

					searchForNewAudioFiles();
					loadingDiag.dismiss();
				}
			});
			// The root list is shown before the worker starts, so no list built from the old table
			// stays on screen during the rebuild.
			createRootDatabaseList();
			currentDbStatus = ROOT_DB;
			scanDatabase.start();
			return true;
		// Refreshes the existing library on a worker thread: rows whose file is gone are removed
		// and MP3 tags are re-read.
		case UPDATEDB:
			loadingDiag = ProgressDialog.show(Explorer.this, "",
					getString(R.string.PleaseWait), true);
			scanDatabase = new Thread(new Runnable()
			{
				public void run()
				{
					Looper.prepare();
					updateNow();
					loadingDiag.dismiss();
				}
			});
			createRootDatabaseList();
			currentDbStatus = ROOT_DB;
			scanDatabase.start();
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position,
			long id)
	{
		// In the country list, row n is country n. In a station list row 0 is "..", which goes
		// back to countries, and row n plays station n - 1.
		if (isRadioExplorer)
		{
			if (isCountryList)
			{
				countryId = position;
				createRadioList(position);
				isCountryList = false;
			}
			else
			{
				if (position == 0)
				{
					isCountryList = true;
					createCountryList();
					radioListPosition = 0;
				}
				else
				{
					MusicPlayer.setItemsSelectedFromExplorer(true);
					// The current playlist is committed before it is cleared, and then replaced by
					// the single stream URL of the chosen station.
					MusicPlayer.commitPlaylist();
					MusicPlayer.clearPlaylist();
					MusicPlayer.setRadioLogo(radioStations[position - 1].getRadioLogo());
					MusicPlayer.setTitle(radioStations[position - 1].getRadioName());
					MusicPlayer.setIsRadioPlaylist(true);
					MusicPlayer.addSingleItemToPlaylist(radioStations[position - 1].getRadioUrl());
					radioListPosition = position;
					finish();
				}
			}
		}
		else
		{
			if (isPlaylistsExplorer)
			{
				loadingDiag = ProgressDialog.show(Explorer.this, "",
						getString(R.string.PleaseWait), true);
				final int finalPosition = position;
				// The chosen .m3u file is parsed off the UI thread; its media entries become the
				// new playlist and the explorer closes.
				Thread readpls = new Thread(new Runnable()
				{
					public void run()
					{
						M3uReader readPlaylist = new M3uReader("/sdcard/SwingTime/Playlists/"
										+ playlst.get(finalPosition));
						List<String> readedPlaylist = readPlaylist.parseForMedia();
						MusicPlayer.setIsRadioPlaylist(false);
						MusicPlayer.setItemsSelectedFromExplorer(true);
						MusicPlayer.setPlaylist(readedPlaylist);
						loadingDiag.dismiss();
						finish();
					}
				});
				readpls.start();
			}
			else if (isDatabaseExplorer)
			{
				// Album, artist, genre and root lists drill down or go up through
				// createListFromDB.
				if (currentDbStatus != SONGS)
					createListFromDB(position, currentDbStatus);
				else
				{
					// ".." in the song list returns to the list it came from. The genre trail is
					// checked first, then the album trail (with the artist filter if artistScanned
					// is set); with neither set, it goes to the root.
					if (position == 0)
					{
						if (genreScanned)
						{
							getListFromDb(GENRE, null, null, null, null, null);
							currentDbStatus = GENRE;
						}
						else if (albumScanned)
						{
							if (artistScanned)
							{
								getListFromDb(ALBUMS, artistSelection,
										artistSelectionArgs,
										ARTIST_PROJECTION_MAP, artistProjection,
										artistOrderBy);
								currentDbStatus = ALBUMS;
							}
							else
							{
								getListFromDb(ALBUMS, null, null, null, null,
										null);
								currentDbStatus = ALBUMS;
							}
						}
						else
						{
							createRootDatabaseList();
							currentDbStatus = ROOT_DB;
						}
					}
					else
					{
						// Tapping a song replaces the whole playlist with that one path and closes
						// the explorer.
						MusicPlayer.setItemsSelectedFromExplorer(true);
						MusicPlayer.clearPlaylist();
						MusicPlayer.clearDBPlaylist();
						MusicPlayer.setIsRadioPlaylist(false);
						MusicPlayer.addSingleItemToPlaylist(currentDbList
								.get(position - 1));
						finish();
					}
				}
			}
			else
			{
				if (!explorerPath.equals("/"))
				{
					if (position == 0)
					{
						// ".." moves to the parent of home. A parent of "/" becomes "/" rather
						// than "//": "/sdcard/Music/" goes to "/sdcard/", and "/sdcard/" goes to
						// "/".
						File f = new File(home.getParent());
						if (!f.exists())
							explorerPath = "/";
						else
						{
							if (!home.getParent().equals("/"))
								explorerPath = home.getParent() + "/";
							else
								explorerPath = "/";
						}
						scanFolder();
						if (animEnabled)
							getListView().setLayoutAnimation(animController);
						setListAdapter(itemsAdapter);
						explorerListPosition = 0;
					}
					else
					{
						// The same split as the context menu: rows 1 to folders.size() open a
						// folder, and later rows play a file.
						if (position < folders.size() + 1)
						{
							explorerPath = explorerPath
									+ folders.get(position - 1) + "/";
							scanFolder();
							if (animEnabled)
								getListView().setLayoutAnimation(
										animController);
							setListAdapter(itemsAdapter);
							explorerListPosition = 0;
						}
						else
						{
							MusicPlayer.setItemsSelectedFromExplorer(true);
							MusicPlayer.clearPlaylist();
							MusicPlayer.clearDBPlaylist();
							MusicPlayer.setIsRadioPlaylist(false);
							MusicPlayer
									.addSingleItemToPlaylist(explorerPath
											+ songs.get(position - 1
													- folders.size()));
							explorerListPosition = position;
							finish();
						}
					}
				}
				else
				{
					// At the root there is no ".." row, so row n below folders.size() is folder n.
					if (position < folders.size())
					{
						explorerPath = explorerPath + folders.get(position)
								+ "/";
						scanFolder();
						if (animEnabled)
							getListView()
									.setLayoutAnimation(animController);
						setListAdapter(itemsAdapter);
						explorerListPosition = 0;
					}
					else
					{
						MusicPlayer.setItemsSelectedFromExplorer(true);
						MusicPlayer.clearPlaylist();
						MusicPlayer.clearDBPlaylist();
						MusicPlayer.setIsRadioPlaylist(false);
						MusicPlayer.addSingleItemToPlaylist(explorerPath
								+ songs.get(position - folders.size()));
						explorerListPosition = position;
						finish();
					}
				}
			}

		}
	}

	/**
	 * Drills down or goes up from a database list. position is the clicked row, current_status the
	 * level it was clicked in, and row 0 is "..". The new list is built by getListFromDb and
	 * recorded in currentDbStatus.
	 */
	public void createListFromDB(int position, int current_status)
	{
		String selection, orderBy;
		String selectionArgs[];

		switch (current_status)
		{
		// Entering from the root starts a new trail, so all trail flags are cleared. Because
		// levels equal root row indexes, the row itself becomes the new level.
		case ROOT_DB:
			genreScanned = false;
			artistScanned = false;
			albumScanned = false;
			yearScanned = false;
			getListFromDb(OPTIONS_DB_LIST[position], null, null, null, null,
					null);
			currentDbStatus = position;
			break;
		case SONGS:
			if (position == 0)
			{
				if (genreScanned)
				{
					getListFromDb(GENRE, null, null, null, null, null);
					currentDbStatus = GENRE;
				}
				else if (albumScanned)
				{
					if (artistScanned)
					{
						getListFromDb(ALBUMS, artistSelection,
								artistSelectionArgs, ARTIST_PROJECTION_MAP,
								artistProjection, artistOrderBy);
						currentDbStatus = ALBUMS;
					}
					else
					{
						getListFromDb(ALBUMS, null, null, null, null, null);
						currentDbStatus = ALBUMS;
					}
				}
				else
				{
					createRootDatabaseList();
					currentDbStatus = ROOT_DB;
				}
			}
			else
			{
				if (currentDbStatus == current_status)
				{
					if (MusicPlayer.IsRadioPlaylist())
						MusicPlayer.clearPlaylist();
					MusicPlayer.addSingleItemToPlaylist(currentDbList
							.get(position - 1));
					MusicPlayer.setItemsAddedFromExplorer(true);
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(Explorer.this,
							getString(R.string.AddedOneElement), duration);
					toast.show();
				}
				else
				{
					orderBy = "title ASC";
					selection = "title LIKE ?";
					selectionArgs = new String[] { currentDbList
							.get(position - 1) };
					getListFromDb(SONGS, selection, selectionArgs, null, null,
							orderBy);
					currentDbStatus = SONGS;
				}
			}
			break;
		// ".." from albums goes back to the artist's list if the albums were reached through an
		// artist, otherwise to the root.
		case ALBUMS:
			loadingDiag = ProgressDialog.show(Explorer.this, "",
					getString(R.string.PleaseWait));
			if (position == 0)
			{
				albumScanned = false;
				if (artistScanned)
				{
					getListFromDb(ARTISTS, null, null, null, null, null);
					currentDbStatus = ARTISTS;
				}
				else
				{
					createRootDatabaseList();
					currentDbStatus = ROOT_DB;
				}
			}
			else
			{
				// Opening an album lists its songs in path order and sets albumScanned, so ".." in
				// that song list returns here.
				if (currentDbStatus == current_status)
				{
					HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
					PROJECTION_MAP.put("title", "title");
					PROJECTION_MAP.put("album", "album");
					String projection[] = { "title", "album" };
					orderBy = "path";
					selection = "album LIKE ?";
					selectionArgs = new String[] { currentDbList
							.get(position - 1) };
					getListFromDb(SONGS, selection, selectionArgs,
							PROJECTION_MAP, projection, orderBy);
					currentDbStatus = SONGS;
					albumScanned = true;
				}
				else
				{
					HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
					PROJECTION_MAP.put("album", "album");
					String projection[] = { "album" };
					orderBy = "album";
					selection = "album LIKE ?";
					selectionArgs = new String[] { currentDbList
							.get(position - 1) };
					getListFromDb(ALBUMS, selection, selectionArgs,
							PROJECTION_MAP, projection, orderBy);
					currentDbStatus = ALBUMS;
				}
			}
			loadingDiag.dismiss();
			break;
		// ".." from artists always goes to the root, clearing the artist trail.
		case ARTISTS:
			loadingDiag = ProgressDialog.show(Explorer.this, "",
					getString(R.string.PleaseWait));
			if (position == 0)
			{
				artistScanned = false;
				createRootDatabaseList();
				currentDbStatus = ROOT_DB;
			}
			else
			{
				// Opening an artist lists its albums. The query is also saved in the artist
				// fields, so the same filtered album list can be rebuilt when leaving an album's
				// songs.
				if (currentDbStatus == current_status)
				{
					HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
					PROJECTION_MAP.put("album", "album");
					PROJECTION_MAP.put("artist", "artist");
					String projection[] = { "album", "artist" };
					orderBy = "album";
					selection = "artist LIKE ?";
					selectionArgs = new String[] { currentDbList
							.get(position - 1) };
					artistSelection = selection;
					artistSelectionArgs = selectionArgs;
					ARTIST_PROJECTION_MAP = PROJECTION_MAP;
					artistProjection = projection;
					artistOrderBy = orderBy;
					artistPosition = position;
					getListFromDb(ALBUMS, selection, selectionArgs,
							PROJECTION_MAP, projection, orderBy);
					currentDbStatus = ALBUMS;
					artistScanned = true;
				}
				else
				{
					HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
					PROJECTION_MAP.put("artist", "artist");
					String projection[] = { "artist" };
					orderBy = "artist";
					selection = "artist LIKE ?";
					selectionArgs = new String[] { currentDbList
							.get(position - 1) };
					getListFromDb(ARTISTS, selection, selectionArgs,
							PROJECTION_MAP, projection, orderBy);
					currentDbStatus = ARTISTS;
				}
			}
			loadingDiag.dismiss();
			break;
		// ".." from genres always goes to the root, clearing the genre trail.
		case GENRE:
			loadingDiag = ProgressDialog.show(Explorer.this, "",
					getString(R.string.PleaseWait));
			if (position == 0)
			{
				genreScanned = false;
				createRootDatabaseList();
				currentDbStatus = ROOT_DB;
			}
			else
			{
				// Opening a genre lists its songs by title and sets genreScanned, so ".." in that
				// song list returns to the genre list.
				if (currentDbStatus == current_status)
				{
					HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
					PROJECTION_MAP.put("title", "title");
					PROJECTION_MAP.put("genre", "genre");
					String projection[] = { "title", "genre" };
					orderBy = "title ASC";
					selection = "genre LIKE ?";
					selectionArgs = new String[] { currentDbList
							.get(position - 1) };
					getListFromDb(SONGS, selection, selectionArgs,
							PROJECTION_MAP, projection, orderBy);
					currentDbStatus = SONGS;
					genreScanned = true;
				}
				else
				{
					HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
					PROJECTION_MAP.put("genre", "genre");
					String projection[] = { "genre" };
					orderBy = "genre";
					selection = "genre LIKE ?";
					selectionArgs = new String[] { currentDbList
							.get(position - 1) };
					getListFromDb(GENRE, selection, selectionArgs,
							PROJECTION_MAP, projection, orderBy);
					currentDbStatus = GENRE;
				}
			}
			loadingDiag.dismiss();
			break;
		}
	}

	/**
	 * Rebuilds the database list for list_id: a ".." row, then one row per result. currentDbList
	 * gets the path (songs) or the raw column value (others). When PROJECTION_MAP is null, the
	 * album, artist and genre cases use a default distinct query on their own column.
	 */
	public void getListFromDb(int list_id, String selection,
			String[] selectionArgs, HashMap<String, String> PROJECTION_MAP,
			String[] projection, String orderBy)
	{
		itemsList.clear();
		currentDbList.clear();
		HashMap<String, String> item;
		switch (list_id)
		{
		case SONGS:
			// Songs are read through the content provider rather than through db, so this level
			// works without the field db.
			Cursor paths = getContentResolver().query(
					MusicPlayerDatabase.SongStructure.CONTENT_URI, MusicPlayerDatabase.SongStructure.SONG_PROJECTION,
					selection, selectionArgs, orderBy);
			HashMap<String, String> up = new HashMap<String, String>();
			up.put("Pic", Integer.toString(R.drawable.up));
			up.put("Value", "..");
			itemsList.add(up);
			if (paths != null && paths.getCount() > 0 && paths.moveToFirst())
			{
				do
				{
					item = new HashMap<String, String>();
					item.put("Pic", Integer.toString(R.drawable.mp3));
					String value = paths.getString(paths
							.getColumnIndex("title"));
					// Songs without a title show a localized "unknown" label, while the path
					// stored in currentDbList stays usable.
					if (TextUtils.isEmpty(value))
						item.put("Value", getString(R.string.UnknownTitle));
					else
						item.put("Value", value);
					currentDbList
							.add(paths.getString(paths
									.getColumnIndex("path")));
					itemsList.add(item);
				} while (paths.moveToNext());
			}
			if (paths != null)
				paths.close();
			setListAdapter(itemsAdapter);
			if (animEnabled)
				getListView().setLayoutAnimation(animController);
			break;

		case ALBUMS:
			Cursor albums;
			if (PROJECTION_MAP != null)
				albums = query_distinct("song", PROJECTION_MAP,
						projection, selection, selectionArgs, orderBy);
			else
			{
				PROJECTION_MAP = new HashMap<String, String>();
				PROJECTION_MAP.put("album", "album");
				projection = new String[] { "album" };
				orderBy = "album";
				albums = query_distinct("song", PROJECTION_MAP,
						projection, selection, selectionArgs, orderBy);
			}
			up = new HashMap<String, String>();
			up.put("Pic", Integer.toString(R.drawable.up));
			up.put("Value", "..");
			itemsList.add(up);
			if (albums != null && albums.getCount() > 0 && albums.moveToFirst())
			{
				do
				{
					item = new HashMap<String, String>();
					item.put("Pic", Integer.toString(R.drawable.album));
					String value = albums.getString(albums
							.getColumnIndex("album"));
					if (TextUtils.isEmpty(value))
						item.put("Value",
								getResources().getString(R.string.UnknownAlbum));
					else
						item.put("Value", value);
					// The raw value is stored even when empty, so drilling into an "unknown" row
					// queries by the stored value and not by the label.
					currentDbList.add(value);
					itemsList.add(item);
				} while (albums.moveToNext());
			}
			if (albums != null)
				albums.close();
			setListAdapter(itemsAdapter);
			if (animEnabled)
				getListView().setLayoutAnimation(animController);
			break;

		case ARTISTS:
			Cursor artists;
			if (PROJECTION_MAP != null)
				artists = query_distinct("song", PROJECTION_MAP,
						projection, selection, selectionArgs, orderBy);
			else
			{
				PROJECTION_MAP = new HashMap<String, String>();
				PROJECTION_MAP.put("artist", "artist");
				projection = new String[] { "artist" };
				orderBy = "artist";
				artists = query_distinct("song", PROJECTION_MAP,
						projection, selection, selectionArgs, orderBy);
			}
			up = new HashMap<String, String>();
			up.put("Pic", Integer.toString(R.drawable.up));
			up.put("Value", "..");
			itemsList.add(up);
			if (artists != null && artists.getCount() > 0
					&& artists.moveToFirst())
			{
				do
				{
					item = new HashMap<String, String>();
					item.put("Pic", Integer.toString(R.drawable.artist));
					String value = artists.getString(artists
							.getColumnIndex("artist"));
					if (TextUtils.isEmpty(value))
						item.put("Value",
								getResources().getString(R.string.UnknownArtist));
					else
						item.put("Value", value);
					currentDbList.add(value);
					itemsList.add(item);
				} while (artists.moveToNext());
			}
			if (artists != null)
				artists.close();
			setListAdapter(itemsAdapter);
			if (animEnabled)
				getListView().setLayoutAnimation(animController);
			break;

		case GENRE:
			Cursor genres;
			if (PROJECTION_MAP != null)
				genres = query_distinct("song", PROJECTION_MAP,
						projection, selection, selectionArgs, orderBy);
			else
			{
				// Unlike albums and artists, the default genre query keeps the orderBy it was
				// given; every call passes null here, so no ORDER BY is applied.
				PROJECTION_MAP = new HashMap<String, String>();
				PROJECTION_MAP.put("genre", "genre");
				projection = new String[] { "genre" };
				genres = query_distinct("song", PROJECTION_MAP,
						projection, selection, selectionArgs, orderBy);
			}
			up = new HashMap<String, String>();
			up.put("Pic", Integer.toString(R.drawable.up));
			up.put("Value", "..");
			itemsList.add(up);
			if (genres != null && genres.getCount() > 0 && genres.moveToFirst())
			{
				do
				{
					item = new HashMap<String, String>();
					item.put("Pic", Integer.toString(R.drawable.genre));
					String value = genres.getString(genres
							.getColumnIndex("genre"));
					if (TextUtils.isEmpty(value))
						item.put("Value",
								getResources().getString(R.string.UnknownGenre));
					else
						item.put("Value", value);
					currentDbList.add(value);
					itemsList.add(item);
				} while (genres.moveToNext());
			}
			if (genres != null)
				genres.close();
			setListAdapter(itemsAdapter);
			if (animEnabled)
				getListView().setLayoutAnimation(animController);
			break;
		default:
			// A list id outside the four levels closes the activity.
			finish();
			break;
		}
	}

	/**
	 * Runs a SELECT DISTINCT on db through the projection map, so only the mapped columns can be
	 * requested. db must be open; any exception is printed and null is returned, which every
	 * caller checks for.
	 */
	private Cursor query_distinct(String table,
			HashMap<String, String> PROJECTION_MAP, String projection[],
			String selection, String selectionArgs[], String orderBy)
	{
		Cursor c = null;
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();

		q.setTables(table);
		q.setDistinct(true);
		q.setProjectionMap(PROJECTION_MAP);

		try
		{
			c = q.query(db, projection, selection, selectionArgs, null,
					null, orderBy);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Fixed root menu in the order SONGS, ALBUMS, ARTISTS, GENRE, matching the level constants. It
	 * has no ".." row and leaves currentDbList untouched, since root rows map through
	 * OPTIONS_DB_LIST instead.
	 */
	public void createRootDatabaseList()
	{
		itemsList.clear();
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("Pic", Integer.toString(R.drawable.mp3));
		item.put("Value", getString(R.string.Songs));
		itemsList.add(item);

		HashMap<String, String> item1 = new HashMap<String, String>();
		item1.put("Pic", Integer.toString(R.drawable.album));
		item1.put("Value", getString(R.string.Albums));
		itemsList.add(item1);

		HashMap<String, String> item2 = new HashMap<String, String>();
		item2.put("Pic", Integer.toString(R.drawable.artist));
		item2.put("Value", getString(R.string.Artists));
		itemsList.add(item2);
		
		HashMap<String, String> item3 = new HashMap<String, String>();
		item3.put("Pic", Integer.toString(R.drawable.genre));
		item3.put("Value", getString(R.string.Genres));
		itemsList.add(item3);
		
		setListAdapter(itemsAdapter);
		if (animEnabled)
			getListView().setLayoutAnimation(animController);
		currentDbStatus = ROOT_DB;
	}

	/**
	 * Lists the .m3u files of the fixed playlists folder, in the order File.listFiles returns
	 * them. playlst and the rows share the same index.
	 */
	public void createPlaylistsList()
	{
		itemsList.clear();
		playlst.clear();

		File file = new File("/sdcard/SwingTime/Playlists/");

		playlst = new ArrayList<String>();
		for (File f : file.listFiles(new PlaylistFileExt()))
			playlst.add(f.getName());

		for (int ind = 0; ind < playlst.size(); ind++)
		{
			HashMap<String, String> items = new HashMap<String, String>();
			items.put("Pic", Integer.toString(R.drawable.mp3));
			items.put("Value", playlst.get(ind));
			itemsList.add(items);
		}
		setListAdapter(itemsAdapter);
		if (animEnabled)
			getListView().setLayoutAnimation(animController);
	}

	/**
	 * Builds rows for the distinct artist values of the song table on its own connection, showing
	 * a null value as the unknown-artist label. It adds no ".." row and does not fill
	 * currentDbList.
	 */
	public void createArtistsList()
	{
		itemsList.clear();
		List<String> artists = new ArrayList<String>();
		String selection;
		String[] selectionArgs;
		HashMap<String, String> item;
		HashMap<String, String> SONG_PROJECTION_MAP = new HashMap<String, String>();
		SONG_PROJECTION_MAP.put("artist", "artist");
		selection = "artist" + " <> ?";
		selectionArgs = new String[] { "''" };

		SQLiteDatabase db = openOrCreateDatabase("musicplayer", MODE_PRIVATE, null);
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.setTables("song");
		q.setDistinct(true);
		q.setProjectionMap(SONG_PROJECTION_MAP);

		Cursor songs = q.query(db, new String[] { "artist" }, selection,
				selectionArgs, null, null, null);

		if (songs != null && songs.getCount() > 0 && songs.moveToFirst())
		{
			do
			{
				artists.add(songs.getString(songs.getColumnIndex("artist")));
			} while (songs.moveToNext());
			songs.close();
			db.close();
		}

		for (int ind = 0; ind < artists.size(); ind++)
		{
			item = new HashMap<String, String>();
			item.put("Pic", Integer.toString(R.drawable.artist));
			String value = artists.get(ind);
			if (value == null)
				item.put("Value",
						getResources().getString(R.string.UnknownArtist));
			else
				item.put("Value", artists.get(ind));
			itemsList.add(item);
		}

		setListAdapter(itemsAdapter);
		if (animEnabled)
			getListView().setLayoutAnimation(animController);
	}

	/**
	 * Builds rows for the distinct albums whose artist matches the argument with LIKE, on its own
	 * connection; null names show as the unknown-album label.
	 */
	public void createAlbumsList(String artist)
	{
		itemsList.clear();
		List<String> albums = new ArrayList<String>();
		String selection;
		String[] selectionArgs;
		HashMap<String, String> item;

		HashMap<String, String> SONG_PROJECTION_MAP = new HashMap<String, String>();
		SONG_PROJECTION_MAP.put("album", "album");
		SONG_PROJECTION_MAP.put("artist", "artist");
		selection = "artist" + " LIKE ?";
		selectionArgs = new String[] { artist };

		SQLiteDatabase db = openOrCreateDatabase("musicplayer", MODE_PRIVATE, null);
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.setTables("song");
		q.setDistinct(true);
		q.setProjectionMap(SONG_PROJECTION_MAP);

		Cursor albumc = q.query(db, new String[] { "album", "artist" },
				selection, selectionArgs, null, null, null);
		if (albumc != null && albumc.getCount() > 0 && albumc.moveToFirst())
		{
			do
			{
				albums.add(albumc.getString(albumc.getColumnIndex("album")));
			} while (albumc.moveToNext());
			albumc.close();
			db.close();
		}

		for (int ind = 0; ind < albums.size(); ind++)
		{
			item = new HashMap<String, String>();
			item.put("Pic", Integer.toString(R.drawable.album));
			String value = albums.get(ind);
			if (value == null)
				item.put("Value",
						getResources().getString(R.string.UnknownAlbum));
			else
				item.put("Value", albums.get(ind));
			itemsList.add(item);
		}
		setListAdapter(itemsAdapter);
		if (animEnabled)
			getListView().setLayoutAnimation(animController);
	}

	/**
	 * Builds song rows, in descending title order, for one artist and album matched with LIKE
	 * through the content provider. Titles and paths are read but only titles reach the rows.
	 */
	public void createSongsList(String artist, String album)
	{
		itemsList.clear();
		List<String[]> songs = new ArrayList<String[]>();
		String selection;
		String[] selectionArgs;

		selection = "artist LIKE ? AND album LIKE ?";
		selectionArgs = new String[] { artist, album };
		Cursor songc = getContentResolver().query(
				MusicPlayerDatabase.SongStructure.CONTENT_URI, MusicPlayerDatabase.SongStructure.SONG_PROJECTION, selection,
				selectionArgs, "title DESC");
		if (songc != null && songc.getCount() > 0 && songc.moveToFirst())
		{
			do
			{
				String[] item = {
						songc.getString(songc.getColumnIndex("title")),
						songc.getString(songc.getColumnIndex("path")) };
				songs.add(item);
			} while (songc.moveToNext());
			songc.close();
		}

		for (int ind = 0; ind < songs.size(); ind++)
		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("Pic", Integer.toString(R.drawable.mp3));
			String value = songs.get(ind)[0];
			if (value == null)
				item.put("Value",
						getResources().getString(R.string.UnknownTitle));
			else
				item.put("Value", songs.get(ind)[0]);
			itemsList.add(item);
		}
		setListAdapter(itemsAdapter);
		if (animEnabled)
			getListView().setLayoutAnimation(animController);
	}

	/**
	 * One row per country, in radioList order, so the clicked row is the country index. Known
	 * country codes get a flag drawable and any other code gets a folder icon.
	 */
	public void createCountryList()
	{
		itemsList.clear();
		HashMap<String, String> item;
		for (int ind = 0; ind < radioList.countries.size(); ind++)
		{
			item = new HashMap<String, String>();
			String name = radioList.countries.get(ind).getCountryName();
			if (name.equals("BE"))
				item.put("Pic", Integer.toString(R.drawable.country_be));
			else if (name.equals("CH"))
				item.put("Pic", Integer.toString(R.drawable.country_ch));
			else if (name.equals("ES"))
				item.put("Pic", Integer.toString(R.drawable.country_es));
			else if (name.equals("FR"))
				item.put("Pic", Integer.toString(R.drawable.country_fr));
			else if (name.equals("UK"))
				item.put("Pic", Integer.toString(R.drawable.country_uk));
			else if (name.equals("US"))
				item.put("Pic", Integer.toString(R.drawable.country_us));
			else
				item.put("Pic", Integer.toString(R.drawable.folder));
			item.put("Value", radioList.countries.get(ind).getCountryName());
			itemsList.add(item);
		}
		setListAdapter(itemsAdapter);
		if (animEnabled)
			getListView().setLayoutAnimation(animController);
	}

	/**
	 * Shows ".." and then one row per station of the given country. radioStations is cached so
	 * that onListItemClick can map row n to station n - 1.
	 */
	public void createRadioList(int country)
	{
		itemsList.clear();
		HashMap<String, String> item;
		HashMap<String, String> items = new HashMap<String, String>();
		items.put("Pic", Integer.toString(R.drawable.up));
		items.put("Value", "..");
		itemsList.add(items);
		radioStations = radioList.radios_list.get(radioList.countries.get(country).getCountryName());
		// The loop bound re-reads the same map entry, so it equals radioStations.length.
		for (int ind = 0; ind < radioList.radios_list.get(radioList.countries.get(country).getCountryName()).length; ind++)
		{
			item = new HashMap<String, String>();
			item.put("Pic", Integer.toString(R.drawable.radio));
			item.put("Value", radioStations[ind].getRadioName());
			itemsList.add(item);
		}
		setListAdapter(itemsAdapter);
		if (animEnabled)
			getListView().setLayoutAnimation(animController);
	}

	/**
	 * Rebuilds the file lists for explorerPath: ".." (except at the root), then sorted folders,
	 * then sorted supported files, with folders and songs kept in step with the rows. It does not
	 * set the adapter; callers do that.
	 */
	public void scanFolder()
	{
		int ind;
		home = new File(explorerPath);
		folders.clear();
		songs.clear();
		itemsList.clear();
		if (!explorerPath.equals("/"))
		{
			HashMap<String, String> items = new HashMap<String, String>();
			items.put("Pic", Integer.toString(R.drawable.up));
			items.put("Value", "..");
			itemsList.add(items);
		}
		folders.addAll(getDirectories(explorerPath));
		for (ind = 0; ind < folders.size(); ind++)
		{
			HashMap<String, String> items = new HashMap<String, String>();
			items.put("Pic", Integer.toString(R.drawable.folder));
			items.put("Value", folders.get(ind));
			itemsList.add(items);
		}
		songs.addAll(getFiles(explorerPath));
		for (ind = 0; ind < songs.size(); ind++)
		{
			HashMap<String, String> items = new HashMap<String, String>();
			items.put("Pic", Integer.toString(R.drawable.mp3));
			items.put("Value", songs.get(ind));
			itemsList.add(items);
		}
	}

	/**
	 * Names of the children accepted by the Folders filter, sorted in natural String order, where
	 * uppercase letters sort before lowercase.
	 */
	public List<String> getDirectories(String folder)
	{
		File file = new File(folder);
		List<String> folders = new ArrayList<String>();
		for (File f : file.listFiles(foldersFilter))
			folders.add(f.getName());
		Collections.sort(folders);
		return folders;
	}

	/**
	 * Names of the children accepted by SupportedExtensions, sorted. An all-uppercase .WAV, .OGG
	 * or .MP3 suffix is lowercased, so "Song.MP3" is listed as "Song.mp3" and later ".mp3" checks
	 * match it; mixed case such as ".Mp3" is kept as it is.
	 */
	public List<String> getFiles(String folder)
	{
		File file = new File(folder);
		List<String> files = new ArrayList<String>();
		for (File f : file.listFiles(extensions))
		{
			if (f.getName().endsWith(".WAV"))
				files.add(f.getName().substring(0, f.getName().length() - 4)
						+ ".wav");
			else if (f.getName().endsWith(".OGG"))
				files.add(f.getName().substring(0, f.getName().length() - 4)
						+ ".ogg");
			else if (f.getName().endsWith(".MP3"))
				files.add(f.getName().substring(0, f.getName().length() - 4)
						+ ".mp3");
			else files.add(f.getName());
		}
		Collections.sort(files);
		return files;
	}

	/**
	 * Depth-first walk that appends full paths to songs without clearing it, so callers must empty
	 * songs first. Subfolders are walked before the folder's own files: with "/a/b/x.mp3" and
	 * "/a/y.mp3", walking "/a/" adds x before y.
	 */
	public void getFilesRecursively(String folder)
	{
		List<String> folders = new ArrayList<String>();
		List<String> files = new ArrayList<String>();
		folders = getDirectories(folder);
		int ind;
		for (ind = 0; ind < folders.size(); ind++)
			getFilesRecursively(folder + folders.get(ind) + "/");
		files = getFiles(folder);
		if (files.size() != 0)
		{
			for (ind = 0; ind < files.size(); ind++)
				files.set(ind, folder + files.get(ind));
			songs.addAll(files);
		}
	}

	/**
	 * Accepts any entry whose name ends in lowercase ".m3u".
	 */
	public class PlaylistFileExt implements FileFilter
	{
		public boolean accept(File path)
		{
			return path.getName().endsWith(".m3u");
		}
	}

	/**
	 * Runs when the options screen returns. It reloads the animation setting, tab drawables and
	 * colours, and sets the adapter again so that ExplorerAdapter redraws every row with the new
	 * text colours.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		setListAdapter(itemsAdapter);
		animEnabled = MusicPlayer.isAnimationsEnabled();

		// Set Bitmaps from static var
		buttons = MusicPlayer.getExplorerBitmaps();
		indicatorBmp = buttons[0];
		sdBtBmp = buttons[1];
		sdHighlightedBtBmp = buttons[2];
		playlistBtBmp = buttons[3];
		playlistHighlightedBtBmp = buttons[4];
		radioBtBmp = buttons[5];
		radioHighlightedBtBmp = buttons[6];
		databaseBtBmp = buttons[7];
		databaseHighlightedBtBmp = buttons[8];
		database.setImageDrawable(databaseBtBmp);
		radio.setImageDrawable(radioBtBmp);
		sdcard.setImageDrawable(sdBtBmp);
		playlists.setImageDrawable(playlistBtBmp);
		indicator.setImageDrawable(indicatorBmp);

		explorerLayout.setBackgroundColor(MusicPlayer.getBG1());
		explorerListLayout.setBackgroundResource(MusicPlayer.getBgResourceName());

		// Empty list TextView
		itemEmpty.setTextColor(MusicPlayer.getTXT1());
		itemEmpty.setShadowLayer(2, 1, 1, MusicPlayer.getTXT1S());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Adds the three mode flags to the bundle before the superclass stores its view state.
		savedInstanceState.putBoolean("isRadioExplorer", isRadioExplorer);
		savedInstanceState.putBoolean("isCountryList", isCountryList);
		savedInstanceState.putBoolean("isDatabaseExplorer", isDatabaseExplorer);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		// Saves every value that onCreate reads back, so the next launch reopens the same mode,
		// folder, country, scroll rows and indicator spot. commit writes the preferences
		// synchronously before the database is closed.
		super.onDestroy();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ExplorerPath", explorerPath);
		editor.putBoolean("isRadioExplorer", isRadioExplorer);
		editor.putBoolean("isCountryList", isCountryList);
		editor.putInt("CountryId", countryId);
		editor.putInt("ExplorerListPosition", explorerListPosition);
		editor.putInt("RadioListPosition", radioListPosition);
		editor.putBoolean("isPlaylistsExplorer", isPlaylistsExplorer);
		editor.putFloat("IndicatorPosition", POS_CURRENT);
		editor.putBoolean("isDatabaseExplorer", isDatabaseExplorer);
		editor.commit();
		
		if (db != null && db.isOpen())
			db.close();
	}

	/**
	 * Posted to the UI thread by searchForNewAudioFiles to show "n of total" in the progress
	 * dialog, reading songProcessedNb and songs.size().
	 */
	private Runnable addingFilesProgress = new Runnable()
	{
		public void run()
		{
			loadingDiag.setMessage(getString(R.string.AddingFiles) + " " + songProcessedNb + " "
					+ getString(R.string.Of) + " " + songs.size());
		}
	};

	/**
	 * Collects every supported file under "/" into songs, then checks each path in turn. Paths not
	 * yet in the song table are inserted with play counters reset; MP3 files also get title,
	 * album, artist, genre and year from their tags. Progress is posted once per file, before that
	 * file is checked.
	 */
	private void searchForNewAudioFiles()
	{
		int newfounded_media = 0;

		songs.clear();
		getFilesRecursively("/");

		songProcessedNb = 0;
		while (songProcessedNb < songs.size())
		{
			runOnUiThread(addingFilesProgress);
			String selection = "path = ?";
			String[] selectionArgs = { songs.get(songProcessedNb) };

			Cursor exists = getContentResolver().query(
					MusicPlayerDatabase.SongStructure.CONTENT_URI, MusicPlayerDatabase.SongStructure.SONG_PROJECTION,
					selection, selectionArgs, null);
			// A path already in the table is skipped, so repeated scans do not duplicate rows.
			if (exists == null || exists.getCount() == 0) // We can add the new song to the DB
			{
				Song newSong = new Song(songs.get(songProcessedNb));
				newSong.setLastPlayed(0L);
				newSong.setPlayedTimes(0);
				newSong.setTagReaded(false);

				if (songs.get(songProcessedNb).endsWith(".mp3"))
				{
					Mp3TagReader tagReader = new Mp3TagReader(songs
							.get(songProcessedNb));
					newSong.setTitle(tagReader.getTrackTitle());
					newSong.setAlbum(tagReader.getTrackAlbum());
					newSong.setArtist(tagReader.getTrackArtist());
					newSong.setGenre(tagReader.getTrackGenre());
					newSong.setYear(tagReader.getTrackYear());

					newSong.setFavorite(0);
				}
				ContentValues newRecord = new ContentValues();
				newRecord.put("title", newSong.getTitle());
				newRecord.put("artist", newSong.getArtist());
				newRecord.put("album", newSong.getAlbum());
				newRecord.put("year", newSong.getYear());
				newRecord.put("genre", newSong.getGenre());
				newRecord.put("tag_readed", newSong.getTagReaded() ? 1 : 0);
				newRecord.put("played_times", newSong.getPlayedTimes());
				newRecord.put("last_played", newSong.getLastPlayed());
				newRecord.put("favorite", newSong.getFavorite());
				newRecord.put("path", newSong.getPath());

				// The provider returns the new row's URI, whose last segment is parsed as the
				// song's id.
				newSong.setId(Integer.parseInt(getContentResolver().insert(
						MusicPlayerDatabase.SongStructure.CONTENT_URI, newRecord).getLastPathSegment()
						.toString()));

				if (newSong.getId() >= 0)
					newfounded_media++;
			}
			if (exists != null)
				exists.close();

			songProcessedNb++;
		}
	}
	
	/**
	 * Walks every library row in path order. A row whose file no longer exists is deleted,
	 * together with the playlist rows that point to its id. For an existing MP3 the tags are
	 * re-read and written back by path. Other existing files are left unchanged.
	 */
	private void updateNow()
	{
		int updatedfiles = 0, deletedfiles = 0;
		Cursor allsongs = null;
		allsongs = getContentResolver().query(
				MusicPlayerDatabase.SongStructure.CONTENT_URI,
				MusicPlayerDatabase.SongStructure.SONG_PROJECTION, null, null,
				"path");
		if (allsongs != null && allsongs.getCount() > 0
				&& allsongs.moveToFirst())
		{
			do
			{
				String path = allsongs.getString(allsongs
						.getColumnIndex("path"));
				File file = new File(path);

				if (!file.exists())
				{
					// Delete the record from the database
					String where = "id_song = ?";
					// The same id serves both deletes: first as id_song in the playlist table,
					// then as _id in the song table.
					String[] selectionArgs = new String[] { allsongs.getString(allsongs
							.getColumnIndex("_id")) };
					getContentResolver().delete(
							MusicPlayerDatabase.PlaylistStructure.CONTENT_URI, where,
							selectionArgs);
					where = "_id = ?";
					deletedfiles += getContentResolver().delete(
							MusicPlayerDatabase.SongStructure.CONTENT_URI, where,
							selectionArgs);
				}
				else
				{
					if (path.endsWith(".mp3"))
					{
						// Update song tags
						Mp3TagReader tags = new Mp3TagReader(path);

						Song updateSong = new Song(path);
						updateSong.setTitle(tags.getTrackTitle());
						updateSong.setAlbum(tags.getTrackAlbum());
						updateSong.setArtist(tags.getTrackArtist());
						updateSong.setYear(tags.getTrackYear());
						updateSong.setGenre(tags.getTrackGenre());
						updateSong.setTagReaded(true);

						ContentValues values = new ContentValues();
						values.put("title", updateSong.getTitle());
						values.put("album", updateSong.getAlbum());
						values.put("artist", updateSong.getArtist());
						values.put("year", updateSong.getYear());
						values.put("genre", updateSong.getGenre());
						values.put("tag_readed", updateSong
								.getTagReaded() ? 1 : 0);

						updatedfiles += getContentResolver().update(
								MusicPlayerDatabase.SongStructure.CONTENT_URI, values, "path = ?", new String[] { path });
					}
				}
			} while (allsongs.moveToNext());
		}
		if (allsongs != null)
			allsongs.close();
	}

	/**
	 * Drops tableName if present and runs the given CREATE statement, which discards every
	 * existing row. Errors are printed, and the handle is closed in finally either way.
	 */
	private void initializeTableFromDb(String tableName, String tableStructure)
	{
		SQLiteDatabase mDb = null;
		try
		{
			mDb = openOrCreateDatabase("musicplayer", MODE_PRIVATE, null);
			String query = "DROP TABLE IF EXISTS " + tableName;
			mDb.execSQL(query);
			mDb.execSQL(tableStructure);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (mDb != null)
				mDb.close();
		}
	}

	/**
	 * SimpleAdapter that applies the current theme's text colour and shadow to each row every time
	 * it is bound, so colour changes appear as soon as the adapter is set again.
	 */
	public class ExplorerAdapter extends SimpleAdapter
	{
		public ExplorerAdapter(Context context,
				List<HashMap<String, String>> items, int resource,
				String[] from, int[] to)
		{
			super(context, items, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			TextView item = (TextView) view.findViewById(R.id.itemtext);
			item.setTextColor(MusicPlayer.getTXT1());
			item.setShadowLayer(2, 1, 1, MusicPlayer.getTXT1S());
			return view;
		}
	}
}
