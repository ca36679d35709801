package com.pelnotra;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Almost all player state sits in static fields so that the public static methods near the end can
 * read and change it without an instance; the instance fields hold the views, the MediaPlayer and
 * the handlers that belong to the running screen.
 */
public class MusicPlayer extends ListActivity {
    // Messages for handler
    private static final int PLAYTHREADFINISHED = 0;
    /**
     * Codes for messageHandler. PLAYTHREADFINISHED is posted after the player has started.
     * PLAYTHREADERRORONPREPARE is posted for a missing file, a failed prepare, and the three
     * playback errors handled by the error listener.
     */
    private static final int PLAYTHREADERRORONPREPARE = 1;
    private static final int STOPRADIO = 3;
    private static final int STOPRADIO_AND_EXIT = 4;

    // Refresh Time every second
    private static final int REFRESHTIME = 1000;

    // Menu id
    private static final int EXPLORER = 0;
    /**
     * onOptionsItemSelected switches on the options-menu ids (EXPLORER, CLEARPLAYLIST, OPTIONS,
     * SAVEPLAYLIST, TIMER, ABOUT, EXIT), so these must stay distinct from each other. GETINFO and
     * GETLYRICS belong to the context menu, which has its own switch, so they may share values
     * with options-menu ids.
     */
    private static final int CLEARPLAYLIST = 1;
    private static final int OPTIONS = 2;
    private static final int GETINFO = 3;
    private static final int GETLYRICS = 4;
    private static final int EXIT = 4;
    private static final int SAVEPLAYLIST = 3;
    private static final int TIMER = 5;
    private static final int ABOUT = 6;

    // Menu id (on Click)
    private static final int REMOVESONGFROMPLAYLIST = 0;
    /**
     * Context-menu ids, dispatched together with GETINFO and GETLYRICS in onContextItemSelected;
     * all four values there must differ.
     */
    private static final int REMOVEOTHERSONGSFROMPLAYLIST = 2;

    // Color + Bg ID
    // All texts
    public static int TXT1;
    // Shadow for all texts
    public static int TXT1S;
    // Artist, album and time text
    public static int TXT2;
    // Timer text
    public static int TXT3;
    // You know the background
    public static int BG1;
    // Background image for playlist
    public static int BGIMG;

    // AudioScrobbler enabled
    private static boolean scrobblerEnabled = false;

    private static boolean exitApplication = false;

    // AudioScrobbler
    private static AudioScrobbler as;

    // AudioScrobbler login
    private static String username = new String();
    /**
     * Last.fm credentials. onCreate loads them from preferences (null if never saved) and
     * setLastFmLoginInfo stores them; the handshakes send them as they are.
     */
    private static String password = new String();

    // Say if another activity (Explorer / Options) is run
    private static boolean itemsSelected = false;
    /**
     * Flags set by other classes through setItemsSelectedFromExplorer and
     * setItemsAddedFromExplorer. onActivityResult reads each one and clears it: "selected"
     * restarts playback at index 0 of the new list, while "added" only refreshes the list and may
     * point currentSong at its first entry.
     */
    private static boolean itemsAdded = false;

    // Say if it's a radio
    private static boolean isRadio = false;

    // Playlist containing path and stuff
    private static Playlist plist = null;

    // Indicator image
    private static BitmapDrawable newIndicatorBmp;
    /**
     * Source image for the list's current-row indicator. UpdateButtonsGraphics keeps its alpha,
     * recolours it with TXT2 into newIndicatorBmp, and getExplorerBitmaps hands that result out.
     */
    private static Bitmap originalIndicatorBmp;

    // Separator
    private static Bitmap separatorRight;

    // Get DisplayMetrics to apply new BitmapDrawable
    private static DisplayMetrics density;

    // Preferences
    private static SharedPreferences preferences;
    /**
     * Shared editor used by every static setter below. It is assigned only in onCreate, so calling
     * any of those setters before the activity exists would reach a null field.
     */
    private static SharedPreferences.Editor editor;

    // Shake sensor
    private static SensorManager sensorMgr;
    /**
     * Kept static so setSensorEnabled can register and unregister the shake listener from a static
     * context; onCreate creates both objects.
     */
    private static SensorEventListener sensorLst;

    // Prev, Play, Pause, Stop, Next and SD Bitmaps and BitmapDrawable
    private static Bitmap prevMainPic;
    /**
     * Each control has two untinted source bitmaps, main and highlight, decoded in onCreate. It
     * also has two LayerDrawables rebuilt by UpdateButtonsGraphics: a normal one and a pressed
     * one, which adds a highlight layer on top of the normal stack.
     */
    private static Bitmap prevHighlightPic;
    private static LayerDrawable prevBtBmp;
    private static LayerDrawable prevHighlightedBtBmp;
    private static Bitmap playMainPic;
    private static Bitmap playHighlightPic;
    private static LayerDrawable playBtBmp;
    private static LayerDrawable playHighlightedBtBmp;
    private static Bitmap pauseMainPic;
    private static Bitmap pauseHighlightPic;
    private static LayerDrawable pauseBtBmp;
    private static LayerDrawable pauseHighlightedBtBmp;
    private static Bitmap stopMainPic;
    private static Bitmap stopHighlightPic;
    private static LayerDrawable stopBtBmp;
    private static LayerDrawable stopHighlightedBtBmp;
    private static Bitmap nextMainPic;
    private static Bitmap nextHighlightPic;
    private static LayerDrawable nextBtBmp;
    private static LayerDrawable nextHighlightedBtBmp;
    private static Bitmap rptNoMainPic;
    private static Bitmap rptNoHighlightPic;
    private static LayerDrawable rptNoBtBmp;
    private static LayerDrawable rptNoHighlightedBtBmp;
    private static Bitmap rptOneMainPic;
    private static Bitmap rptOneHighlightPic;
    /**
     * Extra overlay drawn only on the repeat-one button. It is tinted with TXT2 instead of TXT1,
     * so the marker stands out from the arrows.
     */
    private static Bitmap rptOneNumber;
    private static LayerDrawable rptOneBtBmp;
    private static LayerDrawable rptOneHighlightedBtBmp;
    private static Bitmap rptAllMainPic;
    private static Bitmap rptAllHighlightPic;
    private static LayerDrawable rptAllBtBmp;
    private static LayerDrawable rptAllHighlightedBtBmp;
    private static Bitmap shfNoMainPic;
    private static Bitmap shfNoHighlightPic;
    private static LayerDrawable shfNoBtBmp;
    private static LayerDrawable shfNoHighlightedBtBmp;
    private static Bitmap shfMainPic;
    private static Bitmap shfHighlightPic;
    private static LayerDrawable shfBtBmp;
    private static LayerDrawable shfHighlightedBtBmp;
    private static Bitmap sdMainPic;
    private static Bitmap sdHighlightPic;
    private static LayerDrawable sdBtBmp;
    private static LayerDrawable sdHighlightedBtBmp;
    private static Bitmap plsMainPic;
    private static Bitmap plsHighlightPic;
    private static LayerDrawable plsBtBmp;
    private static LayerDrawable plsHighlightedBtBmp;
    private static Bitmap radioMainPic;
    private static Bitmap radioHighlightPic;
    private static LayerDrawable radioBtBmp;
    private static LayerDrawable radioHighlightedBtBmp;
    private static Bitmap databaseMainPic;
    private static Bitmap databaseHighlightPic;
    private static LayerDrawable databaseBtBmp;
    private static LayerDrawable databaseHighlightedBtBmp;

    // Current track info
    public static String title;
    public static String album;
    public static String artist;
    public static String year;
    public static String genre;
    public static int radioLogo;
    public static Bitmap cover = null;
    /**
     * Row the context menu was opened on. onCreateContextMenu and setSelectedSong set it; the two
     * remove actions read it, and the single-remove action may lower it by one.
     */
    public static int selectedSongIndex;
    /**
     * Current shuffle choice. It is passed to Playlist, saved as ShuffleMode and used to pick the
     * shuffle button drawable.
     */
    private static boolean shuffle = false;

    // Prevent not having "Preparing..." dialog and switching of next song
    // because preparation can take longer than actual next().
    private static boolean waitForPlaying = false;
    /**
     * Checked at the start of each scrobble thread. A thread that finds it set skips its whole
     * body, so the track it carried is neither queued nor sent.
     */
    private static boolean waitForScrobbling = false;

    // In case tags does not exists or whatever reason
    private static boolean titleFound = false;
    /**
     * Both flags are cleared at the start of Play and set only when the MP3 tag reader returns a
     * non-empty artist or title. Scrobbling and now-playing notices need both to be true.
     */
    private static boolean artistFound = false;

    // List of themes
    public static int[] THM_DEF_NAMES = {R.string.DefaultTheme, R.string.DefaultTheme2, R.string.DefaultTheme3};

    // Background color:Text color:Text shadow color:TextView color:TextView color:Background image
    public static int[][] THM_DEF = {{0xff222222, 0xffffffff, 0xff000000, 0xffaadc1b, 0xffffff00, R.drawable.bg3},
            {0xff9f0e00, 0xffffffff, 0xff000000, 0xffffd800, 0xffaadc1b, R.drawable.bg3},
            {0xff426380, 0xffffffff, 0xff000000, 0xffffd000, 0xffe7ff00, R.drawable.bg3}};

    // Various basic elements
    public static List<String> playlist = new ArrayList<String>();
    /**
     * Position of currentSong in the static playlist. That list is in Playlist's reported order,
     * which is the shuffled order when shuffle is on. The row at this position gets the clock,
     * play or pause icon.
     */
    public static int playlistIndex = 0;
    /**
     * Path, or stream URL for radio, that is handed to Play. Null means nothing is loaded; the
     * play button then opens the Explorer instead of playing.
     */
    public static String currentSong = null;
    /**
     * Milliseconds restored from preferences. onCreate copies it into currPos so that the first
     * Play seeks back to where the last session ended.
     */
    public static int currentPlayingTime = 0;
    /**
     * Value read from the PlaylistID preference. onDestroy writes Playlist's id back, or -1 for a
     * radio session.
     */
    public static int savedPlaylistId = -1;
    /**
     * Version labels and the change text shown as they are in the About dialog.
     */
    private String PROGRAMVERSION = "1.08.02.11";
    private String RADIOSTATIONSVERSION = "15.01.11";
    private String CHANGES = "Fixed bug where some WAV files would not play. Should work now (1.08.02.11)\nBug fixes (1.31.01.11)\nBetter library navigation (1.31.01.11)\nAdded wakelock permission for android 2.2: fix playlist not being played when phone entered sleep mode (1.15.01.11)\n+Updated radio list. Some radio will only work with android 2.2 (1.15.01.11)\nFixed add permission to write to disk (1.12.01.11b)\nFix for landscape support in Song Info activity (1.12.01.11)\nButton recolor fix (1.12.01.11)\n+Better explorer and radio list navigation (1.11.01.11)\n+Updated radio list (spanish radios) (1.11.01.11)\n+Bug fixes, updated radio list\n+Updated radio list (SKY.FM, Digitally Imported) (03/01/11)\n+Fixed crash when loading theme (03/01/11)\n+Fixed various bugs in playlist (03/01/11)\n+Database Navigation support (29/12/10)\n+Play list Database support (20/12/10)\n-Replaced Dialogs by AlertDialogs (06/12/10)\n+Added Last.fm / AudioScrobbler support (04/12/10 ~ 05/12/10)\n-Multiple UI fixes/enhancements (Nov 2010 ~ Dec 2010)-New backgrounds (Landscape support) (11/11/10 13:45)\n-Fixed Animations checkbox not set to default(11/11/10 10:50)\n-Removed UP button from explorer (10/11/10 23:45)\n+Added support for landscape mode (10/11/10 21:52)\n+Added timer\n+Added about dialog\n+Added theme support for lists\n-Fixed crash when phone entering calling state";
    /**
     * Becomes true after a handshake returns 1. A scrobble or now-playing call that returns 0 sets
     * it back to false, so the next attempt handshakes again first.
     */
    private boolean connectedToLastFm = false;
    /**
     * Wall-clock milliseconds taken on the notification thread when a track starts. The scrobble
     * queue stores it divided by 1000, as seconds.
     */
    private long playingStartedDate;
    /**
     * Seconds actually heard. playingTimeCounter adds one per second while the player is playing
     * and not paused, and Play resets it to zero for each new track.
     */
    private int trackPlayingTime = 0;
    /**
     * Sleep-timer hours and minutes still to run. The default 1:00 only fills the TimePicker until
     * the user picks a value.
     */
    private int hr = 1;
    private int min = 0;
    /**
     * Number of consecutive accelerometer events that counted as a jolt. Any quiet event sets it
     * back to zero.
     */
    private int sensorLoops = 0;
    /**
     * A jolt is a change larger than SHAKETHRESHOLD on at least two axes at once; SHAKELOOPS
     * consecutive jolts count as one shake.
     */
    private int SHAKETHRESHOLD = 5;
    private int SHAKELOOPS = 5;
    /**
     * On the first event there is nothing to compare against, so that event only seeds lastOnX,
     * lastOnY and lastOnZ.
     */
    private boolean isFirstLoop = true;
    private float lastOnX;
    private float lastOnY;
    private float lastOnZ;
    /**
     * Queue of {title, start time in seconds, artist, album} entries that the server has not yet
     * accepted. It is saved flattened under SongsToScrobble and rebuilt in onCreate.
     */
    private List<String[]> songsToScrobble = new ArrayList<String[]>();
    /**
     * When true, a failed prepare skips the bad-file marking, and messageHandler only resets the
     * view and stops, then clears the flag.
     */
    private boolean canceledByUser = false;
    /**
     * A new dialog is created for every Play. It is shown only for radio, while the stream is
     * being resolved and prepared.
     */
    private ProgressDialog radioLoadingDialog;
    private ProgressDialog radioUnloadingDialog;
    /**
     * Toasts built in Play and shown by the playback error listener.
     */
    private Toast infoUnknownError;
    private Toast infoServerDied;

    // Handler pour updateTime;
    private Handler getTime = new Handler();
    /**
     * All three handlers are created with the activity on the UI thread, so updateTime,
     * playingTimeCounter and runTimer run there too and may touch views.
     */
    private Handler getTrackTimeForScrobbling = new Handler();
    private Handler setTimer = new Handler();

    // Handles if timer is set or not
    private boolean timerIsRunning = false;

    // New Mediaplayer instance
    private MediaPlayer mp = new MediaPlayer();

    // Get TagsReader
    private Mp3TagReader tagReader;

    // Track current position
    private int currPos = 0;

    // Classes
    private PowerManager.WakeLock wl;
    /**
     * Ongoing notification with id 1. It is posted when a track starts and cancelled by Stop, by
     * the STOPRADIO cases and on destroy. The partial wake lock is created in onCreate and held
     * only while audio plays.
     */
    Notification notification;
    NotificationManager notificationManager;
    private PowerManager pm;

    // In case the specified file is bad
    private Toast prepareError;

    // List of files that are incorrect (will be to be able to skip it)
    private static ArrayList<Integer> badFiles;

    // List containing data we put in playlist (ListAdapter)
    private ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();

    // List where tracks name are formatted to be displayed
    private List<String> formattedPlaylist = new ArrayList<String>();

    // A possible Incoming call will trigger this
    private boolean pauseMadeOnCall = false;

    // When Stop BT is pressed
    private boolean isStopped = true;

    // When Pause BT is pressed
    private boolean isPaused = false;

    // For changing time color in TextView for pause (lcd-like).
    private boolean display = false;
    /**
     * The call-state listener is registered at the end of onCreate and removed in onDestroy with
     * LISTEN_NONE.
     */
    TelephonyManager tm;
    private PhoneStateListener p;

    // Saving last index
    private int topOfList;

    // Repeating type: 0=none, 1=one, 2=all
    private int repeat = 0;

    // SwingTime directories
    File rootDir = new File("/sdcard/SwingTime/");
    /**
     * onCreate creates these folders when external storage is mounted; savePlaylistAsM3U writes
     * into playlistsDir.
     */
    private File themesDir = new File("/sdcard/SwingTime/Themes/");
    private File playlistsDir = new File("/sdcard/SwingTime/Playlists/");

    // Controls
    private ImageButton playBt;
    private ImageButton stopBt;
    private ImageButton prevBt;
    private ImageButton nextBt;
    private ImageButton repeatBt;
    private ImageButton shuffleBt;

    // Labels
    private TextView currentFileView;
    private TextView itemEmpty;
    private TextView artistView;
    private TextView albumView;
    private TextView statusView;
    private TextView timeView;
    private TextView timerView;

    // Seekbar
    private SeekBar seekbar;

    // Artwork
    private ImageView coverartView;
    /**
     * Frame, placeholder and reflection stacked in one drawable, with the upper two layers inset 3
     * px on every side. resetView reuses it whenever no cover applies.
     */
    private LayerDrawable noCover;
    private View mainLayout;
    private View playlistLayout;
    private View seekLayout;
    /**
     * Each Play call builds a new worker thread here, to run the blocking prepare and start.
     */
    private Thread playFile;
    /**
     * refreshListIndicator rebuilds this adapter every time, and onActivityResult attaches it
     * again.
     */
    private SimpleAdapter itemsAdapter;

    // Time counter for scrobbling
    private Runnable playingTimeCounter = new Runnable() {
        // Ticks once a second on the UI thread. It adds to trackPlayingTime only while sound is
        // actually playing, so time spent paused or buffering is not counted toward the scrobble
        // rule.
        @Override
        public void run() {
            // isPlaying alone can be false during preparation; the extra isPaused test keeps a
            // paused track from counting.
            if (mp.isPlaying() && !isPaused)
                trackPlayingTime += 1;
            // The runnable reposts itself until removeCallbacks stops it. Play removes any pending
            // copy before posting a fresh one, so only one chain counts at a time.
            getTrackTimeForScrobbling.postDelayed(playingTimeCounter, 1000);
        }
    };

