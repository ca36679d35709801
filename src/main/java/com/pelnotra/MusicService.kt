/*
 * Plays music inside an Android service that a UI can bind to or start with intents. A single
 * MediaPlayer plays the song at currentSongIndex of playbackQueue, and each track change goes
 * through playSong or completeCrossfade. Both then push metadata and state to the MediaSession,
 * rebuild the notification and report through callback. Notification buttons arrive as intents in
 * onStartCommand, and session buttons arrive through the MediaSession callback; both call the same
 * togglePlayPause, playNext and playPrev methods. When crossfadeDurationSec is above zero, a
 * main-looper Handler polls the position, starts a second muted player near the end of the song
 * and ramps the volumes before swapping it in. Audio effects are rebuilt on each new player's
 * audio session from the shared "music_player_settings" preferences, and stopPlaybackService tears
 * everything down, after which playSong builds a new player and session.
 */
package com.pelnotra

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Binder
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.widget.Toast

/**
 * Advanced Background Playback Service using MediaSession.
 * Handles play/pause/stop actions, maintains music queue internally,
 * controls MediaNotification, enables Seek bar control, and manages Equalizer.
 */
class MusicService : Service() {

    // MediaPlayer state
    var mediaPlayer: MediaPlayer? = null
    /**
     * Null after stopPlaybackService releases it; playSong creates a new session before playing
     * again.
     */
    var mediaSession: MediaSession? = null

    // System effects
    var equalizer: Equalizer? = null
    var bassBoost: BassBoost? = null
    var virtualizer: Virtualizer? = null

    // Sleep timer state
    private var sleepTimer: CountDownTimer? = null
    /**
     * Wall-clock end time used by sleepTimerRemainingMs; it is 0 whenever no timer is running.
     */
    var sleepTimerEndTimeMs: Long = 0L
    /**
     * True from startSleepTimer until onFinish or cancelSleepTimer clears sleepTimer.
     */
    val isTimerActive: Boolean
        get() = sleepTimer != null

    // Audio Queue details
    var playbackQueue: List<Song> = emptyList()
    /**
     * -1 means no song has been chosen yet, so togglePlayPause starts the queue at index 0.
     */
    var currentSongIndex = -1
    /**
     * The service keeps this flag itself rather than asking the player; pause, resume, the
     * crossfade monitor, the sleep timer and the notification all branch on it.
     */
    var isPlaying = false
    var isShuffleEnabled = false
    var isRepeatEnabled = false
    /**
     * The speed the user chose. It is written to a player only while playing, and the sleep-timer
     * fade scales down from it.
     */
    var currentSpeed = 1.0f

    // Crossfade state
    var crossfadeDurationSec = 0
    /**
     * Non-null only between a successful initiateCrossfade and completeCrossfade or
     * cancelCrossfade. While it is set, the monitor starts no second fade, and songEndListener
     * hands over instead of advancing.
     */
    private var crossfadePlayer: MediaPlayer? = null
    private var crossfadeMonitorRunnable: Runnable? = null
    /**
     * Runnables posted here run on the main thread. The monitor loop and the volume ramp share
     * this handler.
     */
    private val crossfadeHandler = Handler(android.os.Looper.getMainLooper())
    /**
     * Queue index of the song loaded in crossfadePlayer, or -1 when no fade is pending.
     */
    private var pendingCrossfadeIndex = -1

    /**
     * Set on every playing player. A fade still running when the song ends hands over to the
     * faded-in player; otherwise the song repeats or the next one plays.
     */
    private val songEndListener = MediaPlayer.OnCompletionListener {
        // The ramp can outlast the song because steps are at least 50 ms. For example, 600 ms
        // remaining gives 600/20 = 30, which is raised to 50 ms, so 20 steps take 1000 ms. Here
        // the song has already ended, so the handover happens at once.
        if (crossfadePlayer != null) {
            completeCrossfade()
        } else if (isRepeatEnabled) {
            // playSong resets and prepares the same path again, so the song restarts from the
            // beginning.
            playSong(currentSongIndex, playbackQueue)
        } else {
            // In order mode playNext wraps from the last index to 0, so the queue loops.
            playNext()
        }
    }

