/*
 * Checks AudioScrobbler's session rules against a local AudioScrobblerServer that knows one user,
 * ana. The audioscrobbler.url system property points the scrobbler at that server. Handshake,
 * NowPlaying and Scrobble return 1 on success, and the server's log for the user shows what
 * arrived, in order.
 */
package com.pelnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.AudioScrobblerServer;

public class AudioScrobblerTest {

	private AudioScrobblerServer lastFm;
	private final AudioScrobbler scrobbler = new AudioScrobbler();

	@Before
	public void setUp() throws Exception {
		lastFm = new AudioScrobblerServer(0, Map.of("ana", "secret"));
		// Set before any call is made and cleared in tearDown, so no other test sees this server's
		// address.
		System.setProperty("audioscrobbler.url", lastFm.url());
	}

	@After
	public void tearDown() {
		System.clearProperty("audioscrobbler.url");
		lastFm.stop();
	}

	@Test
	public void onlyAGoodLoginOpensASession() {
		// A wrong password and null credentials both fail. Without a session NowPlaying returns 0,
		// and a correct login afterwards still succeeds.
		assertNotEquals(1, scrobbler.Handshake("ana", "wrong"));
		assertNotEquals(1, scrobbler.Handshake(null, null));
		assertEquals(0, scrobbler.NowPlaying("Song", "Band", "Album", 200000));
		assertEquals(1, scrobbler.Handshake("ana", "secret"));
	}

	@Test
	public void nowPlayingAndASubmissionOfTwoSongsArrive() {
		scrobbler.Handshake("ana", "secret");
		assertEquals(1, scrobbler.NowPlaying("Song A", "Band", "Album", 215000));
		// Each row holds title, timestamp, artist and album. The server logs them as
		// artist|title|album|timestamp.
		List<String[]> songs = Arrays.asList(new String[]{"Song A", "1700000000", "Band", "Album"},
				new String[]{"Song B", "1700000300", "Other Band", "Live"});
		assertEquals(1, scrobbler.Scrobble(songs));

		// The now-playing length of 215000 ms arrives as 215, in seconds.
		assertEquals(Arrays.asList("nowplaying|Band|Song A|Album|215", "scrobble|Band|Song A|Album|1700000000",
				"scrobble|Other Band|Song B|Live|1700000300"), lastFm.log("ana"));
	}

	@Test
	public void aForgottenSessionIsReportedLost() {
		scrobbler.Handshake("ana", "secret");
		// Once the server drops its sessions, both calls return 0 until a new Handshake opens
		// another session.
		lastFm.forgetSessions();
		assertEquals(0, scrobbler.Scrobble(Arrays.<String[]>asList(new String[]{"Song", "1700000000", "Band", "Album"})));
		assertEquals(0, scrobbler.NowPlaying("Song", "Band", "Album", 200000));
		assertEquals(1, scrobbler.Handshake("ana", "secret"));
		assertEquals(1, scrobbler.NowPlaying("Song", "Band", "Album", 200000));
	}
}
