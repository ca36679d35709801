/*
 * Shows details for the song selected in the playlist. For .mp3 files it reads tags with
 * Mp3TagReader, then looks up play count and last-played time in the song database, and builds the
 * artwork from layered drawables. When the tags give both an artist and a title, fetchLyrics runs
 * a background thread that queries a lyrics web service and parses the XML reply with
 * LyricsHandler. That thread then posts a message to messageHandler, which shows either the lyrics
 * or a not-found text. Title, artist and album are public static fields, so every instance writes
 * the same values and each onCreate overwrites them.
 */
package com.pelnotra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TrackInfo extends Activity {

	private View trackInfoLayout, lyrLay;

	/**
	 * Both flags start true and are cleared only when a tag supplies a non-empty value. Lyrics are
	 * fetched only when both end up false.
	 */
	private Boolean noArtist = true, noTitle = true;

	public static String title;

	public static String artist;

	private String playedTimes, lastPlayed, trackArtist, trackTitle, lyrics;

	private Bitmap cover;

	public static String album;

	private String year, genre;
	
	private Boolean isID3V1=false, isID3V2=false;

	private TextView artistValue, albumValue, yearValue, genreValue, lastPlayedValue, playedTimesValue, aboutTitleHeader, lyricHeader, titleValue, artistView, titleView, albumView, yearView, genreView, lastPlayedView, playedTimesView, lyricsView, lyricTitle;
	
	private LinearLayout titleLay, artistLay, albumLay, yearLay,genreLay, lastPlayedLay, playedTimesLay;

	private ImageView coverView, iD3V1View, iD3V2View;
	
	private Thread fetchLyrics;
	
	private View lyrBgImage;
	
	private ProgressDialog loadingDiag;
	
	private LyricsHandler lyrHandler;
	
	private TextView lyricText;
	
	private boolean animEnabled;
	
	/**
	 * These are the what-codes posted to messageHandler: one from the fetch thread after parsing,
	 * zero also sent directly from onCreate when there is nothing to search for.
	 */
	private final int LYRICSFETCHSUCCESS =1, LYRICSFETCHFAILURE =0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trackinfo);
		trackInfoLayout = findViewById(R.id.trckinfolay);
		trackInfoLayout.setBackgroundColor(MusicPlayer.getBG1());
		aboutTitleHeader = (TextView) findViewById(R.id.trackinfoheader);
		titleValue = (TextView) findViewById(R.id.trackinfotitle);
		titleLay = (LinearLayout) findViewById(R.id.trackinfotitlebg);
		titleLay.setBackgroundResource(MusicPlayer.getBgResourceName());
		artistValue = (TextView) findViewById(R.id.trackinfoartist);
		albumValue = (TextView) findViewById(R.id.trackinfoalbum);
		yearValue = (TextView) findViewById(R.id.trackinfoyear);
		genreValue = (TextView) findViewById(R.id.trackinfogenre);
		lastPlayedValue = (TextView) findViewById(R.id.trackinfolastplayed);
		playedTimesValue = (TextView) findViewById(R.id.trackinfoplayedtimes);
		lyricHeader = (TextView) findViewById(R.id.trackinfolyricsheader);
		aboutTitleHeader.setTextColor(MusicPlayer.getTXT1());
		lyricHeader.setTextColor(MusicPlayer.getTXT1());
		titleValue.setTextColor(MusicPlayer.getTXT1());
		titleValue.setShadowLayer(2, 1, 1, MusicPlayer.getTXT1S());
		artistValue.setTextColor(MusicPlayer.getTXT1());
		artistValue.setShadowLayer(2, 1, 1, MusicPlayer.getTXT1S());
		albumValue.setTextColor(MusicPlayer.getTXT1());
		albumValue.setShadowLayer(2, 1, 1, MusicPlayer.getTXT1S());
		yearValue.setTextColor(MusicPlayer.getTXT1());
		yearValue.setShadowLayer(2, 1, 1, MusicPlayer.getTXT1S());
		genreValue.setTextColor(MusicPlayer.getTXT1());
		genreValue.setShadowLayer(2, 1, 1, MusicPlayer.getTXT1S());
		playedTimesValue.setTextColor(MusicPlayer.getTXT1());
		playedTimesValue.setShadowLayer(2, 1, 1, MusicPlayer.getTXT1S());
		lastPlayedValue.setTextColor(MusicPlayer.getTXT1());
		lastPlayedValue.setShadowLayer(2, 1, 1, MusicPlayer.getTXT1S());
		// The file path is taken from the shared playlist at the selected index. The same path is
		// the key for the database lookup below.
		String filename = MusicPlayer.playlist.get(MusicPlayer.getSelectedSong());
		// The tag fields must be reset before reading, because the static fields still hold the
		// previous track's values. Anything a tag doesn't supply then shows the matching "unknown"
		// string.
		resetTags();
		// Only .mp3 files are read. Any other file keeps the unknown defaults, leaves noTitle and
		// noArtist true, and so never triggers a lyrics fetch.
		if (filename.endsWith(".mp3")) {
			Mp3TagReader tag = new Mp3TagReader(filename);
			String al = tag.getTrackAlbum();
			if (al != null && al.length() > 0)
				album = al;
			String tt = tag.getTrackTitle();
			if (tt != null && tt.length() > 0) {
				title = tt;
				noTitle = false;
			}
			String ye = tag.getTrackYear();
			if (ye != null && ye.length() > 0)
				year = ye;
			String ar = tag.getTrackArtist();
			if (ar != null && ar.length() > 0) {
				artist = ar;
				noArtist = false;
			}
			String gr = tag.getTrackGenre();
			if (gr != null && gr.length() > 0)
				genre = gr;
			Bitmap cov = tag.getTrackCover();
			if (cov != null)
				cover = cov;
			isID3V1 = tag.isID3V1();
			isID3V2 = tag.isID3V2();
		}

		// The path is passed as a bound argument to "?" rather than spliced into the selection
		// text.
		String selection = "path = ?";
		String[] selectionArgs = { filename };
		Cursor songinfo = getContentResolver().query(MusicPlayerDatabase.SongStructure.CONTENT_URI, MusicPlayerDatabase.SongStructure.SONG_PROJECTION, selection, selectionArgs, null);
		if (songinfo != null) {
			if (songinfo.getCount() > 0) {
				if (songinfo.moveToFirst()) {
					playedTimes = songinfo.getString(songinfo.getColumnIndex("played_times"));
					long timeinmillis = songinfo.getLong(songinfo.getColumnIndex("last_played"));
					// A stored value of 0 means the song has never been played. Any other value is
					// epoch milliseconds, formatted with SimpleDateFormat's default pattern for
					// the default locale.
					if (timeinmillis != 0) {
						Date dt = new Date(timeinmillis);
						SimpleDateFormat dtf = new SimpleDateFormat();
						lastPlayed = dtf.format(dt);
					} else {
						lastPlayed = getString(R.string.NeverPlayed);
					}
				}
			}
			songinfo.close();
		}
		iD3V1View = (ImageView) findViewById(R.id.trackisid3v1);
		if(isID3V1){
			iD3V1View.setImageResource(R.drawable.id3v1);
		}else{
			iD3V1View.setImageResource(R.drawable.noid3v1);
		}
		iD3V2View = (ImageView) findViewById(R.id.trackisid3v2);
		if(isID3V2){
			iD3V2View.setImageResource(R.drawable.id3v2);
		}else{
			iD3V2View.setImageResource(R.drawable.noid3v2);
		}
		coverView = (ImageView) findViewById(R.id.trackartwork);
		if (cover != null) {
			// The cover is scaled to 128 by 128. Layer 0 is the frame, layer 1 the cover and layer
			// 2 the reflection. A 3-pixel inset on every side of layers 1 and 2 leaves the frame
			// visible around them.
			cover = Bitmap.createScaledBitmap(cover, 128, 128, false);
			Drawable[] draws = new Drawable[3];
			draws[0] = getResources().getDrawable(R.drawable.artwork);
			draws[1] = new BitmapDrawable(cover);
			draws[2] = getResources().getDrawable(R.drawable.reflect);
			LayerDrawable ldrw = new LayerDrawable(draws);
			ldrw.setLayerInset(1, 3, 3, 3, 3);
			ldrw.setLayerInset(2, 3, 3, 3, 3);
			coverView.setImageDrawable(ldrw);
		} else {
			Drawable[] draws = new Drawable[3];
			draws[0] = getResources().getDrawable(R.drawable.artwork);
			draws[1] = getResources().getDrawable(R.drawable.noartwork);
			draws[2] = getResources().getDrawable(R.drawable.reflect);
			LayerDrawable ldrw = new LayerDrawable(draws);
			ldrw.setLayerInset(1, 3, 3, 3, 3);
			ldrw.setLayerInset(2, 3, 3, 3, 3);
			coverView.setImageDrawable(ldrw);
		}
		titleView = (TextView) findViewById(R.id.trackinfotitle);
		titleView.setText(getString(R.string.Title) + ": " + title);
		artistView = (TextView) findViewById(R.id.trackinfoartist);
		artistView.setText(getString(R.string.Artist) + ": " + artist);
		albumView = (TextView) findViewById(R.id.trackinfoalbum);
		albumView.setText(getString(R.string.Album) + ": " + album);
		yearView = (TextView) findViewById(R.id.trackinfoyear);
		yearView.setText(getString(R.string.Year) + ": " + year);
		genreView = (TextView) findViewById(R.id.trackinfogenre);
		genreView.setText(getString(R.string.Genre) + ": " + genre);
		playedTimesView = (TextView) findViewById(R.id.trackinfoplayedtimes);
		playedTimesView.setText(getString(R.string.PlayedTimes) + ": " + playedTimes);
		lastPlayedView = (TextView) findViewById(R.id.trackinfolastplayed);
		lastPlayedView.setText(getString(R.string.LastPlayed) + ": " + lastPlayed);
		lyricsView = (TextView) findViewById(R.id.trackinfolyrics);
		// Without both tags there is nothing to search for. The lyrics header is collapsed to zero
		// height, and the failure message makes the handler show the not-found text without any
		// network work.
		if(noTitle || noArtist) {
			lyrBgImage = findViewById(R.id.lyrbgimage);
			lyrBgImage.setBackgroundResource(MusicPlayer.getBgResourceName());
			lyricTitle = (TextView) findViewById(R.id.lyrics_title);
			lyricTitle.setHeight(0);
			messageHandler.sendMessage(Message.obtain(messageHandler, LYRICSFETCHFAILURE));
		} else
			fetchLyrics();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * This fills the displayed tag fields with localized placeholders and clears the cover. Year
	 * and genre are instance fields, but title, artist and album are static.
	 */
	public void resetTags(){
		title=getString(R.string.UnknownTitle);
		cover=null;
		artist=getString(R.string.UnknownArtist);
		album=getString(R.string.UnknownAlbum);
		year=getString(R.string.UnknownYear);
		genre=getString(R.string.UnknownGenre);
	}	
	
	/**
	 * This runs on the UI thread to set up the header and progress dialog, then starts the network
	 * work on a separate thread. Whitespace runs become underscores for the query, so "the
	 * beatles" shows as "The  Beatles" and is sent as "The_Beatles".
	 */
	public void fetchLyrics() {
		animEnabled = MusicPlayer.isAnimationsEnabled();
		lyrBgImage = findViewById(R.id.lyrbgimage);
		lyrBgImage.setBackgroundResource(MusicPlayer.getBgResourceName());
		try {
			trackArtist = capitalizeFirstLettersTokenizer(artist);
			trackTitle = capitalizeFirstLettersTokenizer(title);
			lyricTitle = (TextView) findViewById(R.id.lyrics_title);
			lyricTitle.setTextColor(MusicPlayer.getTXT1());
			lyricTitle.setShadowLayer(2,1,1,MusicPlayer.getTXT1S());
			lyricTitle.setText(trackArtist + "\n" + trackTitle);
			trackArtist = trackArtist.replaceAll("\\s+", "_");
			trackTitle = trackTitle.replaceAll("\\s+", "_");
			// The dialog stays up until the fetch thread finishes. That thread dismisses it after
			// posting its result message.
			loadingDiag = ProgressDialog.show(this, null, getString(R.string.PleaseWaitLyrics));
			fetchLyrics = new Thread(new Runnable() {
				@Override
				public void run() {
					URL url = null;
					try {
						// Artist and title are encoded separately so the ":" between them stays
						// literal. The service's address is the "lyrics.url" setting.
						url = new URL(System.getProperty("lyrics.url", "http://lyrics.wikia.com/api.php") + "?action=query&prop=revisions&rvprop=content&format=xml&titles=" + URLEncoder.encode(trackArtist, "UTF-8") + ":" + URLEncoder.encode(trackTitle, "UTF-8"));
					} catch (Exception e) {
					}
					// Made before the parser, so a parser that can't be set up still leaves a
					// handler that answers "ERROR".
					lyrHandler = new LyricsHandler();
					// Any failure while setting up, downloading or parsing is swallowed here. The
					// outcome then depends only on what lyrHandler returns.
					SAXParserFactory saxpf = SAXParserFactory.newInstance();
					try {
						// Downloaded XML must not pull in external entities
						saxpf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						saxpf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						SAXParser saxp = saxpf.newSAXParser();
						XMLReader xmlr = saxp.getXMLReader();
						xmlr.setContentHandler(lyrHandler);
						xmlr.parse(new InputSource(url.openStream()));
					} catch (Exception e) {
					}
					// The handler returns "ERROR" when no lyrics were found, and this maps that to
					// the failure message. Any other string is stored in lyrics for the UI thread
					// to display.
					lyrics = lyrHandler.returnLyrics();
					if (lyrics.equals("ERROR")) 
						messageHandler.sendMessage(Message.obtain(messageHandler, LYRICSFETCHFAILURE));
					else
						messageHandler.sendMessage(Message.obtain(messageHandler, LYRICSFETCHSUCCESS));
					loadingDiag.dismiss();
				}
			});
		} catch (Exception e) {
		}
		fetchLyrics.start();
	}

	/**
	 * Capitalizes the first character of each space-separated word. Because the tokenizer returns
	 * the spaces as tokens too, the original spacing is kept: "hey  jude" yields tokens "hey", "
	 * ", " ", "jude" and becomes "Hey  Jude". Only the space character splits words, so
	 * "rock\tmusic" becomes "Rock\tmusic". An empty string produces no tokens and returns "".
	 */
	public static String capitalizeFirstLettersTokenizer(String s) {
		StringTokenizer st = new StringTokenizer(s, " ", true);
		StringBuilder sb = new StringBuilder();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// Delimiter tokens are single spaces, which uppercase to themselves. No token is ever
			// empty, so charAt(0) always has a character to read.
			token = String.format("%s%s", Character.toUpperCase(token.charAt(0)), token.substring(1));
			sb.append(token);
		}
		return sb.toString();
	}
	
	/**
	 * This Handler is created while the activity is constructed, so handleMessage runs on the UI
	 * thread. That lets the fetch thread's result touch views safely.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			lyricText = (TextView) findViewById(R.id.lyrics_text);
			// When animations are enabled in the player settings, the lyrics text fades in from
			// fully transparent to opaque over 1000 ms.
			if (animEnabled) {
				Animation fade = new AlphaAnimation(0.00f, 1.00f);
				fade.setDuration(1000);
				lyricText.setAnimation(fade);
			}
			lyricText.setTextColor(MusicPlayer.getTXT1());
			lyricText.setShadowLayer(2,1,1,MusicPlayer.getTXT1S());
			// Success shows the parsed lyrics stored in the lyrics field. Failure shows the
			// localized not-found string.
			switch (msg.what) {
				case LYRICSFETCHSUCCESS:
					lyricText.setText(lyrics);
					break;
				case LYRICSFETCHFAILURE:
					lyricText.setText(R.string.LyricNotFound);
					break;
			}
		}
	};
	
}