    // Handler that update time and seekbar position
    private Runnable updateTime = new Runnable() {
        // Runs every REFRESHTIME milliseconds while not stopped. During playback it shows the
        // position and moves the seek bar. During a pause it alternates each second between a
        // blank time and the paused position, which makes the clock blink. It does nothing while
        // the user holds the seek bar, so the value being dragged is not overwritten.
        public void run() {

            // Update time
            if (mp.isPlaying()) {
                // The seek bar's own listener shows the dragged time while it is pressed, and
                // onStopTrackingTouch seeks when the drag ends.
                if (!seekbar.isPressed()) {
                    int pos = mp.getCurrentPosition();
                    displayTime(pos);
                    seekbar.setProgress(pos);
                }
            } else if (isPaused) {
                if (!seekbar.isPressed()) {
                    // display flips every tick. Example: at 10 s a blank time shows, at 11 s the
                    // paused position, at 12 s blank again.
                    if (display) {
                        timeView.setText("");
                        display = !display;
                    } else {
                        displayTime(currPos);
                        display = !display;
                    }
                }
            }
            
            // Restart thread (every second)
            getTime.postDelayed(updateTime, REFRESHTIME);
        }
    };

    // To change TextView according to message that
    // MediaPlayer broadcast.
    private Handler messageHandler = new Handler() {
        // Runs on the UI thread because the handler was created there. For that reason the worker
        // thread and the MediaPlayer listeners post here instead of changing views themselves.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYTHREADERRORONPREPARE:
                    // Cleared first because Stop and Next both return without acting while
                    // waitForPlaying is true, and every branch below calls one of them.
                    waitForPlaying = false;
                    // The user cancelled loading, so this failure is not treated as a bad file:
                    // the view is reset and playback stops.
                    if (canceledByUser) {
                        canceledByUser = false;
                        resetView();
                        Stop();
                        break;
                    }
                    // Assume Stop, on ini, if last song is corrupted
                    if (playlist.size() == badFiles.size()) {
                        // Every index is marked bad, so there is nothing left to skip to and the
                        // list goes back to its first row. Example: 4 songs with badFiles holding
                        // all 4 indexes.
                        playlistIndex = 0;
                        resetView();
                        Stop();
                    } else if (repeat == 1) {
                        // With repeat one, skipping would only retry the same failing file, so
                        // playback stops here.
                        resetView();
                        Stop();
                    } else if (repeat == 0
                            && playlistIndex == playlist.size() - 1) {
                        // With repeat none and the failing song in the last row (index 3 of 4),
                        // the end of the list has been reached.
                        resetView();
                        Stop();
                    } else {
                        // In any other case the next song is tried. With repeat all that includes
                        // wrapping, which is left to Playlist through getNextSong.
                        Next();
                    }
                    waitForPlaying = false;
                    break;
                case STOPRADIO:
                    // Resets the controls and text the same way Stop does, but leaves the
                    // MediaPlayer and the wake lock untouched.
                    currPos = 0;
                    playBt.setImageDrawable(playBtBmp);
                    isPaused = false;
                    isStopped = true;
                    getTime.removeCallbacks(updateTime);
                    getTrackTimeForScrobbling.removeCallbacks(playingTimeCounter);

                    // Display original status
                    statusView.setText(R.string.PlaybackStopped);
                    seekbar.setEnabled(false);
                    seekbar.setProgress(0);

                    // A loaded local song that is not marked bad shows its full length; radio, a
                    // bad entry or no song shows the placeholder.
                    if (currentSong != null
                            && !badFiles.contains(playlistIndex)) {
                        if (isRadio)
                            timeView.setText("-:--");
                        else
                            displayTime(mp.getDuration());
                    } else
                        timeView.setText("-:--");
                    refreshListIndicator();
                    getListView().setSelection(playlistIndex);
                    notificationManager.cancel(1);
                    break;
                case STOPRADIO_AND_EXIT:
                    // Clears the notification and finishes; onDestroy then saves the session and
                    // releases the player.
                    currPos = 0;
                    notificationManager.cancel(1);
                    finish();
                    break;
                case PLAYTHREADFINISHED:
                    // The refresher is restarted at once instead of after a second, so the new
                    // track's time appears immediately.
                    getTime.removeCallbacks(updateTime);
                    getTime.postDelayed(updateTime, 0);

                    // Various stuff for animation
                    if (animEnabled) {
                        // Let title fly in
                        Animation translatetitlein = new TranslateAnimation(150, 0, 0, 0);
                        // Title and album slide in from 150 px on the right and the artist from
                        // 150 px on the left. Each line also fades in over 700 ms, and the artist
                        // and album start 100 and 200 ms later, so the three lines arrive one
                        // after another.
                        translatetitlein.setDuration(700);
                        Animation fadetitlein = new AlphaAnimation(0, 1);
                        fadetitlein.setDuration(700);
                        AnimationSet titlein = new AnimationSet(true);
                        titlein.addAnimation(fadetitlein);
                        titlein.addAnimation(translatetitlein);
                        currentFileView.setAnimation(titlein);

                        // Let artist fly in
                        Animation translateartistin = new TranslateAnimation(-150, 0, 0, 0);
                        translateartistin.setDuration(700);
                        Animation fadeartistin = new AlphaAnimation(0, 1);
                        fadeartistin.setDuration(700);
                        AnimationSet artistin = new AnimationSet(true);
                        artistin.addAnimation(fadeartistin);
                        artistin.addAnimation(translateartistin);
                        artistin.setStartOffset(100);
                        artistView.setAnimation(artistin);

                        // Let album fly in
                        Animation translatealbumin = new TranslateAnimation(150, 0, 0, 0);
                        translatealbumin.setDuration(700);
                        Animation fadealbumin = new AlphaAnimation(0, 1);
                        fadealbumin.setDuration(700);
                        AnimationSet albumin = new AnimationSet(true);
                        albumin.addAnimation(fadealbumin);
                        albumin.addAnimation(translatealbumin);
                        albumin.setStartOffset(200);
                        albumView.setAnimation(albumin);
                    }

                    // Finally display texts
                    currentFileView.setText(title);
                    artistView.setText(getString(R.string.By) + " " + artist);
                    // Example: album "X" with year "Y" shows as the On string followed by "X (Y)".
                    albumView.setText(getString(R.string.On) + " " + album + " (" + year + ")");
                    // Radio shows the station logo resource chosen through setRadioLogo, framed
                    // the same way as a cover.
                    if (isRadio) {
                        cover = BitmapFactory.decodeResource(getResources(), radioLogo);
                        Drawable[] draws = new Drawable[] {getResources().getDrawable(R.drawable.artwork),
                                new BitmapDrawable(cover), getResources().getDrawable(R.drawable.reflect) };
                        LayerDrawable ldrw = new LayerDrawable(draws);
                        // Insetting layers 1 and 2 by 3 px on each side leaves the frame visible
                        // around the picture and its reflection.
                        ldrw.setLayerInset(1, 3, 3, 3, 3);
                        ldrw.setLayerInset(2, 3, 3, 3, 3);
                        coverartView.setImageDrawable(ldrw);
                    } else {
                        // The track has no embedded cover, so the code looks for a folder.jpg next
                        // to the file and otherwise shows the placeholder.
                        if (cover == null) {
                            // Try get folder.jpg
                            File currentdir = new File(currentSong);
                            // Example: for /sdcard/Music/a/song.mp3 this checks
                            // /sdcard/Music/a/folder.jpg.
                            File folder_art = new File(currentdir.getParent().toString() + "/folder.jpg");
                            if (folder_art.exists()) {
                                Bitmap art = BitmapFactory.decodeFile(folder_art.toString());
                                Drawable[] draws = new Drawable[] {getResources().getDrawable(R.drawable.artwork),
                                new BitmapDrawable(art), getResources().getDrawable(R.drawable.reflect) };
                                LayerDrawable ldrw = new LayerDrawable(draws);
                                ldrw.setLayerInset(1, 3, 3, 3, 3);
                                ldrw.setLayerInset(2, 3, 3, 3, 3);
                                coverartView.setImageDrawable(ldrw);
                            } else {
                                Drawable[] draws = new Drawable[] {getResources().getDrawable(R.drawable.artwork),
                                        getResources().getDrawable(R.drawable.noartwork),
                                        getResources().getDrawable(R.drawable.reflect)};
                                LayerDrawable ldrw = new LayerDrawable(draws);
                                ldrw.setLayerInset(1, 3, 3, 3, 3);
                                ldrw.setLayerInset(2, 3, 3, 3, 3);
                                coverartView.setImageDrawable(ldrw);
                            }
                        } else {
                            // Scale cover and add reflection
                            cover = Bitmap.createScaledBitmap(cover, 128, 128, false);
                            Drawable[] draws = new Drawable[] {getResources().getDrawable(R.drawable.artwork),
                                    new BitmapDrawable(cover), getResources().getDrawable(R.drawable.reflect)};
                            LayerDrawable ldrw = new LayerDrawable(draws);
                            ldrw.setLayerInset(1, 3, 3, 3, 3);
                            ldrw.setLayerInset(2, 3, 3, 3, 3);
                            coverartView.setImageDrawable(ldrw);
                        }
                    }

                    // Let's remove the bad index if needed
                    if (badFiles.contains(playlistIndex))
                        badFiles.remove(badFiles.indexOf(playlistIndex));

                    // The bad mark was removed just above, so the refreshed row shows the play
                    // icon instead of the warning icon.
                    refreshListIndicator();
                    getListView().setSelection(playlistIndex);
                    // The play button now shows pause, since a press at this point pauses.
                    playBt.setImageDrawable(pauseBtBmp);

                    updatePlayingMessage();

                    // Enable seekbar
                    if (!isRadio)
                        seekbar.setEnabled(true);
                    else
                        seekbar.setEnabled(false);

                    // Set max value
                    seekbar.setMax(mp.getDuration());

                    // Set notification
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread because sendNowPlayingNotificationToLastFm
                            // may handshake and send over the network.
                            playingStartedDate = System.currentTimeMillis();
                            notification = new Notification(R.drawable.playnotif, title, playingStartedDate);
                            notification.flags |= Notification.FLAG_ONGOING_EVENT;
                            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
                            notificationIntent.setClass(getApplicationContext(), MusicPlayer.class);
                            // Tapping the notification starts MusicPlayer through the pending
                            // intent built from notificationIntent.
                            PendingIntent contentIntent = PendingIntent.getActivity(
                                    getBaseContext(), 0, notificationIntent, 0);
                            String npmsg;
                            if (isRadio)
                                npmsg = title;
                            else
                                npmsg = artist + " - " + title;
                            notification.setLatestEventInfo(
                                    getApplicationContext(),
                                    getString(R.string.NowPlaying), npmsg, contentIntent);
                            // Id 1 is the only notification id used here; every cancel(1) call
                            // refers to it.
                            notificationManager.notify(1, notification);

                            // Check if sending now playing Track info is needed
                            if (scrobblerEnabled && !isRadio && artistFound && titleFound)
                                sendNowPlayingNotificationToLastFm();
                        }
                    }).start();

                    // Acquired only if not already held, so repeated starts do not pile up holds.
                    // Pause and Stop release it.
                    if (!wl.isHeld()) {
                        wl.acquire();
                        Log.v("WakeLock", "WAKELOCK ENABLED");
                    }
                    // Cleared last, so Pause, Stop, Next and Prev are accepted again only after
                    // the views describe the new track.
                    waitForPlaying = false;
            }
        }
    };

    private Runnable runTimer = new Runnable() {
        // Runs once a minute after the Start button posts it. It counts hr:min down, finishes the
        // activity at 0:00 and otherwise shows the time left. Example: from 0:02 it shows 0:01
        // after the first minute and finishes after the second.
        public void run() {
            // Borrows an hour when the minutes are used up: 1:00 becomes 0:59.
            if (hr > 0 && min == 0) {
                hr--;
                min = 59;
            } else if (hr > 0) {
                min--;
            } else if (min > 0) {
                min--;
            }
            
            // finish() leads to onDestroy, which stops playback and removes this runnable; the
            // repost below still runs once before that.
            if (hr == 0 & min == 0)
                finish();
            else {
                // Minutes below ten get a leading zero, so 1 h 5 min shows as 1:05.
                if (min < 10)
                    timerView.setText(hr + ":0" + min);
                else
                    timerView.setText(hr + ":" + min);
            }
            
            // The next tick is one minute later; the Stop button and onDestroy remove it.
            setTimer.postDelayed(runTimer, 60000);
        }
    };

    // This thread take care of scrobbling
    Thread callScrobble = new Thread(new Runnable() {
        @Override
        public void run() {
            // The current track is submitted only when both artist and title were found in its
            // tags.
            if (artistFound && titleFound)
                scrobblingCheck(title, playingStartedDate, artist, album, mp.getDuration(), trackPlayingTime);
            try {
                finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    });

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the whole screen and its listeners. The order matters: the preferences and
        // editor come first for the static setters, saved colours are read before
        // UpdateButtonsGraphics tints the buttons, and the views are looked up before the
        // listeners that use them are attached.
        super.onCreate(savedInstanceState);

        // Create wakelock
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so playback and the
        // track-to-track chain go on during sleep.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwingTime WakeLock");

        // The activity-private preference store. The same store holds theme, session, playlist,
        // scrobble queue and Last.fm data.
        preferences = getPreferences(MODE_PRIVATE);
        editor = preferences.edit();
        // Get preferences and editor for playlist save on exit or option change

        density = getResources().getDisplayMetrics();

        // Folders are created only when external storage is mounted; otherwise saving a playlist
        // later shows the insert-SD dialog.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Create various folders in SwingTime directory
            if (rootDir.exists() != true)
                rootDir.mkdirs();
            if (themesDir.exists() != true)
                themesDir.mkdirs();
            if (playlistsDir.exists() != true)
                playlistsDir.mkdirs();
        }

        setContentView(R.layout.main);

        // Instantiate a new instance of layer drawable
        // for no cover art
        Drawable[] draws = new Drawable[]{getResources().getDrawable(R.drawable.artwork),
                getResources().getDrawable(R.drawable.noartwork), getResources().getDrawable(R.drawable.reflect)};
        // Built once and reused by resetView and the initial cover view.
        noCover = new LayerDrawable(draws);
        noCover.setLayerInset(1, 3, 3, 3, 3);
        noCover.setLayerInset(2, 3, 3, 3, 3);

        // Shake to skip!
        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorLst = new SensorEventListener() {
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
            public void onSensorChanged(SensorEvent event) {
                // Radio streams are never skipped by shaking, matching the next button, which
                // ignores radio.
                if (!isRadio) {
                    if (isFirstLoop) {
                        lastOnX = event.values[0];
                        lastOnY = event.values[1];
                        lastOnZ = event.values[2];
                        isFirstLoop = false;
                    } else {
                        // Needed changes
                        float dx = Math.abs(lastOnX - event.values[0]);
                        float dy = Math.abs(lastOnY - event.values[1]);
                        float dz = Math.abs(lastOnZ - event.values[2]);
                        // A jolt needs at least two of the three axes to change by more than
                        // SHAKETHRESHOLD since the previous event. Example: dx=6, dy=7, dz=1
                        // counts as a jolt, while dx=6 with the other two below 5 does not and
                        // resets the run.
                        if ((dx > SHAKETHRESHOLD && dy > SHAKETHRESHOLD)
                                || (dx > SHAKETHRESHOLD && dz > SHAKETHRESHOLD)
                                || (dy > SHAKETHRESHOLD && dz > SHAKETHRESHOLD))
                            sensorLoops++;
                        else
                            sensorLoops = 0;
                        // The reference values move forward with every event, so changes are
                        // measured between neighbouring samples, not from a rest position.
                        lastOnX = event.values[0];
                        lastOnY = event.values[1];
                        lastOnZ = event.values[2];
                        // Five jolting events in a row call Next once, and the count starts again
                        // from zero.
                        if (sensorLoops == SHAKELOOPS) {
                            sensorLoops = 0;
                            Next();
                        }
                    }
                }
            }
        };

        // Indexes into playlist whose file was missing or failed. It is created before the
        // preferences below refill it, because refreshListIndicator and Play read it.
        badFiles = new ArrayList<Integer>();

        // Make sure application musicplayer has control over stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same store as the static preferences field, read here through a local of the same
        // name.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Restore colors preferences
        BG1 = preferences.getInt("BG1", THM_DEF[0][0]);
        // Defaults come from row 0 of THM_DEF; columns 0 to 5 feed BG1, TXT1, TXT1S, TXT2, TXT3
        // and BGIMG in that order.
        TXT1 = preferences.getInt("TXT1", THM_DEF[0][1]);
        TXT1S = preferences.getInt("TXT1S", THM_DEF[0][2]);
        TXT2 = preferences.getInt("TXT2", THM_DEF[0][3]);
        TXT3 = preferences.getInt("TXT3", THM_DEF[0][4]);
        BGIMG = preferences.getInt("BGIMG", THM_DEF[0][5]);
        // Restore information previous session
        repeat = preferences.getInt("RepeatMode", 0);
        shuffle = preferences.getBoolean("ShuffleMode", false);
        // Session values written by onDestroy. An index of -1 means nothing is selected.
        playlistIndex = preferences.getInt("PlaylistIndex", 0);
        currentSong = preferences.getString("CurrentSong", null);
        currentPlayingTime = preferences.getInt("CurrentPlayTime", 0);
        savedPlaylistId = preferences.getInt("PlaylistID", -1);
        // Playlist paths joined with "<>" by onDestroy.
        String savedPlaylist = preferences.getString("Playlist",
                new String());
        isRadio = preferences.getBoolean("RadioMode", false);
        animEnabled = preferences.getBoolean("AnimationsEnabled", true);
        // The listener is registered only when the saved setting asks for it; otherwise any
        // earlier registration is dropped.
        sensorEnabled = preferences.getBoolean("SensorEnabled", false);
        // Check it, now that the setting is read
        if (sensorEnabled) {
            Sensor accel = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorMgr.registerListener(sensorLst, accel, SensorManager.SENSOR_DELAY_UI);
        } else
            sensorMgr.unregisterListener(sensorLst);
        autoUpdatedbEnabled = preferences.getBoolean("auto_updatedb_enable", false);
        // Scrobble queue flattened to four "<>"-separated values per song.
        String savedSongsToScrobble = preferences.getString("SongsToScrobble", new String());
        scrobblerEnabled = preferences.getBoolean("ScrobblerEnabled", false);
        username = preferences.getString("LastFmLogin", null);
        password = preferences.getString("LastFmPassword", null);
        
        // Bad indexes and Playlist's index table, both "<>"-joined decimal numbers.
        String savedBadIndexes = preferences.getString("BadIndexes",
                new String());
        String savedIndexes = preferences.getString("Indexes", new String());

        // Only a non-empty string is split, because splitting an empty string would give one empty
        // path.
        if (savedPlaylist.length() > 0) {
            ArrayList<String> tmp = new ArrayList<String>();
            tmp.addAll(Arrays.asList(savedPlaylist.split("<>")));
            plist = new Playlist(getContentResolver(), tmp);
        } else
            plist = new Playlist(getContentResolver(), new ArrayList<String>());
        // Integer.decode reads the decimal strings that TextUtils.join wrote, so the saved order,
        // shuffled or not, comes back unchanged.
        if (savedIndexes.length() > 0) {
            List<String> tmpStr = Arrays.asList(savedIndexes.split("<>"));
            ArrayList<Integer> tmpInt = new ArrayList<Integer>();
            for (int ind = 0; ind < tmpStr.size(); ind++)
                tmpInt.add(Integer.decode(tmpStr.get(ind)));
            plist.setIndexTable(tmpInt);
        }

        // Override saved playlist ID if not needed
        if (playlistIndex != -1 && !isRadio) {
            // Finds the saved song again in the restored Playlist and reads its index back; if
            // Playlist reports -1, the song counts as gone and currentSong is cleared.
            try {
                currentSong = plist.findAndPlayThis(currentSong);
            } catch (Exception e) {
                e.printStackTrace();
            }
            playlistIndex = plist.getCurrentIndex();
            if (playlistIndex == -1)
                currentSong = null;
        }

        // Set current shuffle status
        plist.setShuffleStatus(shuffle);

        // The static list mirrors the order Playlist reports, and it is copied again whenever that
        // order may have changed.
        playlist.clear();
        playlist.addAll(plist.getPlaylist());

        // Resume from the saved position only for a local song that was found. Play seeks to
        // currPos after prepare.
        if (playlistIndex != -1 && currentPlayingTime > 0 && !isRadio) {
            currPos = currentPlayingTime;
            currentSong = plist.getCurrentSong();
        }

        // Only repeat all is passed to Playlist. Repeat one is handled in Next by replaying
        // currentSong, so Playlist never sees it.
        if (repeat == 2)
            plist.setRepeat(true);
        else
            plist.setRepeat(false);

        // Prepare Audioscrobbler
        as = new AudioScrobbler();

        // Thread to scrobble saved songs
        Thread lastfmscrobblesavedsongs = new Thread (new Runnable () {
            @Override
            public void run () {
                // A handshake result of 1 means logged in; the saved queue is then flushed. This
                // runs on its own thread because both steps use the network.
                int handshake_result = as.Handshake(username, password);
                if (handshake_result == 1)
                    connectedToLastFm = true;
                scrobbleSavedSongs();
            }
        });
        // Update saved and not scrobbled songs
        if (scrobblerEnabled && !waitForScrobbling) {
            // The flag is raised only around start(); the thread itself does not check it.
            waitForScrobbling = true;
            lastfmscrobblesavedsongs.start();
            waitForScrobbling = false;
        }

        // Values are read four at a time. Example: eight values rebuild two entries of title,
        // start seconds, artist and album.
        if (savedSongsToScrobble.length() > 0) {
            songsToScrobble.clear();
            List<String> values = Arrays.asList(savedSongsToScrobble.split("<>"));
            for (int ind = 0; ind < values.size(); ind += 4) {
                String[] temp = new String[4];
                temp[0] = values.get(ind);
                temp[1] = values.get(ind + 1);
                temp[2] = values.get(ind + 2);
                temp[3] = values.get(ind + 3);
                songsToScrobble.add(temp);
            }
        }

        // Restore bad index informations previous session
        if (savedBadIndexes.length() > 0) {
            // Restores the warning marks so previously failing rows still show the warning icon.
            List<String> BadIndexes = Arrays.asList(savedBadIndexes.split("<>"));
            badFiles.clear();
            for (int ind = 0; ind < BadIndexes.size(); ind++)
                badFiles.add(Integer.parseInt(BadIndexes.get(ind)));
        }

        // A radio session shows one row named after the station, title is set to that name, and
        // the static list holds the saved stream entry.
        if (isRadio) {
            if (savedPlaylist.length() > 0) {
                playlist.clear();
                playlist.addAll(Arrays.asList(savedPlaylist.split("<>")));
            }
            formattedPlaylist.add(preferences.getString("RadioName", null));
            title = preferences.getString("RadioName", null);
            radioLogo = preferences.getInt("RadioLogo", 0);
            refreshListIndicator();
            getListView().setSelection(playlistIndex);
        } else {
            // Fill the playlist list
            // ListView works only if List<HashMap<>> is generated on the fly
            // each time.
            formattedPlaylist = setPlaylistForDisplay();
            // Builds the row maps and the adapter from formattedPlaylist, then scrolls to the
            // current row.
            refreshListIndicator();
            getListView().setSelection(playlistIndex);
        }

        // Load button and indicator images
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Untinted source images. UpdateButtonsGraphics recolours them with the theme colours, so
        // it must run after all of these decodes and after the colours were read above.
        separatorRight = BitmapFactory.decodeResource(getResources(), R.drawable.separator_r, opts);
        playMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.playbt_m, opts);
        playHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.playbt_h, opts);
        pauseMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.pausebt_m, opts);
        pauseHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.pausebt_h, opts);
        stopMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.stopbt_m, opts);
        stopHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.stopbt_h, opts);
        nextMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.next_m, opts);
        nextHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.next_h, opts);
        prevMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.prev_m, opts);
        prevHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.prev_h, opts);
        rptNoMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.rptn_m, opts);
        rptNoHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.rptn_h, opts);
        rptOneMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.rpto_m, opts);
        rptOneHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.rpto_h, opts);
        rptOneNumber = BitmapFactory.decodeResource(getResources(), R.drawable.rpto_nb, opts);
        rptAllMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.rpta_m, opts);
        rptAllHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.rpta_h, opts);
        shfNoMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.shfn_m, opts);
        shfNoHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.shfn_h, opts);
        shfMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.shf_m, opts);
        shfHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.shf_h, opts);
        originalIndicatorBmp = BitmapFactory.decodeResource(getResources(), R.drawable.selector, opts);
        sdMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.explorerbt_m, opts);
        sdHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.explorerbt_h, opts);
        plsMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.pls_m, opts);
        plsHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.pls_h, opts);
        radioMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.radio_m, opts);
        radioHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.radio_h, opts);
        databaseMainPic = BitmapFactory.decodeResource(getResources(), R.drawable.librarybt_m, opts);
        databaseHighlightPic = BitmapFactory.decodeResource(getResources(), R.drawable.librarybt_h, opts);
        // Fills every button LayerDrawable that the view setup below hands to the ImageButtons.
        UpdateButtonsGraphics();

        // Recreate layout according to saved data
        mainLayout = findViewById(R.id.mainlay);
        mainLayout.setBackgroundColor(BG1);
        playlistLayout = findViewById(R.id.playlistlay);
        playlistLayout.setBackgroundResource(BGIMG);
        seekLayout = findViewById(R.id.seeklay);

        // The seek-bar background is two 1x8 bitmaps stacked in a LayerDrawable. The lower one is
        // TXT2's hue at alpha 200 on all eight rows; the upper one is white at alpha 0x70 on the
        // top four rows and 0x20 on the bottom four, which gives a two-tone gloss stretched across
        // seekLayout.
        float[] colordecomp = new float[3];
        Color.colorToHSV(TXT2, colordecomp);
        int[] colors = new int[8];
        for (int ind = 0; ind < 8; ind++) {
            if (ind < 4)
                colors[ind] = 0x70FFFFFF;
            else
                colors[ind] = 0x20FFFFFF;
        }
        // colors is reused: first it holds the white gloss rows for seekbg2, then it is
        // overwritten with the tinted rows for seekbg1.
        Bitmap seekbg2 = Bitmap.createBitmap(colors, 1, 8, Bitmap.Config.ARGB_8888);
        for (int ind = 0; ind < 8; ind++)
            colors[ind] = Color.HSVToColor(200, colordecomp);
        Bitmap seekbg1 = Bitmap.createBitmap(colors, 1, 8, Bitmap.Config.ARGB_8888);
        Drawable[] seekdraws = new Drawable[2];
        seekdraws[0] = new BitmapDrawable(seekbg1);
        seekdraws[1] = new BitmapDrawable(seekbg2);
        LayerDrawable seekbg = new LayerDrawable(seekdraws);
        seekLayout.setBackgroundDrawable(seekbg);

        // The list's empty view follows the theme text colour and shadow like the other labels.
        itemEmpty = (TextView) getListView().getEmptyView();
        itemEmpty.setTextColor(TXT1);
        itemEmpty.setShadowLayer(2, 1, 1, TXT1S);

        registerForContextMenu(getListView());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // LCD-style font from the app's assets, used for both the track time and the sleep timer.
        Typeface lcdfont = Typeface.createFromAsset(getAssets(), "fonts/LCD-BOLD.TTF");
        currentFileView = (TextView) findViewById(R.id.currentfile);
        currentFileView.setSelected(true);
        currentFileView.setTextColor(TXT1);
        currentFileView.setShadowLayer(2, 1, 1, TXT1S);
        currentFileView.setText(R.string.NoFileLoaded);

        artistView = (TextView) findViewById(R.id.artist);
        artistView.setSelected(true);
        artistView.setTextColor(TXT2);

        albumView = (TextView) findViewById(R.id.album);
        albumView.setSelected(true);
        albumView.setTextColor(TXT2);

        seekbar = (SeekBar) findViewById(R.id.seekctrl);
        // Stays disabled until a local track starts; radio never enables it.
        seekbar.setEnabled(false);

        statusView = (TextView) findViewById(R.id.status);
        statusView.setTextColor(TXT1);
        statusView.setText(R.string.PlaybackStopped);

        timeView = (TextView) findViewById(R.id.time);
        timeView.setTextColor(TXT2);
        timeView.setTypeface(lcdfont);

        timerView = (TextView) findViewById(R.id.timer);
        timerView.setTextColor(TXT3);
        timerView.setTypeface(lcdfont);

        playBt = (ImageButton) findViewById(R.id.playbt);
        playBt.setImageDrawable(playBtBmp);

        stopBt = (ImageButton) findViewById(R.id.stopbt);
        stopBt.setImageDrawable(stopBtBmp);

        prevBt = (ImageButton) findViewById(R.id.prevbt);
        prevBt.setImageDrawable(prevBtBmp);

        nextBt = (ImageButton) findViewById(R.id.nextbt);
        nextBt.setImageDrawable(nextBtBmp);

        repeatBt = (ImageButton) findViewById(R.id.repeatbt);
        // The repeat button picture follows the restored mode: 0 none, 1 one, 2 all.
        switch (repeat) {
            case 0:
                repeatBt.setImageDrawable(rptNoBtBmp);
                break;
            case 1:
                repeatBt.setImageDrawable(rptOneBtBmp);
                break;
            case 2:
                repeatBt.setImageDrawable(rptAllBtBmp);
                break;
        }

        shuffleBt = (ImageButton) findViewById(R.id.shufflebt);
        if (shuffle)
            shuffleBt.setImageDrawable(shfBtBmp);
        else
            shuffleBt.setImageDrawable(shfNoBtBmp);

        seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Fires both for user drags and for updateTime's setProgress, so the time label
                // follows either source.
                displayTime(progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends, and keeps the position in currPos so that Pause
                // and Resume continue from there.
                mp.seekTo(seekBar.getProgress());
                currPos = mp.getCurrentPosition();
                displayTime(currPos);
            }
        });

        coverartView = (ImageView) findViewById(R.id.artwork);
        coverartView.setImageDrawable(noCover);
        // The cover is disabled and its click handler is empty, so tapping the artwork does
        // nothing.
        coverartView.setEnabled(false);
        coverartView.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick (View v) {
            }
        });

        playBt.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!isPaused && !isStopped)
                        playBt.setImageDrawable(pauseHighlightedBtBmp);
                    else
                        playBt.setImageDrawable(playHighlightedBtBmp);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isPaused && !isStopped)
                        playBt.setImageDrawable(pauseBtBmp);
                    else
                        playBt.setImageDrawable(playBtBmp);
                }
                // Returning false leaves the event unconsumed, so the click listener still runs
                // after the picture swap.
                return false;
            }
        });
        playBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing loaded, the play button opens the Explorer for a result;
                // onActivityResult then plays or lists whatever was chosen.
                if (currentSong == null) {
                    Intent expl = new Intent(MusicPlayer.this, Explorer.class);
                    startActivityForResult(expl, 0);
                } else {
                    // A playing track pauses, a paused one resumes from currPos, and a stopped one
                    // starts again through Play.
                    if (mp.isPlaying())
                        Pause();
                    else if (isPaused)
                        Resume();
                    else
                        // Start playing
                        Play(currentSong);
                }
            }
        });

        stopBt.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    stopBt.setImageDrawable(stopHighlightedBtBmp);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    stopBt.setImageDrawable(stopBtBmp);
                // As with play, the stop button only swaps pictures on touch and leaves the action
                // to its click listener.
                return false;
            }
        });

        stopBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Stop();
            }
        });
        nextBt.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    nextBt.setImageDrawable(nextHighlightedBtBmp);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    nextBt.setImageDrawable(nextBtBmp);
                return false;
            }
        });

        nextBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next and previous do nothing for radio, which has a single entry.
                if (!isRadio)
                    Next();
            }
        });

        prevBt.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    prevBt.setImageDrawable(prevHighlightedBtBmp);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    prevBt.setImageDrawable(prevBtBmp);
                return false;
            }
        });

        prevBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prev also checks for radio itself, so this test only keeps the call away.
                if (!isRadio)
                    Prev();
            }
        });

        repeatBt.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    if (repeat == 0)
                        repeatBt.setImageDrawable(rptNoHighlightedBtBmp);
                    else if (repeat == 1)
                        repeatBt.setImageDrawable(rptOneHighlightedBtBmp);
                    else
                        repeatBt.setImageDrawable(rptAllHighlightedBtBmp);
                // The released picture again depends on the current repeat mode, so the button
                // matches whatever mode a click just set.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    if (repeat == 0)
                        repeatBt.setImageDrawable(rptNoBtBmp);
                    else if (repeat == 1)
                        repeatBt.setImageDrawable(rptOneBtBmp);
                    else
                        repeatBt.setImageDrawable(rptAllBtBmp);
                return false;
            }
        });

        repeatBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles none, then all, then one, then none again. With a single song, none goes
                // straight to one, because all is offered only for two or more songs.
                if (!isRadio) {
                    if (repeat == 0) {
                        if (playlist.size() > 1) {
                            repeatBt.setImageDrawable(rptAllBtBmp);
                            repeat = 2;
                            // Only the change to repeat all turns Playlist's repeat on; the other
                            // two modes turn it off.
                            plist.setRepeat(true);
                        } else {
                            repeatBt.setImageDrawable(rptOneBtBmp);
                            repeat = 1;
                        }
                    } else if (repeat == 2) {
                        repeatBt.setImageDrawable(rptOneBtBmp);
                        repeat = 1;
                        // Leaving repeat all must clear Playlist's repeat, or getNextSong would
                        // keep wrapping.
                        plist.setRepeat(false);
                    } else {
                        repeatBt.setImageDrawable(rptNoBtBmp);
                        repeat = 0;
                        plist.setRepeat(false);
                    }
                }
            }
        });

        shuffleBt.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    if (shuffle)
                        shuffleBt.setImageDrawable(shfHighlightedBtBmp);
                    else
                        shuffleBt.setImageDrawable(shfNoHighlightedBtBmp);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    if (shuffle)
                        shuffleBt.setImageDrawable(shfBtBmp);
                    else
                        shuffleBt.setImageDrawable(shfNoBtBmp);
                return false;
            }
        });

        shuffleBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips first so the new picture and Playlist both receive the new value.
                if (shuffle) {
                    shuffle = false;
                    shuffleBt.setImageDrawable(shfNoBtBmp);
                } else {
                    shuffle = true;
                    shuffleBt.setImageDrawable(shfBtBmp);
                }
                // After setShuffle the static list, the current index and the display names are
                // copied again, so row positions match whatever order Playlist now reports.
                plist.setShuffle(shuffle);
                if (!isRadio) {
                    playlist.clear();
                    playlist.addAll(plist.getPlaylist());
                    playlistIndex = plist.getCurrentIndex();
                    formattedPlaylist.clear();
                    formattedPlaylist = setPlaylistForDisplay();
                }
                // The "(n/total)" status and the row icons are recomputed with the index that may
                // have moved.
                updatePlayingMessage();
                refreshListIndicator();
                getListView().setSelection(playlistIndex);
            }
        });

        // Instantiate TelephonyManager class.
        tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Telephony Listener
        p = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing or off-hook pauses only a track that is playing and remembers that.
                // Going back to idle resumes only a pause made here, so a pause the user made
                // stays in place.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (pauseMadeOnCall) {
                            pauseMadeOnCall = false;
                            Resume();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (mp.isPlaying()) {
                            Pause();
                            pauseMadeOnCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mp.isPlaying()) {
                            Pause();
                            pauseMadeOnCall = true;
                        }
                        break;
                }
            }
        };
        // Call-state callbacks begin only after every control above exists.
        tm.listen(p, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Save is placed in group 1 and Clear in group 2 so that onPrepareOptionsMenu can switch
        // each on or off as a group.
        menu.add(Menu.NONE, EXPLORER, Menu.NONE, R.string.Open)
                .setIcon(android.R.drawable.ic_menu_view);
        menu.add(Menu.NONE, TIMER, Menu.NONE, R.string.Timer)
                .setIcon(android.R.drawable.ic_menu_recent_history);
        menu.add(1, SAVEPLAYLIST, Menu.NONE, R.string.SavePlaylist)
                .setIcon(android.R.drawable.ic_menu_save);
        menu.add(2, CLEARPLAYLIST, Menu.NONE, R.string.ClearPlaylist)
                .setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, OPTIONS, Menu.NONE, R.string.Options)
                .setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, ABOUT, Menu.NONE, R.string.About)
                .setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, EXIT, Menu.NONE, R.string.Exit).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }
    
    /** Prepare all options
     * Group 1 (save playlist) is enabled for a non-empty, non-radio playlist.
     * Group 2 (clear playlist) is enabled for a non-empty playlist.
     * @param menu type of menu used (active here)
     * @return menu have to be displayed or not
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the enabled state follows the playlist as it is at
        // that moment.
        if (!isRadio && playlist.size() > 0)
            menu.setGroupEnabled(1, true);
        else
            menu.setGroupEnabled(1, false);
        if (playlist.size() == 0)
            menu.setGroupEnabled(2, false);
        else
            menu.setGroupEnabled(2, true);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, including for ids it does not handle.
        switch (item.getItemId()) {
            case EXPLORER:
                Intent expl = new Intent(this, Explorer.class);
                startActivityForResult(expl, 0);
                break;
            case TIMER:
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // The timer dialog is inflated from its own layout and holds a TimePicker.
                View layout = inflater.inflate(R.layout.timer, (ViewGroup) findViewById(R.id.timer_root));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                // obtain the TimePicker from the layout:
                final TimePicker timepicker = (TimePicker) layout.findViewById(R.id.timepicker);
                // In 24-hour mode the picker's hour and minute are used as a length of time, from
                // 0:01 up to 23:59.
                timepicker.setIs24HourView(true);
                // Prefilled with the last chosen time, or with what remains while a countdown
                // runs.
                timepicker.setCurrentHour(hr);
                timepicker.setCurrentMinute(min);
                final AlertDialog timerdiag = builder.create();
                timerdiag.setTitle(R.string.Timer);
                timerdiag.setButton2(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        timerdiag.cancel();
                    }
                });
                // With no countdown running, the picker can be edited and the positive button
                // starts one; otherwise it can only be stopped.
                if (!timerIsRunning) {
                    timepicker.setEnabled(true);
                    timerdiag.setButton(getResources().getString(R.string.Start), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hr = timepicker.getCurrentHour();
                            min = timepicker.getCurrentMinute();
                            
                            // If user set 0:00 prevent timer to be set
                            if (hr == 0 && min == 0)
                                timerdiag.cancel();
                            else {
                                // The label shows the chosen length at once, in the same H:MM form
                                // that runTimer uses.
                                if (min < 10)
                                    timerView.setText(hr + ":0" + min);
                                else
                                    timerView.setText(hr + ":" + min);
                                // Restart the countdown if it was already posted
                                setTimer.removeCallbacks(runTimer);
                                // The first tick comes after a full minute, and runTimer then
                                // reposts itself every minute.
                                setTimer.postDelayed(runTimer, 60000);
                                timerIsRunning = true;
                                timerdiag.cancel();
                            }
                        }
                    });
                } else {
                    // Timer is running: only allow stopping it
                    timepicker.setEnabled(false);
                    timerdiag.setButton(getResources().getString(R.string.Stop), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removing the pending tick ends the countdown; hr and min keep the
                            // values left, which prefill the next dialog.
                            setTimer.removeCallbacks(runTimer);
                            timerIsRunning = false;
                            timerdiag.cancel();
                            // Passing null to setText empties the label.
                            timerView.setText(null);
                        }
                    });
                }
                timerdiag.show();
                break;
            case CLEARPLAYLIST:
                // Stop runs first while currentSong and the tag fields still describe the playing
                // track, so its scrobble check and duration display use them.
                if (playlist.size() != 0) {
                    Stop();
                    playlist.clear();
                    formattedPlaylist.clear();
                    badFiles.clear();
                    currentSong = null;
                    playlistIndex = 0;
                    // A local list is deleted through Playlist; a radio session instead gets a new
                    // Playlist built with -1.
                    if (!isRadio)
                        plist.deletePlaylist();
                    else
                        plist = new Playlist(getContentResolver(), -1);
                    // After clearing, the screen is back in local-file mode whichever mode it was
                    // in.
                    isRadio = false;
                    refreshListIndicator();
                    resetView();
                    // Drops repeat all, since nothing is left to repeat.
                    repeatCheck();
                }
                break;
            case SAVEPLAYLIST:
                // Saving needs mounted external storage; otherwise a dialog asks for the SD card.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    final EditText input = new EditText(this);
                    new AlertDialog.Builder(this)
                        .setMessage(R.string.SavePlaylistAs)
                        .setTitle(R.string.SavePlaylist)
                        .setView(input)
                        .setNegativeButton(R.string.Cancel, null)
                        .setPositiveButton(R.string.Ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // An empty name and a name containing a slash or a newline
                                        // are rejected; a slash would point into a subfolder. The
                                        // single | evaluates both contains calls.
                                        if (input.getText().length() < 1)
                                            Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
                                        else {
                                            if (input.getText().toString().contains("/") | input.getText().toString().contains("\n"))
                                                Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
                                            else {
                                                // ".m3u" is added to the name. If the file already
                                                // exists, a second dialog asks before
                                                // savePlaylistAsM3U overwrites it.
                                                File file_to_save = new File(playlistsDir + "/" + input.getText().toString() + ".m3u");
                                                if (file_to_save.exists())
                                                    new AlertDialog.Builder(MusicPlayer.this)
                                                        .setMessage(R.string.FileAlreadyExists)
                                                        .setNegativeButton(R.string.No, null)
                                                        .setPositiveButton(R.string.Yes,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        savePlaylistAsM3U(input.getText().toString());
                                                                    }
                                                                })
                                                        .show();
                                                else
                                                    savePlaylistAsM3U(input.getText().toString());
                                            }
                                        }
                                    }
                                })
                        .show();
                } else
                    new AlertDialog.Builder(this)
                        .setMessage(R.string.InsertSD)
                        .setPositiveButton(R.string.Ok, null)
                        .show();
                break;
            case OPTIONS:
                // Options is started for a result so that onActivityResult can reapply any theme
                // change.
                Intent opt = new Intent(this, OptionsMenu.class);
                startActivityForResult(opt, 0);
                break;
            case ABOUT:
                LayoutInflater flater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // The About dialog shows the program version, the radio list version and the
                // change text.
                View aboutlayout = flater.inflate(R.layout.about, (ViewGroup) findViewById(R.id.about_root));
                AlertDialog.Builder aboutbuilder = new AlertDialog.Builder(this);
                aboutbuilder.setView(aboutlayout);
                TextView progver = (TextView) aboutlayout.findViewById(R.id.progver);
                progver.setText("App. ver.: " + PROGRAMVERSION);
                TextView radiover = (TextView) aboutlayout.findViewById(R.id.radiover);
                radiover.setText("Radio list ver.: " + RADIOSTATIONSVERSION);
                TextView changes = (TextView) aboutlayout.findViewById(R.id.changes);
                changes.setText(CHANGES);
                final AlertDialog aboutdiag = aboutbuilder.create();
                aboutdiag.setTitle(R.string.About);
                aboutdiag.setButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        aboutdiag.cancel();
                    }
                });
                aboutdiag.show();
                break;
            case EXIT:
                // finish() leads to onDestroy, which saves the session and releases the player.
                finish();
                break;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs after Explorer or OptionsMenu returns, whatever the result code. It reapplies the
        // theme to every view, because the options may have changed the static colours, then
        // handles the playlist flags.
        super.onActivityResult(requestCode, resultCode, data);

        // Refresh views after Explorer/OptionsMenu
        setListAdapter(itemsAdapter);
        getListView().setSelection(playlistIndex);

        mainLayout.setBackgroundColor(BG1);
        playlistLayout.setBackgroundResource(BGIMG);

        // The same seek-bar background as in onCreate, rebuilt from the possibly new TXT2.
        float[] colordecomp = new float[3];
        Color.colorToHSV(TXT2, colordecomp);
        int[] colors = new int[8];
        for (int ind = 0; ind < 8; ind++) {
            if (ind < 4)
                colors[ind] = 0x70FFFFFF;
            else
                colors[ind] = 0x20FFFFFF;
        }
        Bitmap seekbg2 = Bitmap.createBitmap(colors, 1, 8, Bitmap.Config.ARGB_8888);
        for (int ind = 0; ind < 8; ind++)
            colors[ind] = Color.HSVToColor(200, colordecomp);
        Bitmap seekbg1 = Bitmap.createBitmap(colors, 1, 8, Bitmap.Config.ARGB_8888);
        Drawable[] seekdraws = {new BitmapDrawable(seekbg1), new BitmapDrawable(seekbg2)};
        LayerDrawable seekbg = new LayerDrawable(seekdraws);
        seekLayout.setBackgroundDrawable(seekbg);

        // The play button shows pause only while a track is playing.
        if (!isPaused && !isStopped)
            playBt.setImageDrawable(pauseBtBmp);
        else
            playBt.setImageDrawable(playBtBmp);
        stopBt.setImageDrawable(stopBtBmp);
        prevBt.setImageDrawable(prevBtBmp);
        nextBt.setImageDrawable(nextBtBmp);
        currentFileView.setTextColor(TXT1);
        currentFileView.setShadowLayer(2, 1, 1, TXT1S);
        statusView.setTextColor(TXT1);
        albumView.setTextColor(TXT2);
        artistView.setTextColor(TXT2);
        timeView.setTextColor(TXT2);
        timerView.setTextColor(TXT3);

        itemEmpty.setTextColor(TXT1);
        itemEmpty.setShadowLayer(2, 1, 1, TXT1S);

        // A new list was chosen to play. The old track is scrobbled and stopped, the list is
        // rebuilt, and playback starts at index 0.
        if (itemsSelected) {
            resetView();
            // The refresher restarts because the state is about to leave "stopped".
            getTime.removeCallbacks(updateTime);
            getTime.postDelayed(updateTime, REFRESHTIME);
            itemsSelected = false;
            isStopped = false;
            // A local list is passed through setShuffle and copied again; a radio list in the
            // static field is used as it stands.
            if (!isRadio) {
                plist.setShuffle(shuffle);
                playlist.clear();
                playlist.addAll(plist.getPlaylist());
            }
            formattedPlaylist = setPlaylistForDisplay();
            // Old bad indexes refer to the previous list, so they are dropped.
            badFiles.clear();
            playlistIndex = 0;
            // A single song cannot use repeat all, so repeatCheck drops it.
            if (playlist.size() == 1)
                repeatCheck();
            // The previous track is scrobbled before the player is reset, while its tags and
            // duration are still at hand.
            if (scrobblerEnabled && artistFound && titleFound)
                scrobblingCheck(title, playingStartedDate, artist, album, mp.getDuration(), trackPlayingTime);
            // stop and reset return the player to idle, so Play can set a new data source.
            mp.stop();
            mp.reset();
            currPos = 0;
            // Radio plays the static entry directly; a local list asks Playlist for the song at
            // index 0, which may be null.
            if (isRadio)
                currentSong = playlist.get(playlistIndex);
            else
                currentSong = plist.nowPlayThis(playlistIndex);
            // Play runs only when there is a song to play.
            if (currentSong != null)
                Play(currentSong);
        } else if (itemsAdded) {
            itemsAdded = false;
            // Songs were added while radio was loaded. The stream is stopped and the screen
            // switches to local mode, since the added entries are files.
            if (isRadio) {
                isRadio = false;
                Stop();
                currentSong = null;
                resetView();
            }
            // Only points currentSong at the first entry; nothing plays until the user presses
            // play.
            if (currentSong == null) {
                playlistIndex = 0;
                currentSong = plist.nowPlayThis(playlistIndex);
            }
            // The display names are rebuilt so the new rows appear.
            formattedPlaylist = setPlaylistForDisplay();
            // The list stays scrolled where it was instead of jumping to the current song.
            topOfList = getListView().getFirstVisiblePosition();
            refreshListIndicator();
            getListView().setSelection(topOfList);
            updatePlayingMessage();
        }
        // The repeat and shuffle pictures are reapplied with the drawables currently held in the
        // static fields.
        if (repeat == 0)
            repeatBt.setImageDrawable(rptNoBtBmp);
        else if (repeat == 1)
            repeatBt.setImageDrawable(rptOneBtBmp);
        else
            repeatBt.setImageDrawable(rptAllBtBmp);
        if (shuffle)
            shuffleBt.setImageDrawable(shfBtBmp);
        else
            shuffleBt.setImageDrawable(shfNoBtBmp);
    }

    public void resetTags() {
        // Sets the defaults used before tags are read. For a local song the title becomes the file
        // name shown in the list and the cover is cleared; radio keeps its station title and logo.
        // The size check keeps an index past the displayed list from throwing.
        if (!isRadio && formattedPlaylist != null && formattedPlaylist.size() > playlistIndex) {
            title = formattedPlaylist.get(playlistIndex);
            cover = null;
        }
        // Artist, album, year and genre always fall back to the "unknown" strings; the tag reader
        // may overwrite them afterwards.
        artist = getString(R.string.UnknownArtist);
        album = getString(R.string.UnknownAlbum);
        year = getString(R.string.UnknownYear);
        genre = getString(R.string.UnknownGenre);
    }

    public void Resume() {
        // Continues from currPos, which Pause or a seek-bar drag saved.
        mp.seekTo(currPos);
        mp.start();
        if (!wl.isHeld()) {
            wl.acquire();
            Log.v("WakeLock", "RESUME WAKELOCK");
        }
        playBt.setImageDrawable(pauseBtBmp);
        isPaused = false;
        updatePlayingMessage();
        refreshListIndicator();
        getListView().setSelection(playlistIndex);
    }

    public void Play(String f) {
        // Must run on the UI thread. waitForPlaying stays set until messageHandler clears it, so
        // controls are ignored while the track loads. The found flags and the listened seconds are
        // reset here, so a scrobble for the new track only counts what happens from now on.
        waitForPlaying = true;
        isPaused = false;
        isStopped = false;
        artistFound = false;
        titleFound = false;
        trackPlayingTime = 0;
        refreshListIndicator();
        getListView().setSelection(playlistIndex);
        // Defaults go in before the tag reader below, so empty tags leave the "unknown" strings in
        // place.
        resetTags();

        // Will show loading information text for Radio case
        radioLoadingDialog = new ProgressDialog(this);

        // In case the specified file is bad... or lacks permission
        prepareError = Toast.makeText(this, R.string.UnknownError, 10);

        // Various errors in special case
        infoUnknownError = Toast.makeText(this, "Unknown Error", 10);
        infoServerDied = Toast.makeText(this, "Server Died", 10);

        // Check if it's a radio playlist
        if (!isRadio) {
            // A missing local file is marked bad and handed to messageHandler without starting the
            // worker.
            File file = new File(f);
            if (!file.exists()) {
                Toast.makeText(this, R.string.FileNotFound, 10).show();
                // Mark every occurrence of this file as bad
                int currentIndex = playlistIndex;
                // Marks every playlist index that holds the same path, so duplicates are skipped
                // as well. Example: the path at indexes 1 and 4 with current index 1 adds both 1
                // and 4. Nothing is added if the current index is already marked.
                if (!badFiles.contains(currentIndex))
                    for (int ind = 0; ind < playlist.size(); ind++) {
                        if (playlist.get(ind).equals(playlist.get(currentIndex))
                                && !badFiles.contains(ind))
                            badFiles.add(ind);
                    }
                // The decision between stopping and skipping is left to the handler;
                // waitForPlaying is still true here, and the handler clears it.
                messageHandler.sendMessage(Message.obtain(messageHandler, PLAYTHREADERRORONPREPARE));
                return;
            }
        } else {
            // The loading dialog for radio cannot be dismissed with the back key.
            radioLoadingDialog.setMessage(getString(R.string.PleaseWait));
            radioLoadingDialog.setCancelable(false);
            radioLoadingDialog.show();
        }

        // The playFile to run
        playFile = new Thread(new Runnable() {
            // Becomes true once prepare has succeeded.
            Boolean notCancellable = false;

            @Override
            public void run() {
                radioLoadingDialog.setOnCancelListener(new OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (notCancellable == false)
                            try {
                                wait();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                    }
                });
                // For radio, filename may be replaced by the stream address found inside a
                // playlist link.
                String filename = f;
                if (isRadio) {
                    if (playlist == null)
                        playlist = new ArrayList<String>();
                    // A radio entry that names a .m3u, .pls or .asx playlist, and does not end
                    // with an audio extension, is read by the matching reader to get the stream
                    // address.
                    if (filename.contains(".m3u") && (!filename.endsWith(".mp3") && !filename.endsWith(".wav") && !filename.endsWith(".ogg"))) {
                        M3uReader radioUrl = new M3uReader(f);
                        String newfilename = radioUrl.parseForRadioStation();
                        // The resolved address is written into entry 0, so a later Play of this
                        // station passes the address straight to the player.
                        if (playlist.size() == 0)
                            playlist.add(newfilename);
                        else
                            playlist.set(0, newfilename);
                        filename = newfilename;
                    } else if (filename.contains(".pls") && (!filename.endsWith(".mp3") && !filename.endsWith(".wav") && !filename.endsWith(".ogg"))) {
                        PlsReader radioUrl = new PlsReader(f);
                        String newfilename = radioUrl.parseForRadioStation();
                        if (playlist.size() == 0)
                            playlist.add(newfilename);
                        else
                            playlist.set(0, newfilename);
                        filename = newfilename;
                    } else if (filename.contains(".asx") && (!filename.endsWith(".mp3") && !filename.endsWith(".wav") && !filename.endsWith(".ogg"))) {
                        AsxReader radioUrl = new AsxReader(f);
                        String newfilename = radioUrl.parseForRadioStation();
                        if (playlist.size() == 0)
                            playlist.add(newfilename);
                        else
                            playlist.set(0, newfilename);
                        filename = newfilename;
                    }
                }
                // Radio passes the address directly; a local file is opened and passed as a file
                // descriptor.
                try {
                    if (isRadio)
                        mp.setDataSource(filename);
                    else {
                        // An IOException from either branch is only logged; prepare below then
                        // fails in turn and takes the error path.
                        File f_toPlay = new File(filename);
                        FileInputStream fileIS = new FileInputStream(f_toPlay);
                        FileDescriptor fd = fileIS.getFD();
                        mp.setDataSource(fd);
                        // The player holds its own copy of the descriptor.
                        fileIS.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // Blocking prepare, which is the reason this runs on a worker thread; for a
                    // stream it waits on the network while the dialog shows.
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();

                    // Catch everything here... Even if RadioLoadingDialog is cancelled by user
                    if (canceledByUser == false) {
                        // The failed index and its duplicates are marked bad, and the error toast
                        // is shown before the handler decides what comes next.
                        radioLoadingDialog.dismiss();
                        prepareError.show();
                        int currentIndex = playlistIndex;
                        if (!badFiles.contains(currentIndex))
                            for (int ind = 0; ind < playlist.size(); ind++) {
                                if (playlist.get(ind).equals(playlist.get(currentIndex))
                                        && !badFiles.contains(ind))
                                    badFiles.add(ind);
                            }
                        messageHandler.sendMessage(Message.obtain(messageHandler, PLAYTHREADERRORONPREPARE));
                        return;
                    } else {
                        // A user-cancelled load reports the same message without marking anything
                        // bad.
                        messageHandler.sendMessage(Message.obtain(messageHandler, PLAYTHREADERRORONPREPARE));
                        return;
                    }
                }

                // From this point the dialog's cancel listener treats a cancel as too late to
                // matter.
                notCancellable = true;
                // Usually 0. A restored session or a restart from a pause sets currPos beforehand.
                mp.seekTo(currPos);
                mp.start();
                // Removing before posting prevents two counting chains, which would double the
                // listened seconds.
                getTrackTimeForScrobbling.removeCallbacks(playingTimeCounter);
                getTrackTimeForScrobbling.postDelayed(playingTimeCounter, 0);

                // Walks badFiles backwards, so removing by position does not skip the next entry,
                // and drops every mark whose path equals the song that just started.
                int currentIndex = playlistIndex;
                // badFiles could be not empty if a song ends before Play() ends
                if (!badFiles.contains(currentIndex))
                    for (int ind = badFiles.size() - 1; ind >= 0; ind--)
                        // No preparing error. We remove this song from badFiles list.
                        if (playlist.get(badFiles.get(ind)).equals(currentSong))
                            badFiles.remove(ind);

                // Dismissed for local files too; the dialog was never shown for them.
                radioLoadingDialog.dismiss();

                // Listeners are attached after start. The buffering and info listeners do nothing
                // and leave the default handling unchanged.
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                    }
                });

                // onError returns true: the error is handled by the PLAYTHREADERRORONPREPARE
                // message sent here, so the player doesn't also call the OnCompletionListener.
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // Error handling while playback: mark the file as bad and move on
                        switch (what) {
                            // Each listed error marks the current path and its duplicates bad, as
                            // the missing-file branch does, then lets messageHandler choose
                            // between stopping and skipping. Other error codes only return true.
                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                infoUnknownError.show();
                                int currentIndex = playlistIndex;
                                if (!badFiles.contains(currentIndex))
                                    for (int ind = 0; ind < playlist.size(); ind++) {
                                        if (playlist.get(ind).equals(playlist.get(currentIndex))
                                                && !badFiles.contains(ind))
                                            badFiles.add(ind);
                                    }
                                messageHandler.sendMessage(Message.obtain(messageHandler, PLAYTHREADERRORONPREPARE));
                                break;
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                infoServerDied.show();
                                currentIndex = playlistIndex;
                                if (!badFiles.contains(currentIndex))
                                    for (int ind = 0; ind < playlist.size(); ind++) {
                                        if (playlist.get(ind).equals(playlist.get(currentIndex))
                                                && !badFiles.contains(ind))
                                            badFiles.add(ind);
                                    }
                                messageHandler.sendMessage(Message.obtain(messageHandler, PLAYTHREADERRORONPREPARE));
                                break;
                            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                                infoUnknownError.show();
                                currentIndex = playlistIndex;
                                if (!badFiles.contains(currentIndex))
                                    for (int ind = 0; ind < playlist.size(); ind++) {
                                        if (playlist.get(ind).equals(playlist.get(currentIndex))
                                                && !badFiles.contains(ind))
                                            badFiles.add(ind);
                                    }
                                messageHandler.sendMessage(Message.obtain(messageHandler, PLAYTHREADERRORONPREPARE));
                                break;
                        }
                        return true;
                    }
                });

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // A finished track moves on through Next, which also applies repeat one
                        // and the end-of-list rule.
                        Next();
                    }
                });

                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        switch (what) {
                        }
                        // Returning false leaves info events to the player's default handling.
                        return false;
                    }
                });

                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                    }
                });

                // Success is posted last, after the listeners are in place, so the UI update sees
                // a started player.
                messageHandler.sendMessage(Message.obtain(messageHandler, PLAYTHREADFINISHED));
            }
        });

        // Read tags for MP3 files
        if (!isRadio && f.endsWith(".mp3")) {
            // Tags are read on the calling thread before playFile.start(), so the fields are set
            // by the time PLAYTHREADFINISHED displays them. Only names ending in .mp3 are read.
            tagReader = new Mp3TagReader(f);
            String ar = tagReader.getTrackArtist();
            String al = tagReader.getTrackAlbum();
            String ye = tagReader.getTrackYear();
            String tt = tagReader.getTrackTitle();
            String gr = tagReader.getTrackGenre();
            Bitmap cov = tagReader.getTrackCover();
            // A null or empty tag keeps the default from resetTags. Only artist and title set the
            // found flags used by scrobbling.
            if (ar != null && ar.length() > 0) {
                artist = ar;
                artistFound = true;
            }
            if (al != null && al.length() > 0)
                album = al;
            if (ye != null && ye.length() > 0)
                year = ye;
            if (tt != null && tt.length() > 0) {
                title = tt;
                titleFound = true;
            }
            if (gr != null && gr.length() > 0)
                genre = gr;
            // A null cover leaves the one from resetTags, and the handler then looks for
            // folder.jpg.
            if (cov != null)
                cover = cov;
        }

        // Run the playFile thread
        playFile.start();

        // Tells Playlist this index was played; for radio nothing is recorded.
        if (!isRadio)
            plist.updatePlayedStatusSong(playlistIndex);
    }

    public void Pause() {
        // Ignored while a track is loading, because the player is not yet in a state that can
        // pause.
        if (waitForPlaying == false) {
            isPaused = true;
            mp.pause();
            if (wl.isHeld()) {
                wl.release();
                Log.v("WakeLock", "RELEASE WAKELOCK PAUSE");
            }
            // The position is saved for Resume and for the blinking paused time.
            currPos = mp.getCurrentPosition();
            playBt.setImageDrawable(playBtBmp);
            refreshListIndicator();
            getListView().setSelection(playlistIndex);
            updatePlayingMessage();
        }
    }

    public void Stop() {
        // Does nothing while loading or when already stopped, so calling it twice is harmless.
        if (waitForPlaying == false)
            if (isStopped == false) {
                // The scrobble check runs first, while the player still reports the track's
                // duration.
                if (scrobblerEnabled && artistFound && titleFound)
                    scrobblingCheck(title, playingStartedDate, artist, album, mp.getDuration(), trackPlayingTime);
                currPos = 0;
                playBt.setImageDrawable(playBtBmp);
                isPaused = false;
                isStopped = true;
                getTime.removeCallbacks(updateTime);
                getTrackTimeForScrobbling.removeCallbacks(playingTimeCounter);
                statusView.setText(R.string.PlaybackStopped);
                seekbar.setEnabled(false);
                seekbar.setProgress(0);
                // A stopped local track shows its full length; radio or a bad entry shows the
                // placeholder.
                if (currentSong != null && !badFiles.contains(playlistIndex))
                    if (isRadio)
                        timeView.setText("-:--");
                    else
                        displayTime(mp.getDuration());
                else
                    timeView.setText("-:--");
                // reset leaves the player idle, so Play can set a new source later.
                mp.stop();
                mp.reset();
                refreshListIndicator();
                getListView().setSelection(playlistIndex);
                // Releasing wakelock
                if (wl.isHeld()) {
                    wl.release();
                    Log.v("WakeLock", "WAKELOCK RELEASED");
                }
                // Removes the notification that was posted when the track started.
                notificationManager.cancel(1);
            }
    }

    public void Next() {
        // Ignored while a track is loading, so a completion event or a shake cannot start a second
        // load at the same time.
        if (waitForPlaying == false) {
            // If every index is bad there is nothing to move to. An empty playlist with no marks
            // also matches (0 equals 0) and calls Stop.
            int plsize = playlist.size();
            // Check if all elements of the list are corrupted
            if (badFiles.size() == plsize)
                Stop();
            else if (plsize > 0) {
                // The track being left is scrobbled before the player is reset.
                if (scrobblerEnabled && artistFound && titleFound)
                    scrobblingCheck(title, playingStartedDate, artist, album, mp.getDuration(), trackPlayingTime);
                // Repeat one: replay the current song
                if (repeat == 1) {
                    // Repeat one plays currentSong again from the start.
                    mp.reset();
                    currPos = 0;
                    plist.updatePlayedStatusSong(playlistIndex);
                    Play(currentSong);
                } else {
                    // Playlist supplies the next song and its index. Null means the end of the
                    // list without repeat all.
                    String nextsong = plist.getNextSong();
                    if (nextsong != null) {
                        currentSong = nextsong;
                        playlistIndex = plist.getCurrentIndex();
                        mp.reset();
                        currPos = 0;
                        plist.updatePlayedStatusSong(playlistIndex);
                        Play(currentSong);
                    } else {
                        // At the end of the list, stop only when nothing is audible or paused;
                        // pressing next during the last song leaves it playing.
                        if (!(mp.isPlaying()) && isPaused == false)
                            Stop();
                    }
                }
            }
        }
    }

    public void Prev() {
        // Ignored while loading and for radio.
        if (waitForPlaying == false && !isRadio)
            if (waitForPlaying == false) {
                // An empty playlist leaves Prev with nothing to do.
                int plsize = playlist.size();
                if (plsize > 0) {
                    if (scrobblerEnabled && artistFound && titleFound)
                        scrobblingCheck(title, playingStartedDate, artist, album, mp.getDuration(), trackPlayingTime);

                    // Within the first 5 seconds go to the previous song,
                    // otherwise restart the current one.
                    if (mp.getCurrentPosition() < 5 * 1000
                            && plsize > 1 && repeat != 1) {
                        // Within the first five seconds, with two or more songs and repeat not
                        // one, this goes back one song; otherwise the current song restarts.
                        // Example: at 3 s with 4 songs it steps back, and at 12 s it restarts.
                        String previous = plist.getPreviousSong();
                        if (previous == null) {
                            mp.reset();
                            currPos = 0;
                            Play(currentSong);
                        } else {
                            mp.reset();
                            currPos = 0;
                            // The index is read back from Playlist after getPreviousSong, so it
                            // matches whatever position Playlist moved to.
                            playlistIndex = plist.getCurrentIndex();
                            currentSong = previous;
                            Play(currentSong);
                        }
                    } else {
                        // Past five seconds, or with repeat one, the same song plays again from 0.
                        mp.reset();
                        currPos = 0;
                        Play(currentSong);
                    }
                }
            }
    }

    private void displayTime(int timems) {
        // Splits milliseconds into hours, minutes and seconds. Example: 3723000 gives 1, 2, 3 and
        // shows "1:02:03"; 65000 gives 0, 1, 5 and shows "1:05".
        int timehour = timems / 3600000;
        int timemin = (timems - (timehour * 3600000)) / 60000;
        // Seconds are what is left after whole hours and minutes are taken away, truncated to
        // whole seconds.
        int timesec = (timems - (timemin * 60000) - (timehour * 3600000)) / 1000;
        String timesecstr;
        String timeminstr;
        if (timesec < 10)
            timesecstr = "0" + timesec;
        else
            timesecstr = Integer.toString(timesec);
        // Minutes are padded to two digits only when an hour part is shown.
        if (timemin < 10 && timehour > 0)
            timeminstr = "0" + timemin;
        else
            timeminstr = Integer.toString(timemin);
        if (timehour > 0)
            timeView.setText(timehour + ":" + timeminstr + ":" + timesecstr);
        else
            timeView.setText(timeminstr + ":" + timesecstr);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Restart thread to update time if it's stopped status
        if (isStopped) {
            // A stopped player had its refresher removed, so it is posted again before the new
            // track starts.
            getTime.removeCallbacks(updateTime);
            getTime.postDelayed(updateTime, REFRESHTIME);
        }
        // The track being left is scrobbled before the player is reset.
        if (scrobblerEnabled && artistFound && titleFound)
            scrobblingCheck(title, playingStartedDate, artist, album, mp.getDuration(), trackPlayingTime);
        // The player is stopped and reset before Play, which needs it idle.
        mp.stop();
        mp.reset();
        currPos = 0;
        if (!isRadio) {
            // Tapping the row of the current song restarts it from the beginning.
            if (currentSong != null && currentSong.equals(plist.getSongByIndex(position)))
                Play(currentSong);
            else {
                playlistIndex = position;
                // Playlist turns the tapped position into a path; null means nothing playable at
                // that row.
                currentSong = plist.nowPlayThis(position);
                if (currentSong != null)
                    Play(currentSong);
            }
        } else {
            // Radio has a single row, so any tap plays the station again.
            if (currentSong != null)
                Play(currentSong);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        // Remembers the row in selectedSongIndex, which the remove actions read after the menu
        // closes.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position is the row's position in the list, which matches the index into playlist.
        selectedSongIndex = info.position;
        if (!isRadio) {
            // Track info is offered only for local songs.
            menu.add(Menu.NONE, GETINFO, Menu.NONE, R.string.TrackInfo);
        }
        menu.add(Menu.NONE, REMOVESONGFROMPLAYLIST, Menu.NONE,
                R.string.RemoveFromPlaylist);
        // "Remove others" appears only when there is more than one song.
        if (playlist.size() > 1) {
            menu.add(Menu.NONE, REMOVEOTHERSONGSFROMPLAYLIST, Menu.NONE,
                    R.string.RemoveOtherSongsFromPlaylist);
        }
    }

    public void resetView() {
        // Puts the "nothing loaded" state back on every label, the cover and the seek bar; it does
        // not touch the player.
        currentFileView.setText(R.string.NoFileLoaded);
        artistView.setText(null);
        albumView.setText(null);
        statusView.setText(R.string.PlaybackStopped);
        timeView.setText("-:--");
        // Set Bitmap
        coverartView.setImageDrawable(noCover);
        // The cover is made unclickable again along with the placeholder picture.
        coverartView.setClickable(false);
        seekbar.setProgress(0);
    }

    public void updatePlayingMessage() {
        // Shows a 1-based position. Example: index 2 in a list of 5 shows "(3/5)". A stopped
        // player leaves the status text as it is.
        if (mp.isPlaying())
            statusView.setText(getString(R.string.PlayingFile) + " ("
                    + (playlistIndex + 1) + "/"
                    + playlist.size() + ")");
        else if (isStopped != true)
            statusView.setText(getString(R.string.Paused) + " (" + (playlistIndex + 1) + "/" + playlist.size() + ")");
    }

    public void repeatCheck() {
        // Repeat all makes no sense with fewer than two songs, so it falls back to none.
        if (repeat == 2) {
            plist.setRepeat(false);
            repeat = 0;
            repeatBt.setImageDrawable(rptNoBtBmp);
        }
        // Radio cannot use repeat one, so that mode falls back to none as well.
        if (isRadio && repeat == 1) {
            plist.setRepeat(false);
            repeat = 0;
            repeatBt.setImageDrawable(rptNoBtBmp);
        }
    }

    public List<String> setPlaylistForDisplay() {
        // Returns a new list rather than changing the field; callers assign it. Local rows show
        // only the file name, for example "/sdcard/Music/a.mp3" shows as "a.mp3".
        List<String> formattedPlaylist = new ArrayList<String>();
        // Format the playlist name
        if (isRadio)
            formattedPlaylist.add(title);
        else {
            for (int ind = 0; ind < playlist.size(); ind++) {
                File f = new File(playlist.get(ind));
                // new File(...).getName() only splits the string; it does not check that the file
                // exists.
                formattedPlaylist.add(f.getName());
            }
        }
        return formattedPlaylist;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles remove, remove others and track info; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case REMOVESONGFROMPLAYLIST:
                int trackToDelete = selectedSongIndex;
                // Removing one song from a longer list keeps the list; removing the only song
                // clears everything in the else branch.
                if (playlist.size() != 1) {
                    // Deleting the current track stops playback
                    if (currentSong != null && currentSong.equals(plist.getSongByIndex(trackToDelete))) {
                        Stop();
                        resetView();
                        // Moving to row 0 here means the wrap below is not needed for this case.
                        if (playlistIndex == playlist.size() - 1) {
                            currentSong = playlist.get(0);
                            playlistIndex = 0;
                        }
                    }

                    // Remove bad index for the song which will be removed
                    if (badFiles.contains(trackToDelete))
                        badFiles.remove(badFiles.indexOf(trackToDelete));
                    // Update playlist in database
                    plist.deleteSong(trackToDelete);
                    // Update all
                    playlist.remove(trackToDelete);
                    // The display list drops the same row, so both lists keep matching positions.
                    formattedPlaylist.remove(selectedSongIndex);
                    // Offset next song for bad index
                    for (int ind = 0; ind < badFiles.size(); ind++)
                        if (badFiles.get(ind) > trackToDelete)
                            badFiles.set(ind, badFiles.get(ind) - 1);
                    // Indexes after the removed row move up by one. Example: removing row 2 with
                    // badFiles [1, 4] and playlistIndex 4 leaves badFiles [1, 3] and playlistIndex
                    // 3.
                    if (playlistIndex > selectedSongIndex)
                        playlistIndex--;
                    // An index that now points past the end wraps to 0.
                    if (playlistIndex == playlist.size())
                        playlistIndex = 0;
                    // If we deleted the last song, show the new last element of the list
                    if (selectedSongIndex == playlist.size())
                        selectedSongIndex--;
                    // currentSong follows the adjusted index, so play starts the song shown as
                    // current.
                    currentSong = playlist.get(playlistIndex);
                    refreshListIndicator();
                    getListView().setSelection(selectedSongIndex);
                    // The status count goes down by one to match the shorter list.
                    updatePlayingMessage();
                    // Reset repeat mode if there is not enough songs
                    if (playlist.size() < 2)
                        repeatCheck();
                } else {
                    // The last song is being removed, so any playback stops and the screen returns
                    // to local mode with an empty list.
                    if (!isStopped)
                        Stop();
                    playlist.clear();
                    plist.deletePlaylist();
                    formattedPlaylist.clear();
                    badFiles.clear();
                    currentSong = null;
                    isRadio = false;
                    playlistIndex = 0;
                    refreshListIndicator();
                    getListView().setSelection(playlistIndex);
                    resetView();
                }
                return true;
            case REMOVEOTHERSONGSFROMPLAYLIST:
                // The kept song and its display name are read before the lists are cleared.
                String song_to_keep = playlist.get(selectedSongIndex);
                String song_to_keep_format = formattedPlaylist.get(selectedSongIndex);
                playlist.clear();
                playlist.add(song_to_keep);
                // Playlist removes its other entries using the original position of the kept song.
                plist.removeOthersButMe(selectedSongIndex);
                // Keep the bad index only if the kept song is bad
                if (badFiles.contains(selectedSongIndex)) {
                    // The kept song moves to index 0, so its bad mark, if any, becomes 0.
                    badFiles.clear();
                    badFiles.add(0);
                } else
                    badFiles.clear();
                // Update the current track if it's NOT the same as the one we keep.
                if (!song_to_keep.equals(currentSong)) {
                    // If the kept song is not the one loaded, playback stops and the kept song
                    // becomes current.
                    Stop();
                    resetView();
                    currentSong = song_to_keep;
                }
                // The single remaining song is at index 0.
                playlistIndex = 0;
                updatePlayingMessage();
                formattedPlaylist.clear();
                formattedPlaylist.add(song_to_keep_format);
                refreshListIndicator();
                // One song cannot keep repeat all.
                repeatCheck();
                return true;
            case GETINFO:
                // Opens track info; it reads the static tag fields.
                Intent trackinfo = new Intent(this, TrackInfo.class);
                startActivity(trackinfo);
                return true;
            case GETLYRICS:
                Intent tracklyrics = new Intent(this, OptionsMenu.class);
                startActivity(tracklyrics);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The time refresher is not needed while the screen is hidden; playback itself continues.
        getTime.removeCallbacks(updateTime);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresher restarts only if a track is loaded and not stopped.
        if (!isStopped) {
            getTime.removeCallbacks(updateTime);
            getTime.postDelayed(updateTime, REFRESHTIME);
        }
    }

    @Override
    public void onDestroy() {
        // Saves the session before Stop resets the player state: the index, the song and, unless
        // stopped, the current position, so the next onCreate can resume.
        super.onDestroy();

        if (!isRadio) {
            // Commit various stuff before finish
            editor.putInt("PlaylistIndex", plist.getCurrentIndex());
            // For local playback the values come from Playlist, so they match its restored order
            // next time.
            editor.putString("CurrentSong", plist.getCurrentSong());
            // If not stopped, means that the MediaPlayer is either playing or paused
            if (isStopped == false)
                editor.putInt("CurrentPlayTime", mp.getCurrentPosition());
            else
                editor.putInt("CurrentPlayTime", 0);
            // Radio saves -1 here in its branch; that value is the same one onCreate uses when
            // nothing is saved.
            editor.putInt("PlaylistID", plist.getPlaylistId());
        } else {
            // Radio always restarts from 0, since a live stream has no position to return to.
            editor.putInt("PlaylistIndex", playlistIndex);
            editor.putString("CurrentSong", currentSong);
            editor.putInt("CurrentPlayTime", 0);
            editor.putInt("PlaylistID", -1);
        }
        // Remove handler, runnable and stop MediaPlayer
        // in order to properly finish the application
        Stop();
        // The player is released after Stop; it cannot be used again after this.
        mp.release();
        getTime.removeCallbacks(updateTime);
        getTrackTimeForScrobbling.removeCallbacks(playingTimeCounter);
        setTimer.removeCallbacks(runTimer);
        // The shake listener is unregistered, since the static sensor fields outlive the activity.
        sensorMgr.unregisterListener(sensorLst);

        // Finalize the listeners
        tm.listen(p, PhoneStateListener.LISTEN_NONE);

        // Save Radio name and logo
        editor.putBoolean("RadioMode", isRadio);
        // A radio session stores the station name shown in its single row, along with the logo.
        if (isRadio) {
            editor.putString("RadioName", formattedPlaylist.get(0));
            editor.putInt("RadioLogo", radioLogo);
        }

        // Shuffle and repeat are saved so the buttons and Playlist come back the same.
        editor.putBoolean("ShuffleMode", shuffle);
        editor.putInt("RepeatMode", repeat);
        String savedPlaylist = new String();
        String savedBadIndexes = new String();
        // The same "<>" separator that onCreate splits on; the index table keeps the shuffled
        // order across restarts.
        savedPlaylist = TextUtils.join("<>", plist.getOrderedPlaylist());
        savedBadIndexes = TextUtils.join("<>", badFiles);
        // Join Table Indexes from playlist
        // This allow to safely drop/keep the same random order
        String savedIndexes = TextUtils.join("<>", plist.getIndexTable());
        editor.putString("Playlist", savedPlaylist);
        editor.putString("BadIndexes", savedBadIndexes);
        editor.putString("Indexes", savedIndexes);
        // Written in one commit together with the entries added above.
        editor.commit();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void refreshListIndicator() {
        // Rebuilds the rows and a new adapter. Call it after any change to the index, the bad
        // marks, the list or the play state, or the icons will be out of date.
        itemsList.clear();
        // Works from a copy of the bad indexes.
        List<Integer> badFilesIndex = new ArrayList<Integer>();
        for (int i = 0; i < badFiles.size(); i++)
            badFilesIndex.add(badFiles.get(i));
        // List of bitmaps
        for (int ind = 0; ind < formattedPlaylist.size(); ind++) {
            HashMap<String, String> items = new HashMap<String, String>();
            // Icons in order of priority: clock for the current row while it loads (not stopped,
            // not paused, not yet playing), then warning for bad rows, then play for the current
            // row while playing, pause for the current row while paused, and blank otherwise.
            if (ind == playlistIndex && !isStopped && !isPaused && !mp.isPlaying())
                items.put("Pic", Integer.toString(R.drawable.clock));
            else if (badFilesIndex.contains(ind))
                items.put("Pic", Integer.toString(R.drawable.warning));
            else if (ind == playlistIndex && mp.isPlaying())
                items.put("Pic", Integer.toString(R.drawable.playpic));
            else if (ind == playlistIndex && isPaused)
                items.put("Pic", Integer.toString(R.drawable.pausepic));
            else
                items.put("Pic", Integer.toString(R.drawable.nullpic));
            // Target view text
            items.put("Path", formattedPlaylist.get(ind));
            // Each row map holds the icon resource id as a string under "Pic" and the name under
            // "Path", which the adapter binds to icon and itemtext.
            itemsList.add(items);
        }
        // Define ListAdapter for the playlist
        itemsAdapter = new PlaylistAdapter(this, itemsList,
                R.layout.item_with_icon, new String[] {"Pic", "Path" },
                new int[] { R.id.icon, R.id.itemtext });
        // A new adapter on each refresh also resets the list's scroll, which is why callers call
        // setSelection afterwards.
        setListAdapter(itemsAdapter);
    }

    // Sub Class for custom Adapter
    public class PlaylistAdapter extends SimpleAdapter {

        /**
         * Only passes its arguments to SimpleAdapter; the theming happens in getView.
         */
        public PlaylistAdapter(Context context,
                List<HashMap<String, String>> items, int resource,
                String[] from, int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so colour and shadow are applied on every getView, so a theme
            // change reaches every row as it is drawn.
            View view = super.getView(position, convertView, parent);
            TextView item = null;
            item = (TextView) view.findViewById(R.id.itemtext);
            // Text colour and shadow come from TXT1 and TXT1S, the same as the main labels.
            item.setTextColor(TXT1);
            item.setShadowLayer(2, 1, 1, TXT1S);
            return view;
        }
    }

    public static int[] getDefThemesName() {
        // Returns the array itself, so changes made by a caller change the defaults here too.
        return THM_DEF_NAMES;
    }

    /**
     * Same for the table of theme rows.
     */
    public static int[][] getDefThemes() {
        return THM_DEF;
    }

    public static void setBG1(int color) {
        // Each colour setter updates the static field and commits it at once; the views pick it up
        // on the next onActivityResult.
        BG1 = color;
        editor.putInt("BG1", BG1);
        // The commit needs the editor that onCreate created.
        editor.commit();
    }

    public static int getBG1() {
        return BG1;
    }

    public static void setTXT1(int color) {
        TXT1 = color;
        editor.putInt("TXT1", TXT1);
        editor.commit();
    }

    public static int getTXT1() {
        return TXT1;
    }

    public static void setTXT1S(int color) {
        TXT1S = color;
        editor.putInt("TXT1S", TXT1S);
        editor.commit();
    }

    public static int getTXT1S() {
        return TXT1S;
    }

    public static void setTXT2(int color) {
        TXT2 = color;
        editor.putInt("TXT2", TXT2);
        editor.commit();
    }

    public static int getTXT2() {
        return TXT2;
    }

    public static void setTXT3(int color) {
        TXT3 = color;
        editor.putInt("TXT3", TXT3);
        editor.commit();
    }

    public static int getTXT3() {
        return TXT3;
    }

    /**
     * The background image is stored as a resource id under BGIMG.
     */
    public static void setBgResourceName(int res) {
        BGIMG = res;
        editor.putInt("BGIMG", BGIMG);
        editor.commit();
    }

    public static int getBgResourceName() {
        return BGIMG;
    }

    /**
     * Sets all six theme values and commits them together.
     */
    public static void setAllThmColors(int bg1col, int txt1col, int txt1scol,
            int txt2col, int txt3col, int bgimg) {
        BG1 = bg1col;
        TXT1 = txt1col;
        TXT1S = txt1scol;
        TXT2 = txt2col;
        TXT3 = txt3col;
        BGIMG = bgimg;
        editor.putInt("BG1", BG1);
        editor.putInt("BGIMG", BGIMG);
        editor.putInt("TXT1", TXT1);
        editor.putInt("TXT1S", TXT1S);
        editor.putInt("TXT2", TXT2);
        editor.putInt("TXT3", TXT3);
        editor.commit();
    }

    /**
     * Returns only the five colours, not the background image id.
     */
    public static int[] getAllThmColors() {
        int[] colors = {BG1, TXT1, TXT1S, TXT2, TXT3};
        return colors;
    }

    /**
     * Asks Playlist to save with the current index.
     */
    public static void commitPlaylist() {
        plist.savePlaylistDB(true, playlistIndex, 0);
    }

    public static List<String> getPlaylist() {
        return playlist;
    }

    /**
     * A local list goes through Playlist, which is emptied and refilled, and the static list is
     * copied back from it; a radio list simply replaces the static field.
     */
    public static void setPlaylist(List<String> p) {
        if (!IsRadioPlaylist()) {
            plist.deletePlaylist();
            addItemsToPlaylist(p);
            plist.updateSongTags(false);
        } else
            playlist = p;
    }

    /**
     * The item is added to Playlist as "new" and the static list is copied again from Playlist.
     */
    public static void addSingleItemToPlaylist(String item) {
        if (!IsRadioPlaylist())
            plist.updateSongTags(false);
        // Playlist receives the item whatever its extension.
        plist.addToPlaylist(item, "new");
        playlist.clear();
        playlist.addAll(plist.getPlaylist());
        // Items that are not audio files are appended as they are
        if (!item.endsWith(".mp3") && !item.endsWith(".wav") && !item.endsWith(".ogg"))
            playlist.add(item);
    }

    /**
     * Every path is paired with "new" and added to Playlist in one call, after which the static
     * list is copied back.
     */
    public static void addItemsToPlaylist(List<String> items) {
        ArrayList<String[]> lst = new ArrayList<String[]>();
        for (int i = 0; i < items.size(); i++) {
            String[] r = {items.get(i), "new"};
            lst.add(r);
        }
        // One bulk call, instead of one per item.
        plist.addToPlaylist(lst);
        playlist.clear();
        playlist.addAll(plist.getPlaylist());
        plist.updateSongTags(false);
    }

    /**
     * Empties both Playlist and the static list; the bad marks and the display list are left to
     * the caller.
     */
    public static void clearPlaylist() {
        plist.deletePlaylist();
        playlist.clear();
    }

    /**
     * Empties only Playlist and leaves the static list.
     */
    public static void clearDBPlaylist() {
        plist.deletePlaylist();
    }

    /**
     * Static view of the radio flag for other screens.
     */
    public static boolean IsRadioPlaylist() {
        return isRadio;
    }

    /**
     * Setting this changes how Play, the list and onDestroy treat the current entries.
     */
    public static void setIsRadioPlaylist(boolean set) {
        isRadio = set;
    }

    /**
     * Lets another screen choose the row that TrackInfo and the remove actions refer to.
     */
    public static void setSelectedSong(int index) {
        selectedSongIndex = index;
    }

    public static int getSelectedSong() {
        return selectedSongIndex;
    }

    /**
     * onActivityResult acts on this and then clears it.
     */
    public static void setItemsSelectedFromExplorer(boolean b) {
        itemsSelected = b;
    }

    /**
     * Same for the "added" path.
     */
    public static void setItemsAddedFromExplorer(boolean b) {
        itemsAdded = b;
    }

    /**
     * These setters only change the static fields; the player shows them at the next
     * PLAYTHREADFINISHED, and Play or resetTags may overwrite them first.
     */
    public static void setTitle(String t) {
        title = t;
    }

    public static void setAlbum(String a) {
        album = a;
    }

    public static void setArtist(String a) {
        artist = a;
    }

    public static void setYear(String y) {
        year = y;
    }

    public static void setGenre(String g) {
        genre = g;
    }

    public static void setCover(Bitmap cov) {
        cover = cov;
    }

    /**
     * Sets all six track fields at once.
     */
    public static void setAllTrackInfo(String t, String al, String ar,
            String y, String g, Bitmap cov) {
        title = t;
        album = al;
        artist = ar;
        year = y;
        cover = cov;
        genre = g;
    }

    /**
     * A resource id that PLAYTHREADFINISHED decodes as the cover while radio plays.
     */
    public static void setRadioLogo(int res) {
        radioLogo = res;
    }

    /**
     * Writes one path per line into playlistsDir, replacing any file with that name.
     */
    public void savePlaylistAsM3U(String filename) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                // Encoded as ISO-8859-1, so characters outside that set cannot be written as they
                // are.
                BufferedWriter save_playlist = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                        playlistsDir + "/" + filename + ".m3u"), "ISO8859_1"));
                for (int ind = 0; ind < playlist.size(); ind++) {
                    save_playlist.write(playlist.get(ind));
                    save_playlist.newLine();
                }
                // Any exception, including a failure to open the file, is only logged.
                save_playlist.close(); // Saved!
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            new AlertDialog.Builder(this)
            .setMessage(R.string.InsertSD)
            .setPositiveButton(R.string.Ok, null)
            .show();
    }

    /**
     * Passes the change on to the superclass and does nothing more.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Back key moves the task to the background instead of finishing
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves the task to the background instead of finishing, so playback continues; the
        // repeat count of 0 reacts only to the first key event.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Returning true consumes the key, so the default back handling never finishes the
            // activity.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Read in onCreate; PLAYTHREADFINISHED animates the labels only when it is true.
     */
    private static boolean animEnabled;

    /**
     * Commits at once through the static editor.
     */
    public static void setAnimationsEnabled(boolean b) {
        animEnabled = b;
        editor.putBoolean("AnimationsEnabled", animEnabled);
        editor.commit();
    }

    public static boolean isAnimationsEnabled() {
        return animEnabled;
    }

    /**
     * Whether the shake listener should be registered.
     */
    private static boolean sensorEnabled;

    /**
     * Saves the choice and registers or unregisters at once, using the sensor fields set in
     * onCreate.
     */
    public static void setSensorEnabled(boolean b) {
        sensorEnabled = b;
        editor.putBoolean("SensorEnabled", sensorEnabled);
        editor.commit();
        // Listens to the accelerometer at UI rate while enabled.
        if (b) {
            Sensor accel = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorMgr.registerListener(sensorLst, accel, SensorManager.SENSOR_DELAY_UI);
        } else
            sensorMgr.unregisterListener(sensorLst);
    }

    public static boolean isSensorEnabled() {
        return sensorEnabled;
    }

    /**
     * Saved under auto_updatedb_enable; other classes read it through the preferences.
     */
    private static boolean autoUpdatedbEnabled;

    /**
     * Commits the choice at once.
     */
    public static void setAutoUpdateDbEnabled(boolean autoupdate) {
        autoUpdatedbEnabled = autoupdate;
        editor.putBoolean("auto_updatedb_enable", autoUpdatedbEnabled);
        editor.commit();
    }

    /**
     * Recolours every button and the list indicator with the current theme. Each output pixel
     * keeps only the alpha of its source pixel and takes its RGB from a theme colour. Main shapes
     * use TXT1, shadows use TXT1S at the highlight image's alpha, and the separator, the
     * repeat-one marker and the indicator use TXT2. All button images are read at the play
     * button's size; the indicator has its own size.
     */
    public static void UpdateButtonsGraphics() {
        // Playbutton will indicate the needed size of picture
        // (every button is same size as it's a theme)
        int h = playMainPic.getHeight();
        // Every button source, and the separator, is read over this width and height.
        int w = playMainPic.getWidth();
        int pixels = h * w;

        // The indicator is sized separately, since it is not a button.
        int indicatorHeight = originalIndicatorBmp.getHeight();
        int indicatorWidth = originalIndicatorBmp.getWidth();
        int pixels_indic = indicatorHeight * indicatorWidth;

        // One pixel array per output layer: _m main, _s shadow, _h highlight, plus the separator
        // and repeat-one marker.
        int[] new_sep_r = new int[pixels];

        int[] new_prev_m = new int[pixels];
        int[] new_prev_s = new int[pixels];
        int[] new_prev_h = new int[pixels];
        int[] new_play_m = new int[pixels];
        int[] new_play_s = new int[pixels];
        int[] new_play_h = new int[pixels];
        int[] new_pause_m = new int[pixels];
        int[] new_pause_s = new int[pixels];
        int[] new_pause_h = new int[pixels];
        int[] new_stop_m = new int[pixels];
        int[] new_stop_s = new int[pixels];
        int[] new_stop_h = new int[pixels];
        int[] new_next_m = new int[pixels];
        int[] new_next_s = new int[pixels];
        int[] new_next_h = new int[pixels];
        int[] new_rptn_m = new int[pixels];
        int[] new_rptn_s = new int[pixels];
        int[] new_rptn_h = new int[pixels];
        int[] new_rpto_m = new int[pixels];
        int[] new_rpto_s = new int[pixels];
        int[] new_rpto_h = new int[pixels];
        int[] new_rpto_nb = new int[pixels];
        int[] new_rpta_m = new int[pixels];
        int[] new_rpta_s = new int[pixels];
        int[] new_rpta_h = new int[pixels];

        int[] new_shfn_m = new int[pixels];
        int[] new_shfn_s = new int[pixels];
        int[] new_shfn_h = new int[pixels];
        int[] new_shf_m = new int[pixels];
        int[] new_shf_s = new int[pixels];
        int[] new_shf_h = new int[pixels];

        int[] new_sd_m = new int[pixels];
        int[] new_sd_s = new int[pixels];
        int[] new_sd_h = new int[pixels];
        int[] new_pls_m = new int[pixels];
        int[] new_pls_s = new int[pixels];
        int[] new_pls_h = new int[pixels];
        int[] new_radio_m = new int[pixels];
        int[] new_radio_s = new int[pixels];
        int[] new_radio_h = new int[pixels];
        int[] new_database_m = new int[pixels];
        int[] new_database_s = new int[pixels];
        int[] new_database_h = new int[pixels];

        // Holds the recoloured indicator.
        int[] new_indicator = new int[pixels_indic];

        // The colour channels are split once here instead of once per pixel.
        int rtxt1 = Color.red(TXT1);
        int gtxt1 = Color.green(TXT1);
        int btxt1 = Color.blue(TXT1);

        int rtxt1s = Color.red(TXT1S);
        int gtxt1s = Color.green(TXT1S);
        int btxt1s = Color.blue(TXT1S);

        int rtxt2 = Color.red(TXT2);
        int gtxt2 = Color.green(TXT2);
        int btxt2 = Color.blue(TXT2);

        // Apply new maincolor
        int blurpix;

        // Only the indicator's alpha survives, so its shape stays and its colour becomes TXT2.
        for (int indh = 0; indh < indicatorHeight; indh++)
            // Width
            for (int indw = 0; indw < indicatorWidth; indw++)
                new_indicator[indh * indicatorWidth + indw] = Color.argb(
                        Color.alpha(originalIndicatorBmp.getPixel(indw, indh)),
                        rtxt2, gtxt2, btxt2);

        // Row-major index indw + indh * w, which matches the layout Bitmap.createBitmap(int[], w,
        // h, ...) expects.
        for (int indh = 0; indh < h; indh++)
            // Width
            for (int indw = 0; indw < w; indw++) {
                // Apply on separator
                new_sep_r[indw + indh * w] = Color.argb(Color.alpha(separatorRight.getPixel(indw, indh)),
                        rtxt2, gtxt2, btxt2);
                // Apply on prev button (for correct separator)
                blurpix = prevHighlightPic.getPixel(indw, indh);
                // From one highlight pixel come two layers. Example: a highlight pixel with alpha
                // 128 gives a shadow pixel in TXT1S at alpha 128 and a highlight pixel in TXT1 at
                // alpha 128.
                new_prev_m[indw + indh * w] = Color.argb(Color.alpha(prevMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_prev_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                // blurpix is reused to hold just the alpha for the highlight layer.
                blurpix = Color.alpha(blurpix);
                new_prev_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
                // Apply new color on play button (for correct separator)
                blurpix = playHighlightPic.getPixel(indw, indh);
                new_play_m[indw + indh * w] = Color.argb(Color.alpha(playMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_play_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_play_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
                // Apply new color on pause button (for correct separator)
                blurpix = pauseHighlightPic.getPixel(indw, indh);
                new_pause_m[indw + indh * w] = Color.argb(Color.alpha(pauseMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_pause_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_pause_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
                // Apply new color on stop button (for correct separator)
                blurpix = stopHighlightPic.getPixel(indw, indh);
                new_stop_m[indw + indh * w] = Color.argb(Color.alpha(stopMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_stop_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_stop_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
                // Apply new color on next button (for correct separator)
                blurpix = nextHighlightPic.getPixel(indw, indh);
                new_next_m[indw + indh * w] = Color.argb(Color.alpha(nextMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_next_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_next_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
                // Apply new color on rptn button (for correct separator)
                blurpix = rptNoHighlightPic.getPixel(indw, indh);
                new_rptn_m[indw + indh * w] = Color.argb(Color.alpha(rptNoMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_rptn_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_rptn_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
                // Apply new color on rpto button (for correct separator)
                blurpix = rptOneHighlightPic.getPixel(indw, indh);
                new_rpto_m[indw + indh * w] = Color.argb(Color.alpha(rptOneMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_rpto_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_rpto_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
                // The repeat-one marker is tinted with TXT2.
                new_rpto_nb[indw + indh * w] = Color.argb(Color.alpha(rptOneNumber.getPixel(indw, indh)),
                        rtxt2, gtxt2, btxt2);
                // Apply new color on rpta button (for correct separator)
                blurpix = rptAllHighlightPic.getPixel(indw, indh);
                new_rpta_m[indw + indh * w] = Color.argb(Color.alpha(rptAllMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_rpta_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_rpta_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);

                // Apply new color on shfn button (for correct separator)
                blurpix = shfNoHighlightPic.getPixel(indw, indh);
                new_shfn_m[indw + indh * w] = Color.argb(Color.alpha(shfNoMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_shfn_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_shfn_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
                // Apply new color on shf button (for correct separator)
                blurpix = shfHighlightPic.getPixel(indw, indh);
                new_shf_m[indw + indh * w] = Color.argb(Color.alpha(shfMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_shf_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_shf_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);

                // Apply new color on sd button (for correct separator)
                blurpix = sdHighlightPic.getPixel(indw, indh);
                new_sd_m[indw + indh * w] = Color.argb(Color.alpha(sdMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_sd_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_sd_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
                // Apply new color on pls button (for correct separator)
                blurpix = plsHighlightPic.getPixel(indw, indh);
                new_pls_m[indw + indh * w] = Color.argb(Color.alpha(plsMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_pls_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_pls_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
                // Apply new color on radio button (for correct separator)
                blurpix = radioHighlightPic.getPixel(indw, indh);
                new_radio_m[indw + indh * w] = Color.argb(Color.alpha(radioMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_radio_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_radio_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
                // Apply new color on database button (for correct separator)
                blurpix = databaseHighlightPic.getPixel(indw, indh);
                new_database_m[indw + indh * w] = Color.argb(Color.alpha(databaseMainPic.getPixel(indw, indh)),
                        rtxt1, gtxt1, btxt1);
                new_database_s[indw + indh * w] = Color.argb(Color.alpha(blurpix),
                        rtxt1s, gtxt1s, btxt1s);
                blurpix = Color.alpha(blurpix);
                new_database_h[indw + indh * w] = Color.argb(blurpix, rtxt1,
                        gtxt1, btxt1);
            }

        // Create the new Bitmap object with colored content instead of drawable
        BitmapDrawable indicator_bd = new BitmapDrawable(Bitmap.createBitmap(
                new_indicator, indicatorWidth, indicatorHeight, Config.ARGB_8888));
        // Target density makes the drawable scale to the screen like a normal resource.
        indicator_bd.setTargetDensity(density);
        newIndicatorBmp = indicator_bd;

        // One separator drawable is shared by most buttons' layer stacks.
        BitmapDrawable sep_r_bd = new BitmapDrawable(Bitmap.createBitmap(
                new_sep_r, w, h, Config.ARGB_8888));
        sep_r_bd.setTargetDensity(density);

        BitmapDrawable prevbd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_prev_m, w, h, Config.ARGB_8888));
        prevbd_m.setTargetDensity(density);
        BitmapDrawable prevbd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_prev_s, w, h, Config.ARGB_8888));
        prevbd_s.setTargetDensity(density);
        BitmapDrawable prevbd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_prev_h, w, h, Config.ARGB_8888));
        prevbd_h.setTargetDensity(density);
        // Layers from bottom to top: shadow, separator, main. Each pressed version adds the
        // highlight on top.
        Drawable[] drawables = new Drawable[3];
        drawables[0] = prevbd_s;
        drawables[1] = sep_r_bd;
        drawables[2] = prevbd_m;
        prevBtBmp = new LayerDrawable(drawables);
        // The pressed stack reuses the same three drawables plus the highlight.
        prevHighlightedBtBmp = new LayerDrawable(new Drawable[] {prevbd_s, sep_r_bd, prevbd_m, prevbd_h});

        BitmapDrawable playbd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_play_m, w, h, Config.ARGB_8888));
        playbd_m.setTargetDensity(density);
        BitmapDrawable playbd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_play_s, w, h, Config.ARGB_8888));
        playbd_s.setTargetDensity(density);
        BitmapDrawable playbd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_play_h, w, h, Config.ARGB_8888));
        playbd_h.setTargetDensity(density);
        playBtBmp = new LayerDrawable(new Drawable[] {playbd_s,sep_r_bd,playbd_m});
        playHighlightedBtBmp = new LayerDrawable(new Drawable[] {playbd_s, sep_r_bd, playbd_m, playbd_h});

        BitmapDrawable pausebd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_pause_m, w, h, Config.ARGB_8888));
        pausebd_m.setTargetDensity(density);
        BitmapDrawable pausebd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_pause_s, w, h, Config.ARGB_8888));
        pausebd_s.setTargetDensity(density);
        BitmapDrawable pausebd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_pause_h, w, h, Config.ARGB_8888));
        pausebd_h.setTargetDensity(density);
        pauseBtBmp = new LayerDrawable(new Drawable[] {pausebd_s, sep_r_bd, pausebd_m});
        pauseHighlightedBtBmp = new LayerDrawable(new Drawable[] {pausebd_s, sep_r_bd, pausebd_m, pausebd_h});

        BitmapDrawable stopbd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_stop_m, w, h, Config.ARGB_8888));
        stopbd_m.setTargetDensity(density);
        BitmapDrawable stopbd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_stop_s, w, h, Config.ARGB_8888));
        stopbd_s.setTargetDensity(density);
        BitmapDrawable stopbd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_stop_h, w, h, Config.ARGB_8888));
        stopbd_h.setTargetDensity(density);
        stopBtBmp = new LayerDrawable(new Drawable[] {stopbd_s, sep_r_bd, stopbd_m});
        stopHighlightedBtBmp = new LayerDrawable(new Drawable[] {stopbd_s, sep_r_bd, stopbd_m, stopbd_h});

        BitmapDrawable nextbd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_next_m, w, h, Config.ARGB_8888));
        nextbd_m.setTargetDensity(density);
        BitmapDrawable nextbd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_next_s, w, h, Config.ARGB_8888));
        nextbd_s.setTargetDensity(density);
        BitmapDrawable nextbd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_next_h, w, h, Config.ARGB_8888));
        nextbd_h.setTargetDensity(density);
        nextBtBmp = new LayerDrawable(new Drawable[] {nextbd_s, sep_r_bd, nextbd_m});
        nextHighlightedBtBmp = new LayerDrawable(new Drawable[] {nextbd_s, sep_r_bd, nextbd_m, nextbd_h});

        BitmapDrawable rptnbd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_rptn_m, w, h, Config.ARGB_8888));
        rptnbd_m.setTargetDensity(density);
        BitmapDrawable rptnbd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_rptn_s, w, h, Config.ARGB_8888));
        rptnbd_s.setTargetDensity(density);
        BitmapDrawable rptnbd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_rptn_h, w, h, Config.ARGB_8888));
        rptnbd_h.setTargetDensity(density);
        rptNoBtBmp = new LayerDrawable(new Drawable[] {rptnbd_s, sep_r_bd, rptnbd_m});
        rptNoHighlightedBtBmp = new LayerDrawable(new Drawable[] {rptnbd_s,sep_r_bd,rptnbd_m,rptnbd_h});
        
        BitmapDrawable rptobd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_rpto_m, w, h, Config.ARGB_8888));
        rptobd_m.setTargetDensity(density);
        BitmapDrawable rptobd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_rpto_s, w, h, Config.ARGB_8888));
        rptobd_s.setTargetDensity(density);
        BitmapDrawable rptobd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_rpto_h, w, h, Config.ARGB_8888));
        rptobd_h.setTargetDensity(density);
        BitmapDrawable rptobd_nb = new BitmapDrawable(Bitmap.createBitmap(
                new_rpto_nb, w, h, Config.ARGB_8888));
        rptobd_nb.setTargetDensity(density);
        // Repeat one stacks its marker above the main layer, and the pressed version puts the
        // highlight above both.
        rptOneBtBmp = new LayerDrawable(new Drawable[] {rptobd_s, sep_r_bd,
                rptobd_m, rptobd_nb});
        rptOneHighlightedBtBmp = new LayerDrawable(new Drawable[] {rptobd_s,
                sep_r_bd, rptobd_m, rptobd_nb, rptobd_h});

        BitmapDrawable rptabd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_rpta_m, w, h, Config.ARGB_8888));
        rptabd_m.setTargetDensity(density);
        BitmapDrawable rptabd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_rpta_s, w, h, Config.ARGB_8888));
        rptabd_s.setTargetDensity(density);
        BitmapDrawable rptabd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_rpta_h, w, h, Config.ARGB_8888));
        rptabd_h.setTargetDensity(density);
        rptAllBtBmp = new LayerDrawable(new Drawable[] {rptabd_s, sep_r_bd, rptabd_m});
        rptAllHighlightedBtBmp = new LayerDrawable(new Drawable[] {rptabd_s, sep_r_bd, rptabd_m, rptabd_h});


        BitmapDrawable shfnbd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_shfn_m, w, h, Config.ARGB_8888));
        shfnbd_m.setTargetDensity(density);
        BitmapDrawable shfnbd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_shfn_s, w, h, Config.ARGB_8888));
        shfnbd_s.setTargetDensity(density);
        BitmapDrawable shfnbd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_shfn_h, w, h, Config.ARGB_8888));
        shfnbd_h.setTargetDensity(density);
        // The shuffle buttons have no separator layer, unlike the transport buttons.
        shfNoBtBmp = new LayerDrawable(new Drawable[] {shfnbd_s, shfnbd_m});
        shfNoHighlightedBtBmp = new LayerDrawable(new Drawable[] {shfnbd_s, shfnbd_m, shfnbd_h});

        BitmapDrawable shfbd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_shf_m, w, h, Config.ARGB_8888));
        shfbd_m.setTargetDensity(density);
        BitmapDrawable shfbd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_shf_s, w, h, Config.ARGB_8888));
        shfbd_s.setTargetDensity(density);
        BitmapDrawable shfbd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_shf_h, w, h, Config.ARGB_8888));
        shfbd_h.setTargetDensity(density);
        shfBtBmp = new LayerDrawable(new Drawable[] {shfbd_s, shfbd_m});
        shfHighlightedBtBmp = new LayerDrawable(new Drawable[] {shfbd_s, shfbd_m, shfbd_h});
        

        BitmapDrawable sdbd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_sd_m, w, h, Config.ARGB_8888));
        sdbd_m.setTargetDensity(density);
        BitmapDrawable sdbd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_sd_s, w, h, Config.ARGB_8888));
        sdbd_s.setTargetDensity(density);
        BitmapDrawable sdbd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_sd_h, w, h, Config.ARGB_8888));
        sdbd_h.setTargetDensity(density);
        sdBtBmp = new LayerDrawable(new Drawable[] {sdbd_s, sep_r_bd, sdbd_m});
        sdHighlightedBtBmp = new LayerDrawable(new Drawable[] {sdbd_s, sep_r_bd, sdbd_m, sdbd_h});

        BitmapDrawable plsbd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_pls_m, w, h, Config.ARGB_8888));
        plsbd_m.setTargetDensity(density);
        BitmapDrawable plsbd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_pls_s, w, h, Config.ARGB_8888));
        plsbd_s.setTargetDensity(density);
        BitmapDrawable plsbd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_pls_h, w, h, Config.ARGB_8888));
        plsbd_h.setTargetDensity(density);
        plsBtBmp = new LayerDrawable(new Drawable[] {plsbd_s, sep_r_bd, plsbd_m});
        plsHighlightedBtBmp = new LayerDrawable(new Drawable[] {plsbd_s, sep_r_bd, plsbd_m, plsbd_h});

        BitmapDrawable radiobd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_radio_m, w, h, Config.ARGB_8888));
        radiobd_m.setTargetDensity(density);
        BitmapDrawable radiobd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_radio_s, w, h, Config.ARGB_8888));
        radiobd_s.setTargetDensity(density);
        BitmapDrawable radiobd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_radio_h, w, h, Config.ARGB_8888));
        radiobd_h.setTargetDensity(density);
        // The radio buttons are also built without the separator.
        radioBtBmp = new LayerDrawable(new Drawable[] {radiobd_s, radiobd_m});
        radioHighlightedBtBmp = new LayerDrawable(new Drawable[] {radiobd_s, radiobd_m, radiobd_h});

        BitmapDrawable databasebd_m = new BitmapDrawable(Bitmap.createBitmap(
                new_database_m, w, h, Config.ARGB_8888));
        databasebd_m.setTargetDensity(density);
        BitmapDrawable databasebd_s = new BitmapDrawable(Bitmap.createBitmap(
                new_database_s, w, h, Config.ARGB_8888));
        databasebd_s.setTargetDensity(density);
        BitmapDrawable databasebd_h = new BitmapDrawable(Bitmap.createBitmap(
                new_database_h, w, h, Config.ARGB_8888));
        databasebd_h.setTargetDensity(density);
        databaseBtBmp = new LayerDrawable(new Drawable[] {databasebd_s, sep_r_bd, databasebd_m});
        databaseHighlightedBtBmp = new LayerDrawable(new Drawable[] {databasebd_s, sep_r_bd, databasebd_m, databasebd_h});
    }

    /**
     * Hands the tinted indicator and the explorer, playlist, radio and database buttons to other
     * screens, filling slots 0 to 8 in normal/pressed pairs after the indicator.
     */
    public static LayerDrawable[] getExplorerBitmaps() {
        LayerDrawable[] bmps = new LayerDrawable[11];
        // The indicator is wrapped in a one-layer LayerDrawable so that every slot has the same
        // type.
        bmps[0] = new LayerDrawable(new Drawable[] {newIndicatorBmp});
        bmps[1] = sdBtBmp;
        bmps[2] = sdHighlightedBtBmp;
        bmps[3] = plsBtBmp;
        bmps[4] = plsHighlightedBtBmp;
        bmps[5] = radioBtBmp;
        bmps[6] = radioHighlightedBtBmp;
        bmps[7] = databaseBtBmp;
        bmps[8] = databaseHighlightedBtBmp;
        return bmps;
    }

    /**
     * Recolours one button the way UpdateButtonsGraphics does and returns {normal, pressed}. The
     * optional special image adds a TXT2 overlay above the main layer. All images are read at the
     * main image's size.
     */
    public LayerDrawable[] BitmapColorizer(
            Bitmap origbmp_m, Bitmap origbmp_h, Bitmap origbmp_special, Bitmap separator) {
        // Colorize the button pictures with the theme colors
        int h = origbmp_m.getHeight();// Height
        int w = origbmp_m.getWidth();// Width
        int pixels = h * w;

        int[] new_colors_m = new int[pixels];
        int[] new_colors_s = new int[pixels];
        int[] new_colors_h = new int[pixels];
        int[] new_colors_sep = new int[pixels];
        int[] new_colors_spec = new int[pixels];

        int blurpix;
        int index;

        int rtxt1 = Color.red(TXT1);
        int gtxt1 = Color.green(TXT1);
        int btxt1 = Color.blue(TXT1);

        int rtxt1s = Color.red(TXT1S);
        int gtxt1s = Color.green(TXT1S);
        int btxt1s = Color.blue(TXT1S);

        int rtxt2 = Color.red(TXT2);
        int gtxt2 = Color.green(TXT2);
        int btxt2 = Color.blue(TXT2);

        LayerDrawable[] buttons = new LayerDrawable[2];
        LayerDrawable normalbmp;
        LayerDrawable highlightedbmp;

        // Without a special image the stack is shadow, separator, main, with the highlight added
        // for the pressed version.
        if (origbmp_special == null) {
            for (int indh = 0; indh < h; indh++) {
                // Width
                for (int indw = 0; indw < w; indw++) {
                    index = indw + indh * w;
                    blurpix = origbmp_h.getPixel(indw, indh);
                    new_colors_m[index] = Color.argb(
                            Color.alpha(origbmp_m.getPixel(indw, indh)),
                            rtxt1, gtxt1, btxt1);
                    new_colors_s[index] = Color.argb(
                            Color.alpha(blurpix), rtxt1s, gtxt1s, btxt1s);
                    new_colors_sep[index] = Color.argb(
                            Color.alpha(separator.getPixel(indw, indh)),
                            rtxt2, gtxt2, btxt2);
                    new_colors_h[index] = Color.argb(Color.alpha(blurpix),
                            rtxt1, gtxt1, btxt1);
                }
            }

            // A local that hides the static density field; it reads the same display metrics.
            DisplayMetrics density = getResources().getDisplayMetrics();

            BitmapDrawable m = new BitmapDrawable(Bitmap.createBitmap(new_colors_m,
                    w, h, Config.ARGB_8888));
            m.setTargetDensity(density);
            BitmapDrawable s = new BitmapDrawable(Bitmap.createBitmap(new_colors_s,
                    w, h, Config.ARGB_8888));
            s.setTargetDensity(density);
            BitmapDrawable sep = new BitmapDrawable(Bitmap.createBitmap(
                    new_colors_sep, w, h, Config.ARGB_8888));
            sep.setTargetDensity(density);
            BitmapDrawable highlight = new BitmapDrawable(Bitmap.createBitmap(
                    new_colors_h, w, h, Config.ARGB_8888));
            highlight.setTargetDensity(density);

            // Same layer order as the transport buttons.
            normalbmp = new LayerDrawable(new Drawable[] {s, sep, m});
            highlightedbmp = new LayerDrawable(new Drawable[] {s, sep, m, highlight});
        } else {
            for (int indh = 0; indh < h; indh++) {
                // Width
                for (int indw = 0; indw < w; indw++) {
                    index = indw + indh * w;
                    blurpix = origbmp_h.getPixel(indw, indh);
                    new_colors_m[index] = Color.argb(
                            Color.alpha(origbmp_m.getPixel(indw, indh)),
                            rtxt1, gtxt1, btxt1);
                    new_colors_s[index] = Color.argb(
                            Color.alpha(blurpix), rtxt1s, gtxt1s, btxt1s);
                    new_colors_spec[index] = Color.argb(Color.alpha
                            (origbmp_special.getPixel(indw, indh)),
                            rtxt2, gtxt2, btxt2);
                    new_colors_sep[index] = Color.argb(Color.alpha(
                            separator.getPixel(indw, indh)),
                            rtxt2, gtxt2, btxt2);
                    new_colors_h[index] = Color.argb(Color.alpha(blurpix),
                            rtxt1, gtxt1, btxt1);
                }
            }

            DisplayMetrics density = getResources().getDisplayMetrics();

            BitmapDrawable m = new BitmapDrawable(Bitmap.createBitmap(new_colors_m,
                    w, h, Config.ARGB_8888));
            m.setTargetDensity(density);
            BitmapDrawable s = new BitmapDrawable(Bitmap.createBitmap(new_colors_s,
                    w, h, Config.ARGB_8888));
            s.setTargetDensity(density);
            BitmapDrawable sep = new BitmapDrawable(Bitmap.createBitmap(
                    new_colors_sep, w, h, Config.ARGB_8888));
            sep.setTargetDensity(density);
            BitmapDrawable special = new BitmapDrawable(Bitmap.createBitmap(
                    new_colors_spec, w, h, Config.ARGB_8888));
            special.setTargetDensity(density);
            BitmapDrawable highlight = new BitmapDrawable(Bitmap.createBitmap(
                    new_colors_h, w, h, Config.ARGB_8888));
            highlight.setTargetDensity(density);

            // With a special image, that image sits above main, and the highlight stays on top.
            normalbmp = new LayerDrawable(new Drawable[] {s, sep, m, special});
            highlightedbmp = new LayerDrawable(new Drawable[] {s, sep, m, special, highlight});
        }

        // Index 0 is normal and index 1 is pressed.
        buttons[0] = normalbmp;
        buttons[1] = highlightedbmp;

        return buttons;
    }

    /**
     * Returns the live list, so a caller's changes affect the warning icons and the skipping rules
     * here.
     */
    public static List<Integer> getBadIndexesTable() {
        return badFiles;
    }

    /**
     * The single scrobbler instance created in onCreate.
     */
    public static AudioScrobbler getScrobbler() {
        return as;
    }

    /**
     * Saves the choice; scrobbling checks this flag on each track change.
     */
    public static void setScrobblerEnabled(boolean b) {
        scrobblerEnabled = b;
        editor.putBoolean("ScrobblerEnabled", scrobblerEnabled);
        editor.commit();
    }

    /**
     * Both values are stored as given in the preference store.
     */
    public static void setLastFmLoginInfo(String u, String p) {
        username = u;
        password = p;
        editor.putString("LastFmLogin", username);
        editor.putString("LastFmPassword", password);
        editor.commit();
    }

    /**
     * Returns what onCreate loaded or the last value set.
     */
    public static String getLastFmUsername() {
        return username;
    }

    public static String getLastFmPassword() {
        return password;
    }

    // Scrobble the songs; a result of 0 marks the connection as lost
    private int sendLastFmScrobble (List<String[]> songs) {
        // Sends one batch. Callers treat 1 as accepted, and 0 also marks the connection as lost.
        int scrobble_result = as.Scrobble(songs);
        // A lost connection makes the next pass handshake before sending.
        if (scrobble_result == 0)
            connectedToLastFm = false;
        return scrobble_result;
    }

    private void scrobbleSavedSongs() {
        // Flushes the queue, handshaking first if needed, in batches of 50. Batches that fail are
        // put back, then the remaining queue is flattened into the editor. Example: 120 queued
        // songs are sent as 50, 50 and 20.
        if (songsToScrobble.size() > 0) {
            // We have songs to scrobble
            if (connectedToLastFm) {
                // Send in batches of 50; failed batches are kept for later
                List<String[]> temp = new ArrayList<String[]>();
                // The loop stops once 50 or fewer songs remain; those are sent as the last batch
                // below.
                while (songsToScrobble.size() > 50) {
                    int result = sendLastFmScrobble(songsToScrobble.subList(0, 50));
                    if (result != 1)
                        temp.addAll(songsToScrobble.subList(0, 50));
                    // The queue becomes a view of its own tail, so later changes go to the backing
                    // list.
                    songsToScrobble = songsToScrobble.subList(50, songsToScrobble.size());
                }
                // The last batch, which may be up to 50 songs.
                int scrobble_result = sendLastFmScrobble(songsToScrobble);
                if (scrobble_result == 1)
                    songsToScrobble.clear();
                // Batches that failed are put back for the next pass.
                songsToScrobble.addAll(temp);
            } else {
                // Handshakes first when not connected. If that fails, the queue stays as it is and
                // is still saved below.
                int handshake_result = as.Handshake(username, password);
                if (handshake_result == 1) {
                    // Handshake OK, try scrobble
                    connectedToLastFm = true;
                    // Send in batches of 50; failed batches are kept for later
                    List<String[]> temp = new ArrayList<String[]>();
                    while (songsToScrobble.size() > 50) {
                        int result = sendLastFmScrobble(songsToScrobble.subList(0, 50));
                        if (result != 1)
                            temp.addAll(songsToScrobble.subList(0, 50));
                        songsToScrobble = songsToScrobble.subList(50, songsToScrobble.size());
                    }
                    int scrobble_result = sendLastFmScrobble(songsToScrobble);
                    if (scrobble_result == 1)
                        songsToScrobble.clear();
                    songsToScrobble.addAll(temp);
                }
            }
            // Save the remaining songs as "<>"-separated values
            String songsToScrobbleValues = new String();

            // Each entry's four values are joined with "<>", and entries are joined with "<>" as
            // well, matching the four-at-a-time parser in onCreate.
            for (int ind = 0; ind < songsToScrobble.size(); ind++) {
                if (ind == songsToScrobble.size() - 1)
                    songsToScrobbleValues = songsToScrobbleValues + TextUtils.join("<>", songsToScrobble.get(ind));
                else
                    songsToScrobbleValues = songsToScrobbleValues + TextUtils.join("<>", songsToScrobble.get(ind)) + "<>";
            }

            // Written to the editor only; it is stored at the next commit, such as the one in
            // onDestroy.
            editor.putString("SongsToScrobble", songsToScrobbleValues);
        }
    }

    private void scrobblingCheck(String title, Long playingStartedDate,
            String artist, String album, int d, int tmpl) {
        // The values are copied into finals for the thread, so a track change during the network
        // call cannot alter what is queued.
        final String t = title;
        final Long psd = playingStartedDate;
        final String ar = artist;
        final String al = album;
        final int duration = d;
        final int timeplayed = tmpl;
        Thread scrobble = new Thread(new Runnable() {
            @Override
            public void run() {
                // A thread that finds another pass running skips its whole body.
                if (waitForScrobbling == false) {
                    waitForScrobbling = true;
                    // Only tracks longer than 30 seconds are scrobbled
                    if (duration > 30000) {
                        // Track was played for at least 4 minutes or half its duration
                        if (timeplayed * 1000 >= 240000 ||
                                timeplayed * 1000 >= (duration / 2)) {
                            // Queued only for tracks longer than 30 s that were heard for at least
                            // 240 s or half their length. Example: a 200000 ms track heard for 100
                            // s qualifies (100000 >= 100000); a 10-minute track needs 240 s,
                            // because half would be 300 s.
                            if (!isRadio) {
                                // The start time is stored in seconds.
                                final String[] scrobblethis = {t, Long.toString(psd / 1000), ar, al};
                                songsToScrobble.add(scrobblethis);
                            }
                        }
                    }
                    // Also tries to send anything queued earlier.
                    scrobbleSavedSongs();
                    // Cleared so the next scrobble thread can run.
                    waitForScrobbling = false;
                }}
        });
        // Start Scrobbling on threads
        scrobble.start();
    }

    private void sendNowPlayingNotificationToLastFm() {
        // Only while a local track with known artist and title is playing.
        if (mp.isPlaying() && !isRadio && artistFound && titleFound) {
            // Handshakes first when not connected; if that fails, no notice is sent.
            if (!connectedToLastFm) {
                // Try get handshake
                int handshake_result = as.Handshake(username, password);
                if (handshake_result == 1) {
                    // Handshake OK, try send NP
                    connectedToLastFm = true;
                    // A result of 0 marks the connection as lost, so the next call handshakes
                    // again.
                    int nowplaying_result = as.NowPlaying(title, artist, album,
                            mp.getDuration());
                    if (nowplaying_result == 0)
                        connectedToLastFm = false;
                }
            } else {
                int nowplaying_result = as.NowPlaying(title, artist, album,
                        mp.getDuration());
                if (nowplaying_result == 0)
                    connectedToLastFm = false;
            }
        }
    }
}
