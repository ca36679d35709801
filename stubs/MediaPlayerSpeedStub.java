/*
 * Stand-in for the device player's playback speed, which Robolectric's MediaPlayer lacks (its
 * getPlaybackParams gives null). On top of Robolectric's shadow MediaPlayer, which the media-store
 * stand-in feeds with durations, each player keeps the PlaybackParams speed it is given and answers
 * it, 1 before any is set. As on a device, a non-zero speed given to a prepared player that isn't
 * playing starts it. Registered for every run under the host in robolectric.properties.
 */
package stubs;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class MediaPlayerSpeedStub extends ShadowMediaPlayer {

    private float speed = 1f;

    /** A new PlaybackParams each time, as a device gives, so a caller's change counts only once set. */
    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return new PlaybackParams().setSpeed(speed);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        speed = params.getSpeed();
        State state = getState();
        if (speed != 0 && (state == State.PREPARED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED)) {
            start();
        }
    }
}