    // Listener callbacks to sync with MainActivity UI
    interface ServiceCallback {
        fun onPlaybackStatusChanged(isPlaying: Boolean)
        fun onTrackChanged(song: Song)
        fun onQueueFinished()
    }
    /**
     * Holds one listener at a time; every call in this service goes through a null-safe call.
     */
    var callback: ServiceCallback? = null

    // Binder allow binding of UI
    inner class LocalBinder : Binder() {
        /**
         * Returns the service instance itself, so a client in the same process calls its methods
         * and reads its fields directly.
         */
        fun getService(): MusicService = this@MusicService
    }
    private val binder = LocalBinder()

    // Notification specs
    companion object {
        // Used both to create the channel and to build notifications on API 26 and later.
        private const val CHANNEL_ID = "music_player_channel"
        // startForeground and notify both use this id, so one notification is replaced in place.
        private const val NOTIFICATION_ID = 1001

        // These intent actions are carried by the notification's PendingIntents and matched in
        // onStartCommand.
        const val ACTION_PLAY = "com.pelnotra.action.PLAY"
        const val ACTION_PAUSE = "com.pelnotra.action.PAUSE"
        const val ACTION_NEXT = "com.pelnotra.action.NEXT"
        const val ACTION_PREV = "com.pelnotra.action.PREV"
        const val ACTION_STOP = "com.pelnotra.action.STOP"
    }

