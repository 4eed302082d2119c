package com.melrolio.StevenFurtickTeachings;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.melrolio.StevenFurtickTeachings.PlaylistStatus.*;

/**
 * Implements asynchronous operations for loading, expanding and saving playlists and their metadata.
 *
 */
public class Podcast35188_PlaylistManager extends IntentService {

    /**
     * Every action string shares this prefix so other classes can match them through
     * getActionPrefix. Broadcasts sent by this service use ACTIONPREFIX_BROADCAST below.
     */
    private static final String ACTION_PREFIX =
            "com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTIONPREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";

    /**
     * Extras use their own prefix, which differs from the action prefix. Senders and receivers
     * must use these constants rather than build the keys by hand.
     */
    private static final String EXTRA_PREFIX = "com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Both readStatus and writeStatusPreference must use this file name, so other components see
     * the status this service wrote.
     */
    private static final String PREFERENCES_NAME =
            "com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager";

    /**
     * Static so the playlist outlives one service instance. An IntentService stops itself once its
     * queue is empty, and other classes read this through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a CANCEL intent. It stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value written by setStatus. onDestroy reads it, and so do the broadcasts.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    // ***************** Constructors *****************

    public Podcast35188_PlaylistManager() {
        // This name is given to the worker thread.
        super("Podcast35188_PlaylistManager");
    }

    // ***************** Intent factory methods *****************

    /**
     * Creates an intent that will cause this IntentService to be started so that it can load a playlist from
     * external storage, regardless of the age of the saved playlist.
     *
     * @param context  Context used to create the intent.
     * @param filePath File path to use to locate the playlist that is to be loaded.
     * @return An intent for starting this class as an IntentService that hands it a "load" command.
     */
    static Intent createLoadIntent(final Context context, final String filePath) {

        // A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age is
        // accepted. If this extra is absent, onHandleIntent defaults to one day.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast35188_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // ***************** Service management methods *****************

    private Playlist loadPlaylist(final String filePath, final long maxAgeMsp) {
        // Kept in the field so onStartCommand and onDestroy can cancel it. Returns null when the
        // playlist is stale, missing, unreadable or cancelled. If the loader was cancelled,
        // status stays LOADING.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            try {
                // Age is measured from the moment of the request, so time spent loading does not
                // count against maxAgeMsp.
                final long requestTimeMsp = System.currentTimeMillis();
                loader.load(this, filePath);

                // If the loader was not cancelled and there was no error...
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.State.ERROR) {
                    // ...then check the age of the playlist metadata (only if maxAgeMsp > 0)...
                    final long age = requestTimeMsp - loader.timestamp;
                    // For example, with maxAgeMsp at 86,400,000 (one day), a playlist saved
                    // 90,000,000 ms before the request is STALE. A timestamp in the future (age <
                    // 0) is also STALE. A maxAgeMsp of zero or less accepts any age.
                    if (maxAgeMsp > 0 && (age < 0 || age > maxAgeMsp)) {
                        setStatus(STALE);
                        // The local playlist is still null here, so this returns null.
                        return playlist;
                    }

                    // ...and convert the loader contents over to a complete playlist:
                    playlist = new Playlist(loader, this);
                    setStatus(FRESH);

                    // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.state == Playlist.PlaylistLoader.State.ERROR) {
                    setStatus(ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first. Otherwise a
                // missing file would be reported as ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the value of the STATUS preference saved by this PlaylistManager.
     * @param wrapper The Context that owns the preferences saved by this class.
     * @return The value of the STATUS preference saved by this PlaylistManager, or UNKNOWN if the value was not found.
     */
    static PlaylistStatus readStatus( final ContextWrapper wrapper ) {
        // Returns UNKNOWN when no status has ever been written.
        PlaylistStatus playlistStatus = UNKNOWN;

        final SharedPreferences sharedPreferences =
                wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // This key must match the one setStatus passes to writeStatusPreference.
            final String PREFERENCE_NAME = "STATUS";

            if ( sharedPreferences.contains( PREFERENCE_NAME)) {
                final String enumAsString =
                        sharedPreferences.getString(PREFERENCE_NAME, UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                playlistStatus = PlaylistStatus.valueOf(enumAsString);
            }
        }

        return playlistStatus;
    }

    // ***************** Methods of interest to implementors of other classes *****************
    /**
     * Returns the prefix used for actions sent and received by the PlaylistManager.
     * @return The prefix used for actions sent and received by the PlaylistManager.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Stores the given playlist as the currently loaded playlist.
     * @param playlist The playlist to be loaded into the manager.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns the currently loaded playlist.
     * @return The currently loaded playlist, or null if there is none.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @param wrapper The Context that owns the preferences saved by this class.
     * @return True if the saved status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == EXPANDING;
    }

    /**
     * @param wrapper The Context that owns the preferences saved by this class.
     * @return True if the saved status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == LOADING || playlistStatus == EXPANDING;
    }

    /**
     * @param wrapper The Context that owns the preferences saved by this class.
     * @return True if the saved status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == SAVING || playlistStatus == EXPANDING;
    }

    /**
     * Saves the playlist to the given path and broadcasts the result.
     * @param playlist The playlist to be saved.
     * @param playlistFilePath The path to use to save the playlist.
     */
    private void savePlaylist(Playlist playlist, final String playlistFilePath) {
        // A null or empty path is rejected here, and so is a null playlist. Both cases are
        // reported as ERROR_SAVING.
        if ((playlist == null) || (playlistFilePath == null) || "".equals(playlistFilePath)) {
            // Either the playlist or file path is invalid, so:
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilePath, null);
            return;
        }

        // While status is SAVING, onDestroy leaves the loader running, so a save in progress is
        // not marked CANCELLING.
        setStatus(SAVING);

        boolean saved = false;

        // The loader is stored in the field, so a CANCEL during the save can set its state to
        // CANCELLING.
        loader = new Playlist.PlaylistLoader( playlist );

        try {
            loader.save(this, playlistFilePath);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilePath);
            return;
        }

        setStatus(ERROR_SAVING);
        broadcastError(playlistFilePath, null);
    }

    /**
     * Records the current playlist manager status.
     * @param status The current playlist manager status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preference. commit() writes synchronously, so readStatus
        // sees the new value once this returns.
        this.status = status;

        writeStatusPreference( "STATUS", status);
    }

    /**
     * Saves the current playlist management status in a SharedPreference, so that other components can read it
     * with readStatus.
     * @param preferenceName The name to be used for the status preference.
     * @param status The status to be saved.
     */
    private void writeStatusPreference(final String preferenceName, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(preferenceName, status.name());
                prefsEditor.commit();
            }
        }
    }

    // ***************** Broadcast methods *****************

    /**
     * Notifies interested parties that an operation failed, passing along the current status.
     * @param filePath The file path for which the error occurred, or null.
     * @param playlistId The ID of the playlist for which the error occurred, or null.
     */
    private void broadcastError(final String filePath, final String playlistId) {
        // The status sent is whatever setStatus stored last, so callers must set the status before
        // calling this.
        final Intent msgIntent = new Intent();
        msgIntent.setAction(ACTIONPREFIX_BROADCAST + "ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            msgIntent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Notifies interested parties that a playlist has been saved.
     * @param filePath The path associated with the saved playlist.
     */
    private void broadcastPlaylistSaved(final String filePath) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction(ACTIONPREFIX_BROADCAST + "PLAYLIST_SAVED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

        msgIntent.putExtra(EXTRA_FILENAME, filePath);

        broadcastManager.sendBroadcast(msgIntent);
    }

    // ***************** IntentService methods *****************

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast methods dereference this field, so they must not run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Only STARTED or RUNNING loaders are moved to CANCELLING, so finished or failed states are
     * kept.
     */
    @Override
    public void onDestroy() {
        // Unless we're in the middle of saving the playlist, mark an active PlaylistLoader as cancelling.
        if (status != SAVING) {
            if ((loader != null) && ((loader.state == Playlist.PlaylistLoader.State.STARTED) || (loader.state == Playlist.PlaylistLoader.State.RUNNING))) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLING;
            }
        }

        // If there's a PlaylistExpander running, then cancel it.
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.State.STARTED) || (expander.state == Playlist.PlaylistExpander.State.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order they arrive.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the path is checked, so a blank path goes from LOADING
                // to ERROR_LOADING.
                setStatus( LOADING );

                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 × 3600 × 24 = 86,400,000 ms, which is one day.
                final long maxAgeMsp = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 3600L * 24L);

                // If we were called to perform a LOAD operation but the filePath is blank (meaning we don't know which
                // playlist we're supposed to load), then report an error and get outta here:
                final boolean errorLoading = (filePath == null) || "".equals(filePath);
                if( errorLoading ) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }

                final Playlist playlist = loadPlaylist( filePath, maxAgeMsp );

                // Any of these counts as cancelled. That includes the cancelled flag and an
                // expander left cancelled by an earlier EXPAND.
                final boolean loadCancelled =
                        cancelled || ((loader != null) && loader.isCancelled()) ||
                                ((expander != null) && expander.isCancelled());

                // If the loading process was cancelled for some reason:
                if (loadCancelled) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                }

                // Broadcast intent:
                final Intent msgIntent = new Intent();
                msgIntent.setAction(ACTIONPREFIX_BROADCAST + "PLAYLIST_LOADED");
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // A null playlist covers stale, missing and failed loads. The status extra lets
                // receivers tell them apart.
                if (playlist != null) {
                    // The loaded playlist is only replaced when the load succeeds.
                    setLoadedPlaylist(playlist);

                    msgIntent.putExtra(EXTRA_FILENAME, filePath);
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                    broadcastManager.sendBroadcast(msgIntent);
                } else {
                    // This reuses the same intent. setAction replaces the action, and adding the
                    // same category again has no effect.
                    msgIntent.setAction(ACTIONPREFIX_BROADCAST + "PLAYLIST_NOT_LOADED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    msgIntent.putExtra(EXTRA_STATUS, status.name());
                    msgIntent.putExtra(EXTRA_FILENAME, filePath);

                    broadcastManager.sendBroadcast(msgIntent);
                }
            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the currently loaded playlist, if there is one:
                final Playlist playlist = loadedPlaylist;
                if( playlist != null ) {
                    final String playlistId = playlist.playlistId;

                    // 0 is not a valid resource id, so a missing extra makes getStringArray throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filePath)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If the expansion was cancelled (using the CANCEL action):
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);

                            final String[] audioFiles = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // These fields are copied so the expanded playlist keeps the
                            // original's title, author, description and artwork.
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;

                            newPlaylist = expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
                        }
                    }

                    // If we learned of a request to cancel the expansion process:
                    final boolean processCancelled = (expander != null) && expander.isCancelled();
                    // A cancellation during addTracks or build throws away the built playlist and
                    // leaves loadedPlaylist unchanged.
                    if (processCancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        // So now we are no longer "expanding..."
                        setStatus(EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Now alert all those components of the app that are registered to receive broadcast
                        // messages about the playlist that it has been expanded:
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction(ACTIONPREFIX_BROADCAST + "PLAYLIST_EXPANDED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is replaced before the broadcast, so receivers that
                        // call getLoadedPlaylist see the expanded one.
                        setLoadedPlaylist( newPlaylist );

                        msgIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);

                        broadcastManager.sendBroadcast(msgIntent);

                        // This runs after the EXPANDED broadcast. Status then moves on to SAVING,
                        // and after that to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filePath);
                        }

                        return;
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever loadedPlaylist holds. If it is null, the result is
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while an earlier intent is still being
     * handled. stopSelf() without a start id ends the service, and intents still queued are not
     * handled.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startID) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Change the loader's state to CANCELLING so that it will stop when it gets a chance.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLING;
            }

            // Ask the expander to stop.
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startID);
    }
}
