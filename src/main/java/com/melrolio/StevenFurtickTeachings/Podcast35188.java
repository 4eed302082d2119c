/*
 * Shows a podcast episode list and drives playback, downloads, track info and sharing for it. In
 * onStart the activity binds the audio playback service and the download cache service and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them again.
 * The playlist is either built on the spot from four resource arrays or loaded and expanded by a
 * separate playlist manager service. That service's broadcasts swap in the new playlist, reconcile
 * it with the one the audio service holds and refresh the list adapter. Context menu entries are
 * picked from each episode's cache status and playback state, and each choice becomes a service
 * intent or a direct service call. A background task keeps cache states in line with storage and
 * the playing track, and a two-step dialog flow fetches and then shows track details.
 */
package com.melrolio.StevenFurtickTeachings;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Podcast episode list. Controls playback through {@link AudioService}, downloads through
 * {@link AudioCacheService}, and offers sharing, ringtone and track info actions per episode.
 */
public class Podcast35188 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Extra keys put on play intents by buildPlayIntent. The playlist-load key carries a
     * PendingIntent aimed at the playlist manager, and the manager-prefix key carries that
     * manager's action prefix, so both travel to the audio service alongside the track index.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.melrolio.StevenFurtickTeachings.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.melrolio.StevenFurtickTeachings.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TRACK_INDEX = "com.melrolio.StevenFurtickTeachings.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.melrolio.StevenFurtickTeachings.extra.PLAYLIST_MANAGER_PREFIX";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * DIALOG_GETTING_TRACK_INFO starts the fetch, and the fetch callback then shows
     * DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to continue the pending ringtone action.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;

    // Context menu groups; the ringtone groups double as permission request codes
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_TRACK_CONTEXT_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
    /**
     * Menu item ids carry the track index and these group ids carry the action, so
     * onContextItemSelected reads getItemId as the index and switches on getGroupId. Groups 11 to
     * 19 are only added while the cache service is bound.
     */
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 13;
    private static final int STREAM_CONTEXT_MENU_GROUP_ID = 14;
    private static final int PLAY_CONTEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
    private static final int REWIND_CONTEXT_MENU_GROUP_ID = 18;
    private static final int DELETE_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * Extra names read from the launching intent in onCreate. AutoPlayTrack holds a track index to
     * start once both the service and the playlist exist, with -1 meaning none.
     */
    private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_FROM_NOTIFICATION = "fromNotification";

    /**
     * Local broadcast actions of the cache service, all added to one filter in onStart; an action
     * left out of that filter never reaches AudioCacheServiceReceiver.
     */
    private static final String ACTION_DOWNLOADED = "com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_STATUS_CHANGE = "com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_ALREADY_IN_CACHE = "com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DELETED = "com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.DELETED";
    private static final String ACTION_CACHE_LOADED = "com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.LOADED";
    private static final String ACTION_CACHE_CANCELLED = "com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.ERROR";

    /**
     * Static, so it is shared by every instance of this screen. It only gates the download and
     * download-and-play entries in populateContextMenu, while the cancel, stream, rewind and
     * delete entries ignore it.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Also static; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentReachabilityHelper parentReachabilityHelper = new AndromoActivity.ParentReachabilityHelper();

    /**
     * Set when audioConnection connects. onStop unbinds without clearing it and only onDestroy
     * sets it to null, so callbacks after onStop may still see the last service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheStarted marks a bind already requested, so onStart does not bind again before the
     * connection callback sets cacheBound; onStop resets both flags.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the latest sync task only: startCacheSync replaces it on every call, and onStop
     * cancels whichever task it holds at that moment.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. It is saved in onSaveInstanceState,
     * reapplied by onPrepareDialog after a restart and reset to 0 whenever new track info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog contents between the fetch and onPrepareDialog and
     * survive recreation through the saved-state bundle. An empty or null string hides that
     * section together with its heading and line views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch is pending. It is set when track info is chosen, read by
     * onPrepareDialog and saved under GettingTrackInfo, then cleared when results arrive or the
     * progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item paths by isNewBadHtml; a stream whose path equals it skips the metadata
     * fetch and shows an empty status. It is restored from the bundle key LastBad7Html and saved
     * under the same key.
     */
    volatile String lastBadHtml;
    /**
     * True when a saved playlist exists. It makes onCreate and onRestart load or re-expand that
     * playlist, and makes onStop save it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as the service and the playlist are both available, in
     * onServiceConnected or refreshAdapter. The first check that finds both clears it.
     */
    private boolean startPlaybackPending;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, non-null only while the menu keeps it. refreshInProgress remembers
     * a spinner requested before this item existed so onCreateOptionsMenu can start it, and
     * refreshNeeded decides whether the item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * True while the track info result dialog is open; its OK and cancel handlers clear it. When
     * it is true at recreation, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 until onCreate resolves the default window color; the share fallbacks pass it to
     * WindowColorResolver.getTitleFor.
     */
    int defaultWindowColor = -1;
    /**
     * Group id and track of a ringtone action waiting on a permission, -1 when none. They live
     * across the dialog, the system screen and the permission callbacks, and are reset when the
     * flow ends either way.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast reused by setRepeatMode, so repeated toggles replace its text instead of queuing
     * new toasts.
     */
    private Toast toast = null;
    private int ignoredMaskOne = 0xDFFFFFFF;
    private int ignoredMaskTwo = 0xDFFFFFFF;
    /**
     * Bind state of the audio service, with the same meaning and the same onStop reset as the
     * cache flags.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * onContextItemSelected acts on the ringtone, notification and alarm groups only while the
     * matching flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the share entry of the context menu and its handling, while
     * shareMenuVisible keeps the share item in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread. Task callbacks post dialog work to it so that
     * showDialog and removeDialog run there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent, -1 for none. It is consumed once, by
     * onServiceConnected or refreshAdapter, whichever first sees both the service and a playlist,
     * and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for the audio service. On connect the activity either adopts the service's
     * matching playlist or hands over its own, then starts a cache sync and any pending playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is cast to LocalBinder and its service reference read; get() may yield
            // null, and the checks below then skip all playlist work.
            audioService = (AudioService) ((LocalBinder) rawBinder).serviceRef.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.playlist();
                // A service holding another non-empty playlist is left as it is, neither adopted
                // nor replaced, so playback of a different list goes on.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Use the service's copy when it holds the same playlist, so indexes agree
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no playlist or an empty one, the service receives this screen's list so
                    // that later index-based play intents resolve against it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // The cache sync runs after connecting because its per-track states depend on
                // which item the service is playing.
                startCacheSync();
                // An explicit auto-play index wins over startPlaybackPending. Both are cleared so
                // that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; the list adapter gets the service on connect and
     * loses its snapshot on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((LocalBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's own file is merged into it.
            // onStart repeats the same pair when already bound, and AudioCacheServiceReceiver
            // reacts when either file name finishes loading.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Podcast35188_cache.dat");
            // Activates the audio service only when it already plays this screen's list.
            if ((audioService != null) && (playlist != null) && playlist.matches(audioService.playlist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            // Syncs now because doInBackground does nothing while cacheService is null.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and the snapshot are cleared here; the cacheService reference itself
            // is dropped in onStop.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Each run applies timeVisible to the current time view and then flips it, so alternating runs
     * hide and show the text. With timeVisible starting false, the first run hides it.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time text, then reposts itself after
     * 1000 ms only while the service reports playing, so a pause or stop ends the loop. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.position();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * PendingIntents that differ only in extras count as equal, so callers pass a fresh request
     * code from RequestCodes.next() to keep one per track; the flags are 0.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Play intent for the audio service. It carries the track index, player type 2 (the value this
     * screen always assigns to audioService.playerType), the playlist id when a playlist is given,
     * the manager prefix, and a title only when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.melrolio.StevenFurtickTeachings.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast35188_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.TITLE", title);
        }

        // Lets the audio service load the playlist itself if necessary
        Intent loadIntent = Podcast35188_PlaylistManager.createLoadIntent(context, "Podcast35188_playlist.json");
        // A second request code from RequestCodes.next() keeps this load PendingIntent separate
        // from the other PendingIntents.
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text: title, then artist, album and date in parentheses when known, then the path.
     */
    private String buildShareText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Worked example: title Ep 1 with album Series and a date but no artist gives Ep 1
                // (Series, date). With only a date it gives Ep 1 (date), and with artist, album
                // and date it gives Ep 1 (artist, album, date).
                if (hasArtist || hasAlbum || hasDate) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDate) {
                            Date dateTime = DateParser.parse(date);
                            // The date is shown in the device locale with abbreviated names, as
                            // FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL request.
                            text += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date dateTime = DateParser.parse(date);
                            text += DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        text += album;
                        if (hasDate) {
                            Date dateTime = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = text + ")";
                }
                // The title is non-empty at this point, so the path always follows a single space.
                result = (title.length() > 0 ? title + " " : title) + audioItem.path;
            } else {
                // Without a title the share text is just the path, or empty when there is no path
                // either.
                String uri = audioItem.path;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.path;
                }
            }
        }
        // Every result, even an empty one, is wrapped in the listening_to string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the group and the track first so the rationale dialog and onRequestPermissionsResult
     * can finish the action later. If the storage permission is already held, the action runs at
     * once. Otherwise a rationale dialog or a direct request follows, and the answer arrives in
     * onRequestPermissionsResult with the group id as the request code.
     */
    private void requestStoragePermission(int groupId, int trackIndex) {
        pendingPermissionRequest = groupId;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending group id, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Podcast35188.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the pending action.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // When no rationale is needed, the request goes out straight away with the group id as
            // the request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            return;
        }
        // Permission already held: unknown groups fall through without action, and the pending
        // state is cleared in every case.
        switch (groupId) {
            case RINGTONE_GROUP_ID:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_GROUP_ID:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved json playlist, passing a max age in
     * milliseconds. PlaylistManagerReceiver handles the loaded broadcast by swapping playlists and
     * the not-loaded broadcast by expanding from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.action.LOAD",
                null, this, Podcast35188_PlaylistManager.class);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.FILENAME", "Podcast35188_playlist.json");
        intent.putExtra("com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the main-thread handler.
     * The task fields are cleared first so onSaveInstanceState no longer records a pending fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                applyTrackInfo(item, status);
                // New content starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.path);
            }
        });
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its enum name under
     * REPEAT_MODE with a synchronous commit. A null or empty message, as the options menu passes,
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.melrolio.StevenFurtickTeachings.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Fills the trackInfo fields for onPrepareDialog. With a non-empty stream status the title
     * gets the stream name after a blank line, followed by five status lines: online state,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * cleared here.
     */
    private void applyTrackInfo(AudioItem item, StreamStatus status) {
        String shoutcastText;
        // The != is a reference comparison, so only the exact instance returned by
        // StreamStatus.empty() counts as empty.
        if ((status != null) && (status != StreamStatus.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title Ep 1 and stream name Live give Ep 1, a blank line, then Live; an
            // empty stream name leaves just Ep 1.
            trackInfoTitle = (status.streamName().length() > 0) ? item.title + lineSeparator + lineSeparator + status.streamName() : item.title;
            int onlineId = (status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastText = getString(onlineId) + lineSeparator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener serves both buttons and tells them apart by which. Dismissing by back or
     * by an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False without a bound cache service or without a file name; otherwise it checks for the file
     * inside the service's cache directory. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True for any non-null path that differs from lastBadHtml; a null path gives false.
     */
    private boolean isNewBadHtml(String urlString) {
        return (urlString != null) && !urlString.equals(lastBadHtml);
    }

    /**
     * Shows an explanation first. OK opens the system screen where the user allows this app to
     * change system settings, and onActivityResult continues once that screen returns.
     */
    private void requestWriteSettingsPermission(int groupId, int trackIndex) {
        pendingPermissionRequest = groupId;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app so that the screen opens on its own
                        // switch.
                        intent.setData(Uri.parse("package:com.melrolio.StevenFurtickTeachings"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Takes over the playback position and state of the service's playlist when it holds the same tracks,
     * then hands the loaded playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.playlist();
            if (servicePlaylist != null) {
                Playlist.reset();
                Playlist current = playlist;
                // Counts as the same when the activity's playlist is the service's own instance,
                // or equal in all ten compared fields.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualityUtil.equal(servicePlaylist.name, current.name) || !EqualityUtil.equal(servicePlaylist.playlistId, current.playlistId)
                                || !EqualityUtil.equal(servicePlaylist.source, current.source) || !EqualityUtil.equal(servicePlaylist.folder, current.folder)
                                || !EqualityUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualityUtil.equal(servicePlaylist.timestamp, current.timestamp)
                                || !EqualityUtil.equal(servicePlaylist.repeatMode, current.repeatMode) || !EqualityUtil.equal(servicePlaylist.description, current.description)
                                || !EqualityUtil.equal(servicePlaylist.items, current.items) || !EqualityUtil.equal(servicePlaylist.key, current.key)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // Only a differing list needs its current position carried over, and only when the
                // service's list matches the loaded one. Otherwise the method returns without
                // handing the loaded list to the service.
                if (!same) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.currentIndex();
                    // When the service's current index is unset or points to an item other than
                    // the one playing, the playing item is looked up in the loaded list, first by
                    // equals and then by path. Example: the service plays the item at index 4, a
                    // new episode has been added in front in the loaded list, and the search finds
                    // the item at index 5.
                    if ((currentIndex == -1) || !AudioItem.sameItem(servicePlaylist.itemAt(currentIndex), audioService.currentItem())) {
                        AudioItem audioItem = audioService.currentItem();
                        if (audioItem != null) {
                            currentIndex = -1;
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (audioItem.equals(loadedPlaylist.items.get(index))) {
                                        currentIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(audioItem.path);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's current index
                    // alone.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, whether or not
                // the two lists were the same.
                loadedPlaylist.playbackState = audioService.playbackState();
            }
            // Also reached when the service had no playlist, which then simply receives the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText for the saved state. The view is looked up lazily, and
     * playTrack clears it so that the next call finds it again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the playlist index first, even if no item is found. The item comes from the adapter,
     * and without it or without a service nothing is sent. The intent carries the track index and,
     * when the cache holds one, a saved position to seek to.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.itemAt(index);
        } else {
            item = null;
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            if (cacheService != null) {
                int savedPosition = cacheService.savedPosition(item.path);
                // A negative saved position means none; 0 and above are passed on.
                if (savedPosition >= 0) {
                    intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            // If the binding was lost, binding with this same intent reconnects, and
            // audioServiceStarted stops onStart from binding a second time.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the track as ringtone, notification sound or alarm sound.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a stream, and
        // phone-capable for ringtones. Each failure ends with a long toast. Example: a stream item
        // chosen as alarm sound gives unable_to_set_live_stream filled with the alarm sound name.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.itemAt(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isPhone is false only when a TelephonyManager exists and reports
                    // PHONE_TYPE_NONE. Only the ringtone type is refused in that case.
                    if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The change itself runs in SetRingtoneService, whose result broadcasts reach
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melrolio.StevenFurtickTeachings.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melrolio.StevenFurtickTeachings.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melrolio.StevenFurtickTeachings.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Yields podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Re-creates the playlist from the resource arrays through the playlist manager. An empty
     * expander with this screen's identity fields, the same values onCreate uses, goes into the
     * manager's loaded-playlist slot. The intent then carries the four array ids and asks for a
     * save after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast35188_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Podcast35188/podcast_playlist_0";
        builder.source = Playlist.Source.MANUAL;
        builder.order = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = "com.melrolio.StevenFurtickTeachings.Podcast35188_Episode";
        // The expander's result is stored before startService, so it is already in place when the
        // request is sent.
        Podcast35188_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35188_track_files);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35188_track_titles);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35188_track_descriptions);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35188_track_types);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.FILENAME", "Podcast35188_playlist.json");
        intent.putExtra("com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use; otherwise it gives the existing one the new playlist and
     * any cache service. It then restores the saved scroll position and settles pending playback.
     * Auto-play only starts when the service is active or paused on a different list; otherwise
     * the request is dropped but still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Example: autoPlayTrack is 3 and the service is paused on this same list and not
                // active, so nothing plays and autoPlayTrack goes back to -1.
                boolean sameAudioList = playlist.matches(audioService.playlist());
                if (audioService.isActive() || (audioService.isPaused() && !sameAudioList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                boolean sameAudioList = playlist.matches(audioService.playlist());
                if (audioService.isActive() || (audioService.isPaused() && !sameAudioList)) {
                    playTrack(0);
                }
            }
            // Reached only after a pending request was examined, so it is cleared even when
            // playback did not start.
            startPlaybackPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.shuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * getPreferences uses a file private to this activity; listIndex defaults to 0, the top of the
     * list.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int firstVisibleItem = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the current scroll position so we can jump back to it later.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 when no row is fully visible, such as with an empty list; it is then stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state is stored as its enum name next to the current index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Used by prev and next to choose between service commands and local index changes, and by
     * AudioServiceReceiver to ignore broadcasts about other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.playlist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing settings, so it is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * An AsyncTask instance runs only once, so each sync needs a new task; a task still running is
     * not cancelled here.
     */
    private void startCacheSync() {
        syncTask = new CacheSyncTask();
        syncTask.execute();
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only a writable mount counts, unlike CacheSyncTask, which accepts read-only storage too.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the action view at once if the menu item exists. Otherwise refreshInProgress records
     * the request so onCreateOptionsMenu can start it, and the flag survives recreation in the
     * saved state.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the view when the item exists and always clears the pending flag.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Hands the current playlist to the manager's static slot, then asks for it to be written to
     * the json file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.action.SAVE",
                null, this, Podcast35188_PlaylistManager.class);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.FILENAME", "Podcast35188_playlist.json");
        Podcast35188_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored. The episode screen gets the index as TRACK_INDEX and the
     * playlist through the manager's static slot, and CLEAR_TOP removes activities above an
     * existing instance of it. The launch is handed to AdBannerLoader.showInterstitial with an
     * ActivityLauncher rather than started here.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast35188_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast35188_PlaylistManager.setLoadedPlaylist(playlist);
        AdBannerLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index or a missing playlist leaves the menu empty.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.itemAt(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Playback and download entries need the cache service for status, so without it only
            // track info and share appear.
            if (cacheService != null) {
                // This branch covers remote, downloadable items not yet stored; the else branch
                // covers local, non-downloadable and already stored ones.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.isLocal() && !cacheService.isStored(audioItem.path)) {
                    if (downloadOptionsEnabled) {
                        String fromUri = audioItem.path;
                        CacheItem.Status state = cacheService.getStatus(fromUri);
                        // Example: status NONE or STOPPED offers download and download-and-play.
                        // DOWNLOADING offers cancel instead of both. STREAMING offers download but
                        // neither download-and-play nor stream.
                        boolean downloadable = (state != CacheItem.Status.QUEUED) && (state != CacheItem.Status.DOWNLOADING) && (state != CacheItem.Status.DOWNLOADED) && (state != CacheItem.Status.PLAYING);
                        if (downloadable) {
                            if (cacheService.getStatus(audioItem.path) != CacheItem.Status.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = audioItem.path;
                    boolean canCancelDownload = cacheService.getStatus(fromUri) == CacheItem.Status.DOWNLOADING;
                    if (canCancelDownload) {
                        menu.add(CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.Status state = cacheService.getStatus(audioItem.path);
                    boolean streamable = (state != CacheItem.Status.STREAMING) && (state != CacheItem.Status.DOWNLOADING) && (state != CacheItem.Status.DOWNLOADED) && (state != CacheItem.Status.PLAYING);
                    if (streamable) {
                        menu.add(STREAM_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind follow the service only when it plays this list at
                    // this index; any other item with a saved position above 0 still gets rewind.
                    boolean playingThisList = (audioService != null) && playlist.matches(audioService.playlist());
                    boolean playingThisItem = playingThisList && playlist.isActiveIndex(trackIndex);
                    if (playingThisItem && audioService.isPlaying()) {
                        menu.add(PAUSE_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playingThisItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService.position() > 0) {
                            menu.add(REWIND_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.savedPosition(audioItem.path) > 0) {
                        menu.add(REWIND_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playingThisList = (audioService != null) && playlist.matches(audioService.playlist());
                    boolean playingThisItem = playingThisList && playlist.isActiveIndex(trackIndex);
                    // Here the state comes from the playlist's own playbackState instead of from
                    // the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is shown unless this item is the current one and Playing. Pause appears
                    // for Playing or Preparing, and stop for any state but Stopped.
                    if (!playingThisItem || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(PLAY_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (playingThisItem) {
                        if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(PAUSE_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService.position() > 0) {
                            menu.add(REWIND_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.savedPosition(audioItem.path) > 0) {
                        menu.add(REWIND_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items already stored in the cache.
                    if ((audioItem != null) && cacheService.isStored(audioItem.path)) {
                        menu.add(DELETE_DOWNLOAD_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info is always offered for a valid index; share is offered only while
            // shareEnabled.
            menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);

            if (shareEnabled) {
                menu.add(SHARE_TRACK_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35188_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; whether the user allowed settings changes is read again
        // with canWriteSettings. If allowed, the flow continues with the storage permission step
        // when both pending values are set; if refused, the pending action is dropped.
        if (requestCode == SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play sends the playlist's current index, or 0 without a
     * playlist, while pause and stop only need a service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                        intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.currentIndex() : 0);
                        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list it moves the track itself; otherwise only
                    // the local playlist index moves and the list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getPlaylistOrder();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        String msg = getString(R.string.audio_shuffle_is_on);
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        String msg = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // The item id is the track index, so -1 marks an item that did not come from
        // populateContextMenu; it goes to the base class, as do unknown groups.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean trackEvent = false;
        switch (groupId) {
            case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
                // actual fetch.
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.itemAt(trackIndex);
                    if (trackInfoItem != null) {
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case RINGTONE_GROUP_ID:
                if (ringtoneEnabled) {
                    // Ringtone actions need two grants in turn: the write-settings screen first
                    // when needed, then the storage permission, with the pending fields carrying
                    // the group and the track across both.
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_GROUP_ID, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_GROUP_ID, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_SOUND_GROUP_ID, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_GROUP_ID, trackIndex);
                    }
                }
                break;
            case ALARM_SOUND_GROUP_ID:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_SOUND_GROUP_ID, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_GROUP_ID, trackIndex);
                    }
                }
                break;
            case SHARE_TRACK_CONTEXT_MENU_GROUP_ID:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.itemAt(trackIndex);
                        if (shareItem != null) {
                            String shareText = buildShareText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, WindowColorResolver.getTitleFor(this, defaultWindowColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // A fresh request code keeps this track's PendingIntent from replacing
                        // another one.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (playIntent != null) {
                            // With a bound service the download starts directly. Otherwise a
                            // DOWNLOAD intent with the autoplay flag and the play PendingIntent
                            // starts the cache service to do it.
                            if (cacheService != null) {
                                cacheService.download(audioItem.path, false, true, playIntent);
                            } else {
                                Intent cacheDownloadIntent = new Intent("com.melrolio.StevenFurtickTeachings.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI", audioItem.path);
                                cacheDownloadIntent.putExtra("com.melrolio.StevenFurtickTeachings.extra.AUTOPLAY", true);
                                cacheDownloadIntent.putExtra("com.melrolio.StevenFurtickTeachings.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheDownloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Same as download-and-play, but without autoplay.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.melrolio.StevenFurtickTeachings.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI", audioItem.path);
                            intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.path, false);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem cancelItem = playlist.itemAt(trackIndex);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.path);
                    }
                }
                break;
            case STREAM_CONTEXT_MENU_GROUP_ID:
            case PLAY_CONTEXT_MENU_GROUP_ID:
                playTrack(trackIndex);
                trackEvent = true;
                break;
            case PAUSE_CONTEXT_MENU_GROUP_ID:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.playlist()) && playlist.isActiveIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_CONTEXT_MENU_GROUP_ID:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.playlist()) && playlist.isActiveIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                break;
            case REWIND_CONTEXT_MENU_GROUP_ID:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    // The playing track is sought to 0 in the service and its saved position
                    // cleared. Any other track only has its saved position cleared, which needs
                    // the cache service.
                    if (playlist.matches(audioService.playlist()) && playlist.isActiveIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSavedPosition(playlist.uriAt(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setSavedPosition(playlist.uriAt(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem deletedItem = playlist.itemAt(trackIndex);
                    if (deletedItem != null) {
                        // Without a bound cache service the deletion is sent as a DELETE intent
                        // that starts the service.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.melrolio.StevenFurtickTeachings.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI", deletedItem.path);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(deletedItem.path);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the views and restores dialog and refresh state from the bundle, then reads the
     * auto-play index. After that it either loads the saved playlist, builds one from resources,
     * or, while the manager is busy, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast35188_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 is the unset marker, so the color is resolved only once.
        if (defaultWindowColor == -1) {
            defaultWindowColor = WindowColorResolver.getDefaultColor(this);
        }
        boolean wasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending at save time; together with showingTrackInfo it forces
            // a max age of 0 below.
            wasTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        }

        startPlaybackPending = false;
        // Only one load or expansion runs at a time. While the manager is busy, its broadcast will
        // deliver the playlist, so only the flags and the spinner are restored here.
        if (!Podcast35188_PlaylistManager.isLoadingOrExpanding(this)) {
            // With a saved playlist, the refresh item is enabled and the load runs asynchronously;
            // PlaylistManagerReceiver installs the result.
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is one day. While track info was showing,
                // the load is requested with a max age of 0 instead.
                long maxAgeMilliseconds = (showingTrackInfo || wasTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // No saved playlist: the list is built synchronously from four resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Podcast35188/podcast_playlist_0";
                builder.state = Playlist.PlaylistExpander.State.STARTED;
                Resources rsrc = getResources();
                String[] files = rsrc.getStringArray(R.array.Podcast35188_track_files);
                String[] titles = rsrc.getStringArray(R.array.Podcast35188_track_titles);
                String[] descriptions = rsrc.getStringArray(R.array.Podcast35188_track_descriptions);
                String[] types = rsrc.getStringArray(R.array.Podcast35188_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistExpander.State.STARTED;
                expand:
                {
                    // The four arrays must be non-null and of equal length, or no items are built
                    // at all. Example: 10 files and 9 titles give a playlist without items.
                    if ((files != null) && (titles != null) && (descriptions != null) && (types != null) && (files.length == titles.length) && (files.length == descriptions.length) && (files.length == types.length)) {
                        builder.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int index = 0; index < length; index++) {
                            if (builder.state == Playlist.PlaylistExpander.State.CANCELLED) {
                                break expand;
                            }
                            String fileName = files[index];
                            // valueOf throws IllegalArgumentException for any type string that is
                            // not the name of an ItemType constant.
                            AudioItem.ItemType type = AudioItem.ItemType.valueOf(types[index]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.path = fileName;
                            itemBuilder.title = titles[index];
                            itemBuilder.description = descriptions[index];
                            itemBuilder.type = type;
                            AudioItem audioItem = itemBuilder.build();
                            builder.items.add(audioItem);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistExpander.State.FINISHED;
                }
                builder.source = Playlist.Source.MANUAL;
                builder.order = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.playlistId = "com.melrolio.StevenFurtickTeachings.Podcast35188_Episode";
                // No broadcast follows this local build, so the adapter is filled at once.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags come from Playlist.hasSaved; after recreation the
            // restored values stay.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.hasSaved(this);
            }
            if (Podcast35188_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Lets the hardware buttons adjust the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * The track info view is inflated on each dialog creation and kept for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog creates and prepares it anew. Nothing happens if no task is
                // running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while refreshNeeded, and a spinner requested before the menu
        // existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels an outstanding fetch and drops the service reference; the bindings were already
        // released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the current episode only when the service plays this list and it has a current
            // index, the same test onPrepareOptionsMenu uses for the item's visibility.
            case R.id.goto_current_track: {
                boolean currentTrackAvailable = false;
                int currentIndex = -1;
                if ((playlist != null) && (audioService != null)) {
                    boolean playingThisList = playlist.matches(audioService.playlist());
                    currentIndex = playlist.currentIndex();
                    currentTrackAvailable = playingThisList && (currentIndex != -1);
                }
                if (currentTrackAvailable) {
                    Intent intent = new Intent(this, Podcast35188_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast35188_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so that refreshAdapter, run when the
                // expansion broadcast arrives, can restore it.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's current title, unless it equals the no_track text,
                // followed by a space and the current item's path. Without a track in the service,
                // the playlist's current item goes through buildShareText. An empty result falls
                // back to a title for the window color.
                if ((audioService != null) && audioService.hasTrack()) {
                    String titleText = audioService.currentTitle();
                    if ((titleText != null) && (titleText.length() > 0) && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.currentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.path;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    shareText = buildShareText(playlist.currentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, WindowColorResolver.getTitleFor(this, defaultWindowColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so that restoreScrollPosition finds it after a reload.
        saveScrollPosition();
        configurationChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the result dialog, each of the five
     * sections is shown with its heading and line views only when its text is non-empty. For the
     * progress dialog, it starts the fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem trackInfoItem = pendingTrackInfoItem;
            if (trackInfoItem != null) {
                // Streams get live status from StreamMetadataTask unless the path equals
                // lastBadHtml, in which case the dialog shows at once with an empty status.
                if (trackInfoItem.type.isStream()) {
                    if (isNewBadHtml(trackInfoItem.path)) {
                        pendingTrackInfoItem = trackInfoItem;
                        StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus status) {
                                showTrackInfo(trackInfoItem, status);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(streamListener);
                        trackInfoTask = task;
                        task.execute(trackInfoItem.path);
                        return;
                    }
                    showTrackInfo(trackInfoItem, StreamStatus.empty());
                    return;
                }
                pendingTrackInfoItem = trackInfoItem;
                TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year, String description) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // An empty fetched title or description falls back to the item's own;
                        // artist, album and year are taken as returned.
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : trackInfoItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = ((description != null) && (description.length() > 0)) ? description : trackInfoItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Assets are opened as file descriptors, with the playlist folder prefixed when
                // set. Example: folder audio and file ep1.mp3 open audio/ep1.mp3.
                if (trackInfoItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(trackListener);
                    trackInfoTask = task;
                    try {
                        String fileName = trackInfoItem.path;
                        String folder = playlist.folder;
                        String assetFile = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed, and the catch then shows the dialog with the item's own
                        // title and description.
                        task.execute(getAssets().openFd(assetFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(trackInfoItem, StreamStatus.empty());
                            }
                        });
                    }
                    return;
                }
                // Any other item is fetched remotely by its path.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackListener);
                trackInfoTask = task;
                task.execute(trackInfoItem.path);
                return;
            }
            // No pending item, such as after a recreation without one: the progress dialog is
            // removed through a post, so this happens after preparation returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility follows the same test onOptionsItemSelected applies to this item.
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            boolean currentTrackAvailable = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playingThisList = playlist.matches(audioService.playlist());
                int currentIndex = playlist.currentIndex();
                if (playingThisList && (currentIndex != -1)) {
                    currentTrackAvailable = true;
                }
            }
            gotoMenuItem.setVisible(currentTrackAvailable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the ringtone group ids set by requestStoragePermission. A grant finishes
     * the pending action for the stored track, and a denial does nothing. The pending fields are
     * cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_GROUP_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only screens with a saved playlist reload. An EXPANDED status re-expands from resources,
        // SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdBannerLoader.refresh();
            PlaylistStatus playlistStatus = Podcast35188_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears it again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The keys must match those onCreate reads. The scroll offset is taken live from the open
        // dialog so that it can be restored.
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds both services when they are neither bound nor pending, and registers each receiver
     * that is null. onStop undoes all of this, so every start and stop pair stays balanced.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The play mode may have been changed in the preferences activity
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent startIntent = new Intent("com.melrolio.StevenFurtickTeachings.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.melrolio.StevenFurtickTeachings.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, not started. A service that is only bound ends
            // when its last client unbinds, and playTrack's startService keeps it running past
            // that.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent startIntent = new Intent("com.melrolio.StevenFurtickTeachings.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it stays alive after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            // Already bound: the shared cache is reselected and this screen's file merged again,
            // in the same order as on connect.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Podcast35188_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_DOWNLOADED);
            filter.addAction(ACTION_STATUS_CHANGE);
            filter.addAction(ACTION_ALREADY_IN_CACHE);
            filter.addAction(ACTION_DELETED);
            filter.addAction(ACTION_CACHE_LOADED);
            filter.addAction(ACTION_CACHE_CANCELLED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.StevenFurtickTeachings.broadcast.STATE_CHANGED");
            filter.addAction("com.melrolio.StevenFurtickTeachings.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrolio.StevenFurtickTeachings.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrolio.StevenFurtickTeachings.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrolio.StevenFurtickTeachings.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.StevenFurtickTeachings.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrolio.StevenFurtickTeachings.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast35188_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // The sync task is cancelled before the services are released, and the adapter drops its
        // snapshot before the cache service goes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        // Must run before the unbind block below sets cacheService to null, since it is given the
        // service reference.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs handling here
            if (!"com.melrolio.StevenFurtickTeachings.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrolio.StevenFurtickTeachings.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the current one with
     * repeat OFF and the screen's order, is reconciled with the service and is shown. A missing
     * saved playlist triggers expansion from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old playlist. The service is updated only if it had no list or was playing
                // this screen's list.
                boolean updateService = (audioService != null) && ((audioService.playlist() == null) || audioService.playlist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast35188_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded list is saved back to the json file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null) && ((audioService.playlist() == null) || audioService.playlist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast35188_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncWithServicePlaylist(playlist);
                    // No savePlaylist here, because expandPlaylist already asked the manager to
                    // save after expanding.
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
                return;
            }
            if ("com.melrolio.StevenFurtickTeachings.Podcast35188.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws on status changes and shows a toast when a deleted file belongs to this playlist. It
     * resyncs when either of this screen's cache files finishes loading, and shows cache errors as
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_STATUS_CHANGE.equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_DOWNLOADED.equals(action) || ACTION_ALREADY_IN_CACHE.equals(action)) {
                String fromUri = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOf(fromUri);
                }
            } else if (ACTION_DELETED.equals(action)) {
                String fromUri = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null) && (playlist.indexOf(fromUri) != -1)) {
                    Toast.makeText(Podcast35188.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if (ACTION_CACHE_LOADED.equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");
                // Only the two cache files this screen selects and merges trigger a resync.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast35188_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast35188.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list, the seek bar and the status line from audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another list, so this screen's
            // views only follow its own playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.melrolio.StevenFurtickTeachings.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.STATE");
                intent.getIntExtra("com.melrolio.StevenFurtickTeachings.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrolio.StevenFurtickTeachings.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position defaults to 0.
                    int seekPos = intent.getIntExtra("com.melrolio.StevenFurtickTeachings.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.melrolio.StevenFurtickTeachings.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.melrolio.StevenFurtickTeachings.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states in line with the files on storage and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            // This runs on a background thread. onStop or a new playlist can change the activity's
            // fields meanwhile, so they are read once. Without a playlist or a bound cache service
            // there is nothing to check.
            final Playlist playlist = Podcast35188.this.playlist;
            final AudioCacheService cacheService = Podcast35188.this.cacheService;
            final AudioService audioService = Podcast35188.this.audioService;
            if ((playlist != null) && (cacheService != null)) {
                String state = Environment.getExternalStorageState();
                // A read-only mount counts, since only the existence of cached files is checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isOnline = ConnectivityCheck.isOnline();
                if (audioService != null) {
                    boolean playingThisList = playlist.matches(audioService.playlist());
                    // When the service plays another list, no track here counts as the one
                    // playing.
                    AudioItem serviceItem = playingThisList ? audioService.currentItem() : AudioItem.empty();
                    int length = playlist.size();
                    for (int trackIndex = 0; trackIndex < length && !isCancelled(); trackIndex++) {
                        AudioItem trackItem = playlist.itemAt(trackIndex);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.path;
                        boolean playingThisTrack = trackItem.isSameItem(serviceItem);
                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // Kept entries lose their stored mark when storage is unavailable or
                            // the file is gone. A DOWNLOADED entry not yet kept becomes stored if
                            // its file exists and falls back to NONE otherwise. Example: with the
                            // card removed, every kept entry is marked not stored.
                            if (cacheItem.kept) {
                                if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                    cacheService.setStored(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setStored(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.Status cacheState = cacheItem.state;
                            // When online, QUEUED downloadable, non-stream items are downloaded
                            // again.
                            if (isOnline && (cacheState == CacheItem.Status.QUEUED)) {
                                // Resume downloads that were queued while offline
                                if (trackItem.isDownloadable() && !trackItem.type.isStream()) {
                                    cacheService.download(trackItem.path, false);
                                }
                            } else if (((cacheState == CacheItem.Status.PLAYING) || (cacheState == CacheItem.Status.STREAMING)) && (!playingThisList || !playingThisTrack)) {
                                cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                updated = true;
                            }
                        }
                        // The playing track's state mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and unchanged otherwise. This applies
                        // even to a track with no cache entry yet.
                        if (playingThisList && playingThisTrack) {
                            CacheItem.Status newState;
                            if (audioService.isPlaying()) {
                                newState = audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.Status.PAUSED;
                            }
                            cacheService.setStatus(uri, newState);
                            updated = true;
                        }
                    }
                } else {
                    // Without an audio service only storage is reconciled, using the same rules as
                    // above but with no playback states.
                    int length = playlist.size();
                    for (int trackIndex = 0; trackIndex < length && !isCancelled(); trackIndex++) {
                        AudioItem trackItem = playlist.itemAt(trackIndex);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.path;
                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.kept) {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setStored(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setStored(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when an entry changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