    /**
     * The channel is created before any notification can be posted. The session and an idle player
     * with its effects exist before the UI binds, so effect screens have objects to act on.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        setupMediaSession()
        ensureMediaPlayerInitialized()

        // Load crossfade duration setting
        val sharedPref = getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
        // Read once here; later changes arrive through updateCrossfadeDuration.
        crossfadeDurationSec = sharedPref.getInt("crossfade_duration", 0)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // PLAY and PAUSE both toggle, so the result depends on isPlaying rather than on the
            // action name. The notification shows the button that matches the current state.
            when (it.action) {
                ACTION_PLAY -> togglePlayPause()
                ACTION_PAUSE -> togglePlayPause()
                ACTION_NEXT -> playNext()
                ACTION_PREV -> playPrev()
                ACTION_STOP -> stopPlaybackService()
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY
    }

    private fun setupMediaSession() {
        // The session's onPlay and onPause both toggle, the same as the notification actions.
        mediaSession = MediaSession(this, "MusicPlayerSession").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() {
                    togglePlayPause()
                }

                override fun onPause() {
                    togglePlayPause()
                }

                override fun onSkipToNext() {
                    playNext()
                }

                override fun onSkipToPrevious() {
                    playPrev()
                }

                override fun onSeekTo(pos: Long) {
                    // Session positions arrive as Long milliseconds; MediaPlayer.seekTo takes Int
                    // milliseconds.
                    seekTo(pos.toInt())
                }
            })
            // An inactive session would not receive media button events.
            isActive = true
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; older versions build the notification
        // without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Music Playback Channel",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows media controls for active song playback"
                setShowBadge(false)
            }
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Ignores an empty queue or an index outside it, leaving all state unchanged. For example,
     * index 3 on a 3-song queue returns at once. Otherwise it drops any fade, adopts the given
     * queue and reuses or creates the player. It then plays synchronously and refreshes the
     * session, the notification, the callback and the monitor.
     */
    fun playSong(index: Int, queue: List<Song> = playbackQueue) {
        if (queue.isEmpty() || index < 0 || index >= queue.size) return
        // Releases a half-faded next player and removes the monitor before the queue and index
        // change under them.
        cancelCrossfade()

        playbackQueue = queue
        currentSongIndex = index
        val song = playbackQueue[currentSongIndex]
        // A stop releases the session, so playing again sets up a new one.
        if (mediaSession == null) setupMediaSession()

        try {
            // A player is created here only after stopPlaybackService has released the previous
            // one.
            val mp = mediaPlayer ?: MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
            }
            mediaPlayer = mp

            // reset returns a used player to the idle state, which setDataSource requires.
            mp.reset()
            mp.setDataSource(song.path)
            // prepare blocks the calling thread until the file is ready; any failure here or in
            // setDataSource goes to the toast in the catch block.
            mp.prepare()
            mp.start()
            // Restores full volume in case a fade or the sleep timer lowered it on this reused
            // player.
            mp.setVolume(1.0f, 1.0f)

            isPlaying = true
            // Record the play in the playback history
            try {
                // Caught on its own, so a history write failure does not stop playback.
                DatabaseHelper(this).recordSongPlayback(song.id)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Applied after start; the file's comments note that setting a speed would start a
            // paused player.
            applyPlaybackSpeed(mp)

            // Reattach audio effects to the player's session
            initEqualizer()

            // On completion, repeat the song or advance to the next one
            mp.setOnCompletionListener(songEndListener)

            updateMediaSessionMetadata(song)
            updateMediaSessionState(PlaybackState.STATE_PLAYING)
            updateNotification()
            callback?.onTrackChanged(song)
            callback?.onPlaybackStatusChanged(true)
            // The monitor runs only when crossfade is enabled; it is started again for every new
            // song.
            if (crossfadeDurationSec > 0) {
                startCrossfadeMonitor()
            }

        } catch (e: Exception) {
            Toast.makeText(this, "Unable to play: ${song.title}", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Does nothing on an empty queue. With no song chosen it plays index 0. Otherwise it pauses or
     * resumes the current player, or replays the current song if the player was released.
     */
    fun togglePlayPause() {
        if (playbackQueue.isEmpty()) return

        if (currentSongIndex == -1) {
            playSong(0, playbackQueue)
            return
        }

        val mp = mediaPlayer
        if (isPlaying) {
            // Pause
            isPlaying = false
            mp?.pause()
            // A fade in progress is dropped with its player; the monitor starts it again on resume.
            cancelCrossfade()
            updateMediaSessionState(PlaybackState.STATE_PAUSED)
            updateNotification()
            callback?.onPlaybackStatusChanged(false)
            // The notification was just posted through notify because isPlaying is false. DETACH
            // keeps it visible while the service leaves the foreground.
            stopForeground(STOP_FOREGROUND_DETACH)
        } else {
            // Close and the sleep timer release the player, so the current song starts again.
            if (mp == null) {
                playSong(currentSongIndex, playbackQueue)
                return
            }
            // Resume/Start playback
            isPlaying = true
            // start continues from the paused position; the volume is not reset here.
            mp.start()
            // A speed chosen while paused is applied now, since setting it then would start playback.
            applyPlaybackSpeed(mp)
            if (crossfadeDurationSec > 0) {
                startCrossfadeMonitor()
            }
            updateMediaSessionState(PlaybackState.STATE_PLAYING)
            updateNotification()
            callback?.onPlaybackStatusChanged(true)
        }
    }

    /**
     * In order mode the index wraps; for example, with 5 songs at index 4, (4 + 1) % 5 = 0. In
     * shuffle mode any index can be picked, including the current one, which then restarts.
     */
    fun playNext() {
        if (playbackQueue.isEmpty()) return

        val nextIndex = if (isShuffleEnabled) {
            playbackQueue.indices.random()
        } else {
            (currentSongIndex + 1) % playbackQueue.size
        }

        playSong(nextIndex, playbackQueue)
    }

    /**
     * In order mode index 0 (or -1) wraps to the last song; for example, with 5 songs it goes to
     * index 4. Shuffle picks any index.
     */
    fun playPrev() {
        if (playbackQueue.isEmpty()) return

        val prevIndex = if (isShuffleEnabled) {
            playbackQueue.indices.random()
        } else {
            if (currentSongIndex <= 0) playbackQueue.size - 1 else currentSongIndex - 1
        }

        playSong(prevIndex, playbackQueue)
    }

    fun seekTo(progress: Int) {
        mediaPlayer?.seekTo(progress)
        // Republishes state so the session's stored position matches the new one.
        updateMediaSessionState(if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED)
    }

    /**
     * Returns 0 when no player exists, for example after a stop or the sleep timer.
     */
    fun getDuration(): Int = mediaPlayer?.duration ?: 0

    fun getCurrentPosition(): Int = mediaPlayer?.currentPosition ?: 0

    /**
     * The position is stamped with elapsedRealtime so controllers can extrapolate it. Speed 0 when
     * not playing tells them the position is frozen, and the same five actions are always
     * advertised.
     */
    private fun updateMediaSessionState(state: Int) {
        val position = mediaPlayer?.currentPosition?.toLong() ?: 0L
        val speed = if (state == PlaybackState.STATE_PLAYING) currentSpeed else 0f
        val playbackState = PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY or
                        PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_SKIP_TO_NEXT or
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackState.ACTION_SEEK_TO
            )
            .setState(state, position, speed, SystemClock.elapsedRealtime())
            .build()
        mediaSession?.setPlaybackState(playbackState)
    }

    private fun updateMediaSessionMetadata(song: Song) {
        try {
            // Album art is optional; a null bitmap only leaves the art key unset.
            val artworkBitmap = getAlbumArtBitmap(song.albumId)

            val metadataBuilder = android.media.MediaMetadata.Builder()
                .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, song.title)
                .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, song.artist)
                .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, song.durationMs)
                
            artworkBitmap?.let { metadataBuilder.putBitmap(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
                
            mediaSession?.setMetadata(metadataBuilder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Renders the notification player view
     */
    private fun updateNotification() {
        // Guards against no song being chosen (-1) or an index past a replaced queue.
        if (currentSongIndex < 0 || currentSongIndex >= playbackQueue.size) return
        val song = playbackQueue[currentSongIndex]
        val artwork = getAlbumArtBitmap(song.albumId)

        // Tapping the notification returns to the main activity
        val contentIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Each PendingIntent has its own request code: 0 for the activity, 1 to 4 for the service
        // buttons. FLAG_UPDATE_CURRENT replaces the extras of an existing match.
        val contentPendingIntent = PendingIntent.getActivity(
            this, 0, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Play/pause button depends on the current state
        val playPauseAction = if (isPlaying) {
            val pauseIntent = Intent(this, MusicService::class.java).setAction(ACTION_PAUSE)
            val pausePending = PendingIntent.getService(this, 1, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            Notification.Action.Builder(R.drawable.ic_pause, "Pause", pausePending).build()
        } else {
            val playIntent = Intent(this, MusicService::class.java).setAction(ACTION_PLAY)
            val playPending = PendingIntent.getService(this, 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            Notification.Action.Builder(R.drawable.ic_play, "Play", playPending).build()
        }

        val prevIntent = Intent(this, MusicService::class.java).setAction(ACTION_PREV)
        val prevPending = PendingIntent.getService(this, 2, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val prevAction = Notification.Action.Builder(R.drawable.ic_skip_previous, "Previous", prevPending).build()

        val nextIntent = Intent(this, MusicService::class.java).setAction(ACTION_NEXT)
        val nextPending = PendingIntent.getService(this, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val nextAction = Notification.Action.Builder(R.drawable.ic_skip_next, "Next", nextPending).build()

        val stopIntent = Intent(this, MusicService::class.java).setAction(ACTION_STOP)
        val stopPending = PendingIntent.getService(this, 4, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val stopAction = Notification.Action.Builder(R.drawable.ic_close, "Close", stopPending).build()

        // The indexes follow the addAction order below: previous, play/pause and next show in
        // compact view, and Close shows only when expanded.
        val mediaStyle = Notification.MediaStyle()
            .setMediaSession(mediaSession?.sessionToken)
            .setShowActionsInCompactView(0, 1, 2)

        val notificationBuilder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }

        // setOngoing follows isPlaying, so the notification can be swiped away only while paused.
        val notification = notificationBuilder
            .setStyle(mediaStyle)
            .setSmallIcon(R.drawable.ic_library)
            .setLargeIcon(artwork)
            .setContentTitle(song.title)
            .setContentText(song.artist)
            .setContentIntent(contentPendingIntent)
            .setOngoing(isPlaying)
            .addAction(prevAction)
            .addAction(playPauseAction)
            .addAction(nextAction)
            .addAction(stopAction)
            .build()

        // While playing, the service is promoted to the foreground with this notification, and API
        // 29 and later take the media playback type. While paused, it is only posted.
        if (isPlaying) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } else {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Builds the album-art content URI by appending albumId. It returns null when the stream or
     * the decode yields nothing, and the placeholder drawable only when opening throws.
     */
    private fun getAlbumArtBitmap(albumId: Long): Bitmap? {
        val sArtworkUri = Uri.parse("content://media/external/audio/albumart")
        val albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId)
        return try {
            val inputStream = contentResolver.openInputStream(albumArtUri)
            inputStream?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            BitmapFactory.decodeResource(resources, R.drawable.gradient_art_placeholder)
        }
    }

    // Equalizer/Magic Effect controllers

    fun ensureMediaPlayerInitialized() {
        // Creates a player only when none exists, so repeated calls keep the current player and
        // its effects.
        if (mediaPlayer == null) {
            try {
                mediaPlayer = MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                }
                initEqualizer()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns at once without a player. Otherwise it releases each old effect before attaching a
     * new one at priority 0 to the player's current audio session, then applies that effect's
     * saved settings. An exception skips the effects that follow it. It is called for every new
     * player, because effects are tied to the session id.
     */
    fun initEqualizer() {
        val mp = mediaPlayer ?: return
        val audioSessionId = mp.audioSessionId
        try {
            // Equalizer init
            equalizer?.release()
            equalizer = Equalizer(0, audioSessionId)
            applySavedEqualizerSettings()

            // Bass Boost init
            bassBoost?.release()
            bassBoost = BassBoost(0, audioSessionId)
            applySavedBassBoostSettings()

            // Virtualizer init
            virtualizer?.release()
            virtualizer = Virtualizer(0, audioSessionId)
            applySavedVirtualizerSettings()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Read all equalizers setups stored proactively inside settings
     */
    fun applySavedEqualizerSettings() {
        // Without an equalizer (no player yet, or after a stop) the saved values are only read on
        // the next initEqualizer.
        val eq = equalizer ?: return
        try {
            val sharedPref = getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
            val isEnabled = sharedPref.getBoolean("equalizer_enabled", false)
            eq.enabled = isEnabled

            val preset = sharedPref.getInt("equalizer_preset", -1)
            // -1 is the stored default for custom bands. For example, with 10 presets, preset 3 is
            // used as is, while -1 or 12 loads equalizer_band_0 onward, each defaulting to 0.
            if (preset in 0 until eq.numberOfPresets) {
                eq.usePreset(preset.toShort())
            } else {
                // Apply custom equalizer frequency levels setup
                val numBands = eq.numberOfBands
                for (i in 0 until numBands) {
                    val level = sharedPref.getInt("equalizer_band_$i", 0)
                    // Stored band levels are Ints narrowed to Short for the platform call.
                    eq.setBandLevel(i.toShort(), level.toShort())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the enabled flag and the strength, defaulting to false and 500, and applies them to
     * the current BassBoost.
     */
    fun applySavedBassBoostSettings() {
        val bb = bassBoost ?: return
        try {
            val sharedPref = getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
            val isEnabled = sharedPref.getBoolean("bassboost_enabled", false)
            bb.enabled = isEnabled
            val strength = sharedPref.getInt("bassboost_strength", 500).toShort()
            bb.setStrength(strength)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same pattern as the bass boost, using the virtualizer keys and the same defaults.
     */
    fun applySavedVirtualizerSettings() {
        val virt = virtualizer ?: return
        try {
            val sharedPref = getSharedPreferences("music_player_settings", Context.MODE_PRIVATE)
            val isEnabled = sharedPref.getBoolean("virtualizer_enabled", false)
            virt.enabled = isEnabled
            val strength = sharedPref.getInt("virtualizer_strength", 500).toShort()
            virt.setStrength(strength)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes any earlier loop so only one poll runs, then checks the position every 300 ms. The
     * loop ends without reposting when there is no player, playback is paused, crossfade is off or
     * a fade is already running. Resume, playSong, completeCrossfade and updateCrossfadeDuration
     * start it again.
     */
    private fun startCrossfadeMonitor() {
        crossfadeMonitorRunnable?.let { crossfadeHandler.removeCallbacks(it) }
        val runnable = object : Runnable {
            override fun run() {
                val mp = mediaPlayer ?: return
                if (!isPlaying || crossfadeDurationSec == 0) return
                if (crossfadePlayer != null) return

                val duration = mp.duration
                val position = mp.currentPosition
                val remaining = duration - position
                // For example, with crossfade at 5 s, duration 200000 and position 196000, the
                // remaining 4000 ms falls in 1..5000, so a 4000 ms fade starts. A remaining value
                // of 0 or less is skipped.
                if (remaining in 1..crossfadeDurationSec * 1000) {
                    val nextIndex = getNextCrossfadeIndex()
                    if (nextIndex != -1) {
                        // Returns without reposting; the next monitor is started by
                        // completeCrossfade.
                        initiateCrossfade(nextIndex, remaining.toLong())
                        return
                    }
                }
                crossfadeHandler.postDelayed(this, 300L)
            }
        }
        crossfadeMonitorRunnable = runnable
        crossfadeHandler.post(runnable)
    }

    /**
     * -1 means no fade, so the song ends normally through songEndListener. With repeat on, in
     * order mode on the last song, or in shuffle with a single song, no next song is faded in.
     * Shuffle never picks the current index.
     */
    private fun getNextCrossfadeIndex(): Int {
        // With repeat on, the completion listener plays the same song again instead.
        if (playbackQueue.isEmpty() || isRepeatEnabled) return -1
        return if (isShuffleEnabled) {
            val candidates = playbackQueue.indices.filter { it != currentSongIndex }
            if (candidates.isEmpty()) -1 else candidates.random()
        } else {
            if (currentSongIndex < playbackQueue.size - 1) currentSongIndex + 1 else -1
        }
    }

    /**
     * Loads the next song into a separate muted player and starts it alongside the current one.
     * The volume ramp then runs over the time left in the current song. If loading fails, the new
     * player is released and crossfadePlayer stays null.
     */
    private fun initiateCrossfade(nextIndex: Int, remainingMs: Long) {
        val nextSong = playbackQueue[nextIndex]
        pendingCrossfadeIndex = nextIndex

        val nextMp = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            setVolume(0f, 0f)
        }

        try {
            nextMp.setDataSource(nextSong.path)
            nextMp.prepare()
            nextMp.start()
            applyPlaybackSpeed(nextMp)
            // Published only after start succeeds, so the monitor and songEndListener never see a
            // half-prepared player.
            crossfadePlayer = nextMp

            animateCrossfade(remainingMs)
        } catch (e: Exception) {
            nextMp.release()
            crossfadePlayer = null
        }
    }

    /**
     * Linear ramp in 20 steps. For example, durationMs 4000 gives stepMs 200, and each step moves
     * both volumes by 0.05. After step 20 the current player is silent, the next is at full volume
     * and completeCrossfade runs. Steps never go below 50 ms.
     */
    private fun animateCrossfade(durationMs: Long) {
        val steps = 20
        val stepMs = (durationMs / steps).coerceAtLeast(50)
        var step = 0

        val runnable = object : Runnable {
            override fun run() {
                // Stops when either player is gone, such as after cancelCrossfade cleared
                // crossfadePlayer or completeCrossfade already ran.
                val current = mediaPlayer ?: return
                val next = crossfadePlayer ?: return
                step++
                val fraction = step.toFloat() / steps
                val currentVolume = 1f - fraction
                val nextVolume = fraction
                try {
                    current.setVolume(currentVolume, currentVolume)
                    next.setVolume(nextVolume, nextVolume)
                } catch (e: Exception) {
                    return
                }
                if (step < steps) {
                    crossfadeHandler.postDelayed(this, stepMs)
                } else {
                    completeCrossfade()
                }
            }
        }
        crossfadeHandler.post(runnable)
    }

    /**
     * Swaps the roles of the two players: the faded-in player becomes mediaPlayer at full volume,
     * and the old one is stopped and released. The end listener moves to the new player, effects
     * are rebuilt on its session, and the session, notification and UI are updated. Whichever runs
     * first, the last ramp step or songEndListener, does the swap; the other then finds
     * crossfadePlayer null.
     */
    private fun completeCrossfade() {
        val oldPlayer = mediaPlayer
        val newPlayer = crossfadePlayer ?: return
        val targetIndex = pendingCrossfadeIndex

        mediaPlayer = newPlayer
        newPlayer.setVolume(1f, 1f)
        currentSongIndex = targetIndex

        if (targetIndex < 0 || targetIndex >= playbackQueue.size) return
        val song = playbackQueue[targetIndex]

        // Cleared first, so stopping the old player cannot fire songEndListener a second time.
        oldPlayer?.setOnCompletionListener(null)
        oldPlayer?.stop()
        oldPlayer?.release()
        crossfadePlayer = null
        pendingCrossfadeIndex = -1

        newPlayer.setOnCompletionListener(songEndListener)

        // initEqualizer reads mediaPlayer, which now points at the new player's session.
        initEqualizer()

        updateMediaSessionMetadata(song)
        updateMediaSessionState(PlaybackState.STATE_PLAYING)
        updateNotification()
        // The playing status does not change across a crossfade, so only onTrackChanged is sent.
        callback?.onTrackChanged(song)
        if (crossfadeDurationSec > 0) {
            startCrossfadeMonitor()
        }
    }

    /**
     * Removes only the monitor runnable. A running ramp stops itself on its next step because
     * crossfadePlayer is null. The main player goes back to full volume, since the ramp may have
     * lowered it.
     */
    fun cancelCrossfade() {
        crossfadeMonitorRunnable?.let { crossfadeHandler.removeCallbacks(it) }
        crossfadeMonitorRunnable = null
        crossfadePlayer?.let {
            it.stop()
            it.release()
        }
        crossfadePlayer = null
        pendingCrossfadeIndex = -1
        mediaPlayer?.setVolume(1f, 1f)
    }

    /**
     * Not saved to preferences here; a value of 0 disables fades from now on.
     */
    fun updateCrossfadeDuration(durationSec: Int) {
        crossfadeDurationSec = durationSec
        cancelCrossfade()
        if (isPlaying && durationSec > 0) {
            startCrossfadeMonitor()
        }
    }

    /**
     * Replaces any running timer. For example, 10 minutes gives 600000 ms with a 60000 ms fade,
     * and 1 minute gives 60000 ms with a 30000 ms fade. Ticks arrive every 250 ms, and at the end
     * the whole service is stopped.
     */
    fun startSleepTimer(minutes: Int) {
        cancelSleepTimer()
        val durationMs = minutes * 60 * 1000L
        sleepTimerEndTimeMs = System.currentTimeMillis() + durationMs
        val fadeDurationMs = 60_000L.coerceAtMost(durationMs / 2)
        sleepTimer = object : CountDownTimer(durationMs, 250L) {
            override fun onTick(millisUntilFinished: Long) {
                // A paused player is left alone: writing a speed to it would start playback.
                val mp = mediaPlayer ?: return
                if (!isPlaying) return
                if (millisUntilFinished <= fadeDurationMs) {
                    // For example, with currentSpeed 1.0 and 30000 ms left of a 60000 ms fade,
                    // progress is 0.5. The volume becomes 0.5 and the speed 0.35 + 0.65 × 0.5 =
                    // 0.675. The clamp keeps the speed between 0.35 and the larger of 0.35 and
                    // currentSpeed.
                    val progress = (millisUntilFinished.toFloat() / fadeDurationMs).coerceIn(0f, 1f)
                    val speed = (0.35f + (currentSpeed - 0.35f) * progress).coerceIn(0.35f, maxOf(0.35f, currentSpeed))
                    try {
                        mp.setVolume(progress, progress)
                        mp.playbackParams = mp.playbackParams.setSpeed(speed)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // Before the fade window, each tick restores full volume and the chosen speed.
                    // This also picks up a speed changed since the timer started.
                    try {
                        mp.setVolume(1f, 1f)
                        if (mp.playbackParams.speed != currentSpeed) {
                            mp.playbackParams = mp.playbackParams.setSpeed(currentSpeed)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFinish() {
                // Cleared before stopPlaybackService, so its cancelSleepTimer call finds no timer
                // to cancel.
                sleepTimer = null
                sleepTimerEndTimeMs = 0L
                stopPlaybackService()
                callback?.onPlaybackStatusChanged(false)
            }
        }.start()
    }

    /**
     * Also undoes a fade in progress by restoring volume, and the speed too while playing.
     */
    fun cancelSleepTimer() {
        sleepTimer?.cancel()
        sleepTimer = null
        sleepTimerEndTimeMs = 0L
        mediaPlayer?.let { mp ->
            try {
                mp.setVolume(1f, 1f)
                // While paused, the speed is left for togglePlayPause to apply on resume.
                if (isPlaying) mp.playbackParams = mp.playbackParams.setSpeed(currentSpeed)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun sleepTimerRemainingMs(): Long {
        if (!isTimerActive) return 0L
        // Computed from the wall-clock end time, so it follows System.currentTimeMillis.
        return sleepTimerEndTimeMs - System.currentTimeMillis()
    }

    /**
     * Stores the speed even with no player, so the next playSong or resume applies it. The session
     * state is republished so controllers extrapolate at the new rate.
     */
    fun setPlaybackSpeed(speed: Float) {
        currentSpeed = speed
        mediaPlayer?.let { mp ->
            // Setting a speed starts a paused player, so a paused one gets it on resume.
            if (isPlaying) applyPlaybackSpeed(mp)
            updateMediaSessionState(if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED)
        }
    }

    private fun applyPlaybackSpeed(mp: MediaPlayer) {
        try {
            // Errors from the platform call are logged instead of interrupting playback.
            mp.playbackParams = mp.playbackParams.setSpeed(currentSpeed)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears isPlaying first, so monitor and sleep-timer ticks stop acting. Effects are released
     * before the player whose session they use, and then the session is released. The notification
     * is removed and the service asks to stop. Every field ends null, which playSong and
     * togglePlayPause check to rebuild.
     */
    fun stopPlaybackService() {
        isPlaying = false
        cancelCrossfade()
        cancelSleepTimer()
        equalizer?.release()
        equalizer = null
        bassBoost?.release()
        bassBoost = null
        virtualizer?.release()
        virtualizer = null
        mediaPlayer?.let {
            it.stop()
            it.release()
        }
        mediaPlayer = null
        mediaSession?.let {
            it.isActive = false
            it.release()
        }
        mediaSession = null
        callback?.onPlaybackStatusChanged(false)
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs the same teardown; fields already cleared by an earlier stop are skipped by their
        // null checks.
        stopPlaybackService()
    }
}
