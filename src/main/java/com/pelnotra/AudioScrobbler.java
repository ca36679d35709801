package com.pelnotra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

/**
 * Last.fm client speaking the Audioscrobbler submissions protocol 1.2.1: a handshake opens a
 * session, then now-playing notifications and submissions are posted to the addresses it gives.
 * The handshake address is the "audioscrobbler.url" setting, by default the service's own.
 */
public class AudioScrobbler {

	public static final String DEFAULT_HANDSHAKE_URL = "http://post.audioscrobbler.com/";
	private static final String CLIENT_ID = "tst", CLIENT_VERSION = "1.0";

	private String sessionId, nowPlayingUrl, submissionUrl;

	/**
	 * 1 when a session is open. 2 for a refused login (or none given), 3 for a banned client, 4
	 * for a clock too far off, -1 when the service fails or can't be reached.
	 */
	public int Handshake(String user, String password) {
		sessionId = null;
		if (user == null || password == null)
			return 2;
		try {
			String time = Long.toString(System.currentTimeMillis() / 1000);
			String url = System.getProperty("audioscrobbler.url", DEFAULT_HANDSHAKE_URL)
					+ "?hs=true&p=1.2.1&c=" + CLIENT_ID + "&v=" + CLIENT_VERSION
					+ "&u=" + URLEncoder.encode(user, "UTF-8") + "&t=" + time
					+ "&a=" + md5(md5(password) + time);
			String[] answer = request(url, null);
			if (answer[0].equals("OK") && answer.length >= 4) {
				sessionId = answer[1];
				nowPlayingUrl = answer[2];
				submissionUrl = answer[3];
				return 1;
			}
			if (answer[0].equals("BADAUTH"))
				return 2;
			if (answer[0].equals("BANNED"))
				return 3;
			if (answer[0].equals("BADTIME"))
				return 4;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/** 1 when accepted, 0 when the session was lost, -1 on failure. */
	public int NowPlaying(String title, String artist, String album, int durationMs) {
		if (sessionId == null)
			return 0;
		return post(nowPlayingUrl, "s=" + enc(sessionId) + "&a=" + enc(artist) + "&t=" + enc(title)
				+ "&b=" + enc(album) + "&l=" + (durationMs / 1000) + "&n=&m=");
	}

	/**
	 * Submits at most 50 songs, each {title, start time in seconds, artist, album}. 1 when
	 * accepted, 0 when the session was lost, -1 on failure.
	 */
	public int Scrobble(List<String[]> songs) {
		if (sessionId == null)
			return 0;
		StringBuilder body = new StringBuilder("s=" + enc(sessionId));
		for (int i = 0; i < songs.size(); i++) {
			String[] song = songs.get(i);
			body.append("&a[" + i + "]=" + enc(song[2]) + "&t[" + i + "]=" + enc(song[0])
					+ "&i[" + i + "]=" + enc(song[1]) + "&o[" + i + "]=P&r[" + i + "]=&l[" + i + "]="
					+ "&b[" + i + "]=" + enc(song[3]) + "&n[" + i + "]=&m[" + i + "]=");
		}
		return post(submissionUrl, body.toString());
	}

	private int post(String url, String body) {
		try {
			String[] answer = request(url, body);
			if (answer[0].equals("OK"))
				return 1;
			if (answer[0].equals("BADSESSION")) {
				sessionId = null;
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/** The answer's lines; a GET without a body. */
	private static String[] request(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		StringBuilder answer = new StringBuilder();
		for (String line; (line = reader.readLine()) != null; )
			answer.append(line.trim()).append('\n');
		reader.close();
		connection.disconnect();
		return answer.toString().trim().split("\n");
	}

	private static String enc(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
