/*
 * onStartCommand turns each action intent into a call on the one MediaPlayer, and play() passes
 * through two gates before a track starts: the cache binding must be answered, and the intent's
 * playlist must be the one held, else the intent waits in pendingPlay. startTrack resets the
 * player, chooses the data source and prepares it asynchronously; onPrepared, onCompletion and
 * onError then drive the state from there. Every state change goes through setState, which copies
 * the state into the playlist, puts the service in or out of the foreground and broadcasts
 * STATE_CHANGED. The prepared flag guards every call that needs a ready player. pendingSeek
 * carries a seek until preparation ends. The static runningService lets loaded playlists reach the
 * instance.
 */
package com.melrolio.StevenFurtickTeachings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Clients bind it (LocalBinder), hand it their
 * playlist, start it with the audio.action.* intents and follow it through the local
 * broadcast.* intents. Asset items play from the app's assets (playlist folder + path), items the
 * cache holds from their downloaded file, the rest from their URL (streaming).
 * The service binds AudioCacheService and keeps there the position where a track was
 * paused, stopped or left for another one (0 once it has played to its end); a PLAY that arrives
 * before that binding is answered waits for it. "Active" means the service takes a new track from
 * its clients: true from the start, false once the listener pauses, set again by clients.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers both a track that is loading and a paused track that was never prepared and
     * has been asked to play; onPrepared starts the player only in this state.
     */
    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.melrolio.StevenFurtickTeachings.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.melrolio.StevenFurtickTeachings.broadcast.";
    private static final String EXTRA_PREFIX = "com.melrolio.StevenFurtickTeachings.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, which the playlist manager's static calls reach.
     */
    static AudioService runningService;

    /**
     * Which player drives the service; sent back with STATE_CHANGED.
     */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    /**
     * -1 means no seek is waiting; onPrepared applies only values above 0, so a waiting 0 simply
     * leaves the track at its start.
     */
    private int pendingSeek = -1;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Only pause() clears it. play() sets it again when it resumes a paused track, and clients can
     * set it through setActive.
     */
    private boolean active = true;
    private boolean streaming;
    private Playlist playlist;
    private AudioItem currentItem;
    private String currentTitle;
    /**
     * A PLAY waiting for the cache binding or for its playlist to be loaded.
     */
    private Intent pendingPlay;
    private AudioCacheService cacheService;
    /**
     * cacheBound records whether bindService succeeded, so onDestroy unbinds only then.
     * cacheConnected is the gate play() waits on.
     */
    private boolean cacheBound;
    private boolean cacheConnected;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another kind leaves cacheService null but still opens the gate; tracks
            // then play without cached files or saved positions.
            if (binder instanceof LocalBinder) {
                Object service = ((LocalBinder<?>) binder).serviceRef.get();
                if (service instanceof AudioCacheService) {
                    cacheService = (AudioCacheService) service;
                }
            }
            cacheConnected = true;
            // The held PLAY runs through play() again and may be held once more if its playlist is
            // not the one held.
            if (pendingPlay != null) {
                play(pendingPlay);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheConnected stays true, so later plays go ahead without the cache.
            cacheService = null;
        }
    };

    static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    /**
     * The manager calls from its worker thread; the playlist is handed over on the main thread.
     */
    private static void handOver(final Playlist loaded) {
        // The check runs when the post is handled, not when it is made, so a service destroyed in
        // between receives nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((runningService != null) && (loaded != null)) {
                    runningService.takePlaylist(loaded);
                }
            }
        });
    }

    /**
     * Takes a loaded playlist when a PLAY waits for it, or in place of the one held when it is the
     * same playlist. One without tracks is not taken.
     */
    private void takePlaylist(final Playlist loaded) {
        // An empty playlist is ignored, and a PLAY waiting for it stays pending.
        if (loaded.size() == 0) {
            return;
        }
        // Once the playlist is set, play() finds that its id matches and goes on to start the
        // track.
        if ((pendingPlay != null) && EqualityUtil.equal(loaded.playlistId, pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            setPlaylist(loaded);
            play(pendingPlay);
        } else if (loaded.matches(playlist)) {
            // Keeps the track that is playing current in the new copy by looking up its path; with
            // no current item the old playlist's index carries over.
            loaded.setCurrentIndex((currentItem != null) ? loaded.indexOf(currentItem.path) : playlist.currentIndex());
            setPlaylist(loaded);
        }
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    public String previousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist playlist() {
        return playlist;
    }

    public void setPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
        // The new playlist starts with the service's state, because setState updates only the
        // playlist held at the time.
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public AudioItem currentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String currentTitle() {
        return hasTrack() ? currentTitle : getString(R.string.no_track);
    }

    public PlaybackState playbackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * @return The position in the current track in ms, -1 when no track is ready
     */
    public int position() {
        // player.getCurrentPosition is read only once onPrepared has set prepared; a reset or
        // failing player gives -1.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            // Kept for onPrepared, which seeks and broadcasts the position once the track is
            // ready.
            pendingSeek = position;
        }
    }

    public Playlist.ShuffleMode shuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // BIND_AUTO_CREATE creates AudioCacheService if it isn't running.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // When the bind fails no connection callback will come, so the gate opens at once and a
        // PLAY is never held forever.
        cacheConnected = !cacheBound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The player type changes only when the intent carries the extra; otherwise the last
            // one is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String action = intent.getAction();
            // START only starts the service
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // NEXT and PREVIOUS do nothing without a playlist or when it does not move; a move
                // starts the new track from its beginning, since -1 means no seek.
                if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                    startTrack(playlist.currentIndex(), -1, null);
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if ((playlist != null) && playlist.previous()) {
                    startTrack(playlist.currentIndex(), -1, null);
                }
            }
        }
        // The system will not recreate the service after killing it, so onStartCommand never has
        // to handle a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // savePosition reads the player, so it must run before the player is released.
        savePosition();
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Clears the static reference only while it still points at this instance.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at TRACK_INDEX (the current one when absent, the first when there is none),
     * from SEEK_TO when given. The paused current track resumes.
     */
    private void play(final Intent intent) {
        // Waiting for the binding makes startTrack see the cache, so a downloaded file is played
        // from storage and not streamed.
        if (!cacheConnected) {
            pendingPlay = intent;
            return;
        }
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no load intent, or when sending it fails, the PLAY stays pending until takePlaylist
        // is handed a playlist with this id.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId))) {
            // Not this service's playlist: have it loaded, takePlaylist then plays it
            pendingPlay = intent;
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
            }
            return;
        }
        pendingPlay = null;
        if (playlist == null) {
            return;
        }
        // With no TRACK_INDEX, the playlist's current index is used, and -1 becomes 0; for
        // example, a fresh playlist with current index -1 starts at track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.currentIndex());
        if (index == -1) {
            index = 0;
        }
        final AudioItem item = playlist.itemAt(index);
        if (item == null) {
            return;
        }
        final int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // The same track, not stopped, is never restarted. Only a paused one is resumed; a playing
        // or preparing one only takes the seek.
        if (AudioItem.sameItem(item, currentItem) && (state != PlaybackState.Stopped)) {
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                active = true;
                // A track paused before it was prepared returns to Preparing, so onPrepared starts
                // it when loading ends.
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(index, seekTo, intent.getStringExtra(EXTRA_TITLE));
    }

    private void startTrack(final int index, final int seekTo, final String title) {
        // Runs before currentItem is replaced, so the position is stored under the path of the
        // track being left.
        savePosition();
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.itemAt(index);
        currentItem = item;
        // The intent's title wins when it is not empty; NEXT, PREVIOUS and automatic advance pass
        // null and show the item's title.
        currentTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
        streaming = false;
        prepared = false;
        pendingSeek = seekTo;
        // One MediaPlayer is created on first use and reset for each later track, so the listeners
        // are set only once.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // These broadcasts go out before the source is set, so a failing source follows them with
        // ERROR from fail().
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_TITLE, currentTitle));
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The source is the asset, else the cached file, else the item's path. streaming is
            // true only in the last case and only for REMOTE and STREAM items.
            if (item.isAsset()) {
                final AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if ((cacheService != null) && cacheService.isStored(item.path)) {
                player.setDataSource(cacheService.getPath(item.path));
            } else {
                streaming = !item.isLocal();
                player.setDataSource(item.path);
            }
            // Preparing must be set before prepareAsync, because onPrepared starts playback only
            // in that state.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, an unreadable path or a player in the wrong state all end here,
            // with the player reset and an ERROR broadcast.
            fail();
        }
    }

    private void pause() {
        // The player is paused only once it is prepared. Setting Paused still stops onPrepared
        // from starting a track that was loading.
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
            if (prepared) {
                player.pause();
            }
            savePosition();
            active = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            savePosition();
            // Any state other than Stopped is only reached after startTrack, which creates the
            // player, so player is not null here.
            player.reset();
            prepared = false;
            setState(PlaybackState.Stopped);
        }
        // The service stops itself even when it was already stopped.
        stopSelf();
    }

    /**
     * Keeps the position of the track that is left with the cache (not for live streams).
     */
    private void savePosition() {
        // Nothing is saved while the track is unprepared, so a track left during loading keeps its
        // earlier position.
        if (prepared && (cacheService != null) && !currentItem.type.isStream()) {
            cacheService.setSavedPosition(currentItem.path, player.getCurrentPosition());
        }
    }

    private void fail() {
        prepared = false;
        player.reset();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing, currentTitle)));
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Only Playing holds the service in the foreground with an ongoing notification titled
        // with the track; every other state removes it.
        if (newState == PlaybackState.Playing) {
            final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(currentTitle)
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition(final int position) {
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }

    private void broadcast(final Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only positive seeks are applied; for example, SEEK_TO 30000 seeks to 30 s and broadcasts
        // it, while 0 or -1 starts at the beginning.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
            broadcastPosition(pendingSeek);
        }
        pendingSeek = -1;
        // A track paused while loading stays prepared but silent, and play() later starts it
        // directly.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished track's saved position becomes 0, so it is not resumed near its end next
        // time.
        prepared = false;
        if ((cacheService != null) && !currentItem.type.isStream()) {
            cacheService.setSavedPosition(currentItem.path, 0);
        }
        // When the playlist won't advance, playback ends and the service stops itself.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.currentIndex(), -1, null);
        } else {
            player.reset();
            setState(PlaybackState.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        return true;
    }
}
