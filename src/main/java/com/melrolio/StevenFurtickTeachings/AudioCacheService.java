/*
 * Keeps the current AudioCacheMap of audio items, keyed by source URI, and drives downloads, cache
 * loads, cache saves and per-file updates through the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services, turning their local broadcasts into AudioCache
 * broadcasts for the rest of the app. Requests arrive either through public methods on a bound
 * instance or as onStartCommand actions, and their results come back later to the four inner
 * receivers registered in onCreate. Those receivers share state with the request methods.
 * pendingDownloads and activeDownloads track which downloads this instance is following and keep a
 * foreground notification up until the count returns to zero. lastChangeTime compared with
 * lastSaveTime decides whether saveCache writes anything, and savingFilename and loadingFilename
 * drop repeat requests for a file already in flight. Cache maps are also published in a static
 * registry by filename, so code that receives only a name can look a map up.
 */
package com.melrolio.StevenFurtickTeachings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Shared by the whole process and keyed by cache filename. It stays null until the first
     * putCacheMap, which is why getCacheMap checks it. Being a ConcurrentHashMap, it allows
     * lookups and updates from different threads without outside locking, but it cannot hold null
     * values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; every send method uses it, so none of them may run before the service is
     * created.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Raised once for each download started through showForeground and lowered when a download
     * that is still pending ends with DOWNLOADED, CANCELLED or ERROR. On reaching zero the cache
     * is saved if it changed and the foreground notification is removed. It is clamped so it never
     * goes below zero.
     */
    private int activeDownloads;
    /**
     * Both values are epoch milliseconds from System.currentTimeMillis. lastSaveTime is taken from
     * saveStartTime when a save succeeds, and lastChangeTime is stamped by status changes, merges,
     * loads and saved positions.
     */
    private long lastSaveTime; // Compared with lastChangeTime
    private long lastChangeTime; // Compared with lastSaveTime
    /**
     * Empty when no save is running. startSaver refuses a second save under the same name, and the
     * saver receiver ignores results for any other name.
     */
    private String savingFilename; // Currently being saved
    private long saveStartTime; // When the save of savingFilename began
    /**
     * Only one name is tracked. A new loadCache call replaces it, and the loader receiver matches
     * CANCELLED, FILE_NOT_FOUND and ERROR results only against it.
     */
    private String loadingFilename; // Currently being loaded
    /**
     * Empty until selectCache or switchCache picks a file. While it is empty, saveCache starts
     * nothing, because startSaver rejects empty names. Downloads are tagged with this value so
     * their results can be matched back to the cache that asked for them.
     */
    private String currentFilename = "";
    /**
     * Read by the saver receiver after a save ends, whatever the outcome. It is cleared by
     * loadCache or by a LOADED result for the same name.
     */
    private String queuedFilename = ""; // Loaded after saving is done
    /**
     * URIs of downloads this instance is following. The set is null rather than empty when there
     * are none, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * When set, it receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheListener listener;

    /**
     * Get a cache map
     *
     * @param  filename The name of the cache file
     *
     * @return The cache map, or null if it isn't ready
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name and before anything has been registered, so
        // callers must treat null as not ready.
        if ((filename != null) &&
            (filename.length() > 0) &&
            (cacheMaps != null))
        {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Register a cache map
     *
     * @param filename The name of the cache file
     * @param cacheMap The cache map to register, or null to remove
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. A null cacheMap removes the entry rather than storing
        // it, since a ConcurrentHashMap rejects null values.
        if ((filename != null) &&
            (filename.length() > 0))
        {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Mark a filename as not found
     *
     * @param context  The context to use
     * @param filename The name of the cache file
     */
    private static void markNotFound(Context context, String filename) {
        // Writes the flag under "notfound_" plus the filename in the private "AudioCacheService"
        // preferences. mergeCache reads the same key and skips any file flagged this way, and
        // apply commits the edit asynchronously.
        if ((filename != null) &&
            (filename.length() > 0))
        {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * @return If there have been changes since the cache was last saved
     */
    private boolean hasChanged() {
        // The comparison is strict. A change stamped in the same millisecond the save began counts
        // as saved: with a save started at 1000, a change at 1000 gives false and a change at 1001
        // gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The size argument given to each AudioCacheMap this service creates, in the field
     * initializer, in onCreate and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * This listener will be called when the cache map has tried to delete the file of an item
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
        // Reports the outcome of a file deletion the cache map attempted. Success becomes a
        // DELETED broadcast; failure becomes an ERROR broadcast for the URI with the localized
        // message naming the path.
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean result) {
            if (result) {
                AudioCacheService.this.sendDeleted(fromUri, toPath);
            }
            else {
                AudioCacheService.this.sendError(
                    fromUri,
                    AudioCacheService.this.getString(
                        R.string.unable_to_delete_file,
                        toPath
                    )
                );
            }
        }
    };

    /**
     * Field initializers run before onCreate, which replaces this map only if it is null or the
     * shared EMPTY instance. The status listener cannot be attached here because that field is
     * declared, and so initialized, further down.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheMapListener);

    /**
     * This listener will be called when an item's status has been changed. We will use that
     * information to update the modification time of the cache
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        // Each status change stamps lastChangeTime, which makes hasChanged true so the next
        // saveCache writes the file. Only then are the STATUS_CHANGE broadcast and the optional
        // listener called, so both already see the cache marked as changed.
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.sendStatusChange(filename, status);

            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Broadcast receiver for FileDownloader messages
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles one downloader event per call, picked by action. An event counts for the current
         * cache when its AUDIO_CACHE_FILENAME tag equals currentFilename or when its URI is
         * already in the current map. A DOWNLOADED event tagged with another filename is also
         * handed to AudioCacheUpdater, so that file's cache records it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.AUDIO_CACHE_FILENAME");
            // A null tag is never current. Because download tags requests with currentFilename
            // even while it is empty, an empty tag matches an empty currentFilename.
            boolean isCurrent = ((filename != null) &&
                                  filename.equals(AudioCacheService.this.currentFilename));

            if ("com.melrolio.StevenFurtickTeachings.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI");

                // Events for URIs that are neither tagged with the current file nor present in the
                // current map are ignored.
                if ((fromUri != null) &&
                    (fromUri.length() > 0) &&
                    (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    final String toPath = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.TO_PATH");

                    AudioCacheService.this.cacheMap.setStatus(
                        fromUri,
                        CacheItem.Status.DOWNLOADING
                    );
                    // The set keeps one entry per URI, so a URI that download already added stays
                    // a single entry.
                    AudioCacheService.this.addPending(fromUri);

                    AudioCacheService.this.sendDownloading(
                        fromUri,
                        toPath
                    );
                }
            }

            if ("com.melrolio.StevenFurtickTeachings.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.TO_PATH");

                        // Stored is set first, so the item is already marked stored by the time
                        // its status reads DOWNLOADED.
                        AudioCacheService.this.cacheMap.setStored(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.melrolio.StevenFurtickTeachings.extra.AUTOPLAY", false);

                        // Playback starts by sending the PendingIntent supplied with the download.
                        // A PendingIntent that was cancelled meanwhile is ignored without a
                        // report.
                        if (autoPlay) {
                            final PendingIntent playerIntent =
                                intent.getParcelableExtra("com.melrolio.StevenFurtickTeachings.extra.AUTOPLAY_INTENT");

                            if (playerIntent != null) {
                                try {
                                    playerIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Pending must be read before the URI is removed from the set below; read
                        // afterwards, it would always be false and the counter would never drop
                        // for this download.
                        boolean wasPending = (isCurrent || AudioCacheService.this.isPending(fromUri));

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                // An empty set goes back to null, keeping to the null-means-none
                                // rule that isPending and addPending rely on.
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.sendDownloaded(
                            fromUri,
                            toPath
                        );

                        // Only downloads this instance was following lower the counter. For
                        // example, with two downloads running the count is 2: the first DOWNLOADED
                        // makes it 1 and nothing else happens, and the second makes it 0, which
                        // runs saveCache and stopForeground(true).
                        if (wasPending) {
                            // Keep track of active downloads
                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // This runs whether or not the URI was also handled above, as long as the tag
                    // differs from currentFilename. A null or empty tag, or a missing target path,
                    // skips the hand-off.
                    if (! isCurrent) {
                        // The download belongs to another cache file, so let the updater record it there
                        final String toPath = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.TO_PATH");

                        if ((filename != null) && (filename.length() > 0) &&
                            (toPath != null) && (toPath.length() > 0))
                        {
                            final Intent updaterIntent =
                                new Intent(
                                    "com.melrolio.StevenFurtickTeachings.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // All downloader extras are copied first; the cache name, key and path
                            // are then added under the names the updater reads.
                            updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.melrolio.StevenFurtickTeachings.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.melrolio.StevenFurtickTeachings.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.melrolio.StevenFurtickTeachings.extra.PATH", toPath);

                            // Started as a foreground service so it may be launched while the app
                            // is in the background on Android 8 and later.
                            ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                updaterIntent
                            );
                        }
                    }
                }
            }

            if ("com.melrolio.StevenFurtickTeachings.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI");

                if ((fromUri != null) &&
                    (fromUri.length() > 0) &&
                    (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    // Both byte counts default to 0 when the extra is absent.
                    final long progressBytes =
                        intent.getLongExtra("com.melrolio.StevenFurtickTeachings.extra.PROGRESS_BYTES", 0);

                    final long totalBytes = intent.getLongExtra("com.melrolio.StevenFurtickTeachings.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.TO_PATH");
                    String status = "";

                    // Only the file name part of the target path is shown: the text after the last
                    // '/', or after the last backslash if there is no '/'. For example,
                    // "/data/cache/a.mp3" shows "a.mp3", a path with no separator is shown whole,
                    // and a null path shows empty text.
                    if (toPath != null) {
                        status = toPath;
                        int lastSlash = status.lastIndexOf('/');

                        if (lastSlash < 0) {
                            lastSlash = status.lastIndexOf('\\');
                        }

                        if (lastSlash >= 0) {
                            status = status.substring(lastSlash + 1);
                        }
                    }

                    // Reuses the one shared builder, so the text and progress set here stay on it
                    // until download resets the text. With a total of 0 and indeterminate false,
                    // NotificationCompat shows no progress bar.
                    final Notification notification =
                        getNotificationBuilder().
                            setContentText(status).
                            setProgress(
                                ((int)totalBytes),
                                ((int)progressBytes),
                                false).
                                build();

                    // Posting under the same id that startForeground uses updates the foreground
                    // notification in place instead of adding a second one.
                    AudioCacheService.this.notificationManager.
                            notify(
                                R.id.audio_download_notification,
                                notification
                            );
                }
            }

            // Bookkeeping is the same as for a completed download, but the status becomes
            // CANCELLED and there is no setStored, no DOWNLOADED broadcast, no autoplay and no
            // updater hand-off.
            if ("com.melrolio.StevenFurtickTeachings.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI");

                if ((fromUri != null) &&
                    (fromUri.length() > 0) &&
                    (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    AudioCacheService.this.cacheMap.setStatus(
                        fromUri,
                        CacheItem.Status.CANCELLED
                    );

                    // Here pending is checked before the URI is removed in the block below, for
                    // the same reason as in the DOWNLOADED branch.
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Keep track of active downloads
                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // The item's status becomes ERROR and the error is broadcast before the counter is
            // lowered, so listeners hear of the failure before saveCache and stopForeground can
            // run.
            if ("com.melrolio.StevenFurtickTeachings.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI");

                if ((fromUri != null) &&
                    (fromUri.length() > 0) &&
                    (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    final String errorMessage = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.ERROR_MESSAGE");

                    // A downloader error with a message is rebroadcast as an AudioCache ERROR with
                    // the message under ERROR_MESSAGE. Without a message, a generic error with an
                    // empty FILE is sent.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        final Intent errorIntent = new Intent();

                        errorIntent.setAction("com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.melrolio.StevenFurtickTeachings.extra.ERROR_MESSAGE", errorMessage);

                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.sendGenericError();
                    }

                    // As with a cancellation, only a download still followed by this instance, or
                    // one tagged with the current file, lowers the counter.
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Keep track of active downloads
                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheSaver messages
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Accepts only results for the file this service is currently saving. Each of SAVED,
         * CANCELLED and ERROR clears savingFilename, so another save of that name can start, and
         * then starts a load of queuedFilename if one is waiting.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melrolio.StevenFurtickTeachings.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");

                if ((filename != null) &&
                    (filename.equals(AudioCacheService.this.savingFilename)))
                {
                    // Stamped with the time the save began, so changes made while the saver was
                    // running still count as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.sendSaved(filename);
                    // Cleared after lastSaveTime is set, which allows a new save of the same file
                    // from here on.
                    AudioCacheService.this.savingFilename = "";

                    if ((AudioCacheService.this.queuedFilename != null) &&
                        (AudioCacheService.this.queuedFilename.length() > 0))
                    {
                        // loadCache already clears queuedFilename when the names match. The
                        // explicit clear afterwards also covers a load it refused because that
                        // name was already loading.
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }

            if ("com.melrolio.StevenFurtickTeachings.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");

                if ((filename != null) &&
                    (filename.equals(AudioCacheService.this.savingFilename)))
                {
                    // A cancelled save leaves lastSaveTime as it was, so changes not yet written
                    // still count for hasChanged and the next saveCache tries again.
                    AudioCacheService.this.sendCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if ((AudioCacheService.this.queuedFilename != null) &&
                        (AudioCacheService.this.queuedFilename.length() > 0))
                    {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }

            if ("com.melrolio.StevenFurtickTeachings.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");

                if ((filename != null) &&
                    (filename.equals(AudioCacheService.this.savingFilename)))
                {
                    // As with a cancellation, lastSaveTime is left alone, so the failed save's
                    // changes are retried by the next saveCache.
                    AudioCacheService.this.sendGenericError();
                    AudioCacheService.this.savingFilename = "";

                    if ((AudioCacheService.this.queuedFilename != null) &&
                        (AudioCacheService.this.queuedFilename.length() > 0))
                    {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheLoader messages
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Two kinds of load reach this receiver: a plain load of the current file, and a
         * MERGE_AND_DELETE load started by mergeCache. Either way, the loaded map is looked up in
         * the static registry under its filename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melrolio.StevenFurtickTeachings.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");
                boolean mergeOnly =
                    intent.getBooleanExtra("com.melrolio.StevenFurtickTeachings.extra.MERGE_AND_DELETE", false);

                if ((filename != null) && (filename.length() > 0)) {
                    if (mergeOnly) {
                        // This is a merge and delete request. The current cache is merged into
                        // the cache which was loaded, which then becomes the current one.
                        if (! filename.equals(AudioCacheService.this.currentFilename)) {
                            // When the loaded name is the current file, nothing happens. When no
                            // map is registered under the name, the broadcast is ignored.
                            final AudioCacheMap cacheMap = getCacheMap(filename);

                            if (cacheMap != null) {
                                // The listeners are moved onto the loaded map, so its deletions
                                // and status changes keep reaching this service.
                                cacheMap.deleteListener = AudioCacheService.this.cacheMapListener;
                                cacheMap.statusListener = AudioCacheService.this.statusListener;

                                if ((cacheMap != AudioCacheService.this.cacheMap) &&
                                    (AudioCacheService.this.cacheMap != null))
                                {
                                    // Which side wins for a key present in both maps is decided by
                                    // AudioCacheMap.merge.
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = cacheMap;
                                // Registered under currentFilename, so the next save writes the
                                // merged items to the current file rather than to the file they
                                // were loaded from.
                                putCacheMap(
                                    AudioCacheService.this.currentFilename,
                                    AudioCacheService.this.cacheMap
                                );

                                // Delete the file
                                File file =
                                    AudioCacheService.this.getFileStreamPath(filename);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache files are kept.
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    // The file is deleted asynchronously; the callback does
                                    // nothing, so a failed deletion goes unreported.
                                    AsyncFileDeleter task =
                                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean result) {}
                                        });

                                    task.execute(path);
                                }

                                // Mark this filename as not found
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the cache map
                                if (cacheMaps != null) {
                                    // After this the map is reachable in the registry only under
                                    // currentFilename.
                                    cacheMaps.remove(filename);
                                }

                                // Mark the cache as changed
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                // The LOADED broadcast carries the merged file's name, not
                                // currentFilename.
                                AudioCacheService.this.sendLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // switchCache with merging makes the registered map for this name current
                        // and folds in the items held so far, such as items added while the load
                        // ran. If no map is registered under the name, switchCache installs a
                        // fresh empty one instead.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }

                        // Mark the cache as changed
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.sendLoaded(filename);
                        // Clearing allows a later loadCache of the same name to start.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

            // Merge loads never set loadingFilename, so their cancellations do not match here and
            // are ignored.
            if ("com.melrolio.StevenFurtickTeachings.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");

                if ((filename != null) &&
                    (filename.equals(AudioCacheService.this.loadingFilename)))
                {
                    AudioCacheService.this.sendCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }

            if ("com.melrolio.StevenFurtickTeachings.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");
                boolean mergeOnly =
                    intent.getBooleanExtra("com.melrolio.StevenFurtickTeachings.extra.MERGE_AND_DELETE", false);

                // A merge file that cannot be found is flagged, and mergeCache skips it from then
                // on. loadingFilename is left alone because merge loads never set it.
                if (mergeOnly) {
                    // Mark as not found so the merge is not requested again
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) &&
                        (filename.equals(AudioCacheService.this.loadingFilename)))
                    {
                        AudioCacheService.this.sendGenericError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

            if ("com.melrolio.StevenFurtickTeachings.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");
                boolean mergeOnly =
                    intent.getBooleanExtra("com.melrolio.StevenFurtickTeachings.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without a broadcast and without a not-found
                // flag, so the same merge can be requested again.
                if ((! mergeOnly) &&
                    (filename != null) &&
                    (filename.equals(AudioCacheService.this.loadingFilename)))
                {
                    AudioCacheService.this.sendGenericError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
    * Broadcast receiver for AudioCacheUpdater messages
    */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receives results of the hand-off the downloader receiver makes for downloads tagged with
         * another cache file. The URI and path come back under KEY and PATH, the names put on the
         * updater intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melrolio.StevenFurtickTeachings.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    final String toPath = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.PATH");
                    // Autoplay is read from this broadcast; the downloader receiver sends the
                    // player intent only when it handled the item in the current map.
                    boolean autoPlay = intent.getBooleanExtra("com.melrolio.StevenFurtickTeachings.extra.AUTOPLAY", false);

                    if (autoPlay) {
                        final PendingIntent playerIntent =
                            intent.getParcelableExtra("com.melrolio.StevenFurtickTeachings.extra.AUTOPLAY_INTENT");

                        if (playerIntent != null) {
                            try {
                                playerIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // A DOWNLOADED broadcast goes out either way. Only a URI still pending also
                    // lowers the counter; it can still be pending when the downloader event did
                    // not match the current cache and its pending entry was left in place.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.sendDownloaded(
                            fromUri,
                            toPath
                        );

                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.sendDownloaded(
                            fromUri,
                            toPath
                        );
                    }
                }
            }

            // Unlike the downloader receiver, this sets no status and sends no broadcast; it only
            // drops the URI from pending and lowers the counter.
            if ("com.melrolio.StevenFurtickTeachings.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.KEY");

                if ((fromUri != null) &&
                    (fromUri.length() > 0) &&
                    (AudioCacheService.this.isPending(fromUri)))
                {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);

                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

            // As with a cancellation, only the pending bookkeeping is done; no ERROR broadcast is
            // sent for updater failures.
            if ("com.melrolio.StevenFurtickTeachings.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.KEY");

                if ((fromUri != null) &&
                    (fromUri.length() > 0) &&
                    (AudioCacheService.this.isPending(fromUri)))
                {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);

                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder holding this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        // The superclass runs first; the rest sets up the broadcast manager and notification
        // channel, makes sure a usable cache map exists and registers the four receivers. Each
        // registration is guarded by a null check, so no receiver is registered twice.
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager =
            (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 (O). The id "audio_cache" must match the
        // one used in getNotificationBuilder. The channel has low importance, is hidden on the
        // lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY placeholder is replaced with a fresh map that reports
        // deletions to this service.
        if ((this.cacheMap == null) ||
            (this.cacheMap == AudioCacheMap.EMPTY))
        {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.cacheMapListener);
        }

        // Attached here because statusListener is declared after cacheMap and was still null when
        // the field initializer built the map.
        this.cacheMap.statusListener = this.statusListener;

        if (this.downloaderReceiver == null) {
            // Register broadcast receivers
            IntentFilter downloaderFilter =
                new IntentFilter("com.melrolio.StevenFurtickTeachings.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.melrolio.StevenFurtickTeachings.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.melrolio.StevenFurtickTeachings.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.melrolio.StevenFurtickTeachings.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.melrolio.StevenFurtickTeachings.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if each of its categories is listed there, so
            // broadcasts carrying CATEGORY_DEFAULT need it in the filter.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            this.broadcastManager.
                    registerReceiver(this.downloaderReceiver, downloaderFilter);
        }

        if (this.saverReceiver == null) {
            // Register broadcast receivers
            IntentFilter saverFilter = new IntentFilter("com.melrolio.StevenFurtickTeachings.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.melrolio.StevenFurtickTeachings.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melrolio.StevenFurtickTeachings.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            this.broadcastManager.
                    registerReceiver(this.saverReceiver, saverFilter);
            // Reset together with registration, so no leftover name can block the first save.
            this.savingFilename = "";
        }

        if (this.loaderReceiver == null) {
            // Register broadcast receivers
            IntentFilter loaderFilter = new IntentFilter("com.melrolio.StevenFurtickTeachings.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.melrolio.StevenFurtickTeachings.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.melrolio.StevenFurtickTeachings.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melrolio.StevenFurtickTeachings.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            this.broadcastManager.
                    registerReceiver(this.loaderReceiver, loaderFilter);
            // Reset together with registration, so no leftover name can block the first load.
            this.loadingFilename = "";
        }

        if (this.updaterReceiver == null) {
            // Register broadcast receivers
            IntentFilter updaterFilter = new IntentFilter("com.melrolio.StevenFurtickTeachings.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.melrolio.StevenFurtickTeachings.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.melrolio.StevenFurtickTeachings.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receivers, starts a final save if the cache changed, then detaches the
        // listeners and drops the map. Results of that last save are no longer received, because
        // the saver receiver is gone by then.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Cleared before the final save below, so that save starts even if a save of the same
            // file is still running.
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because startSaver needs the map and registers
        // it under currentFilename for the saver.
        this.saveCache();

        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond making sure the service
        // is running.
        final String action = intent.getAction();

        if (action.equals("com.melrolio.StevenFurtickTeachings.AudioCache.action.START")) {
        }
        else if (action.equals("com.melrolio.StevenFurtickTeachings.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");

            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // nothing is saved, because startSaver rejects empty names.
            if (((filename == null) ||
                    (filename.length() == 0)) &&
                (this.currentFilename != null) &&
                (this.currentFilename.length() > 0))
            {
                filename = this.currentFilename;
            }

            boolean onlyIfModified =
                intent.getBooleanExtra("com.melrolio.StevenFurtickTeachings.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED, the save runs only when hasChanged is true; without it the
            // file is written regardless.
            if ((! onlyIfModified) || this.hasChanged()) {
                this.saveFile(filename);
            }
        }
        else if (action.equals("com.melrolio.StevenFurtickTeachings.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME");

            if (((filename == null) ||
                    (filename.length() == 0)) &&
                (this.currentFilename != null) &&
                (this.currentFilename.length() > 0))
            {
                filename = this.currentFilename;
            }

            // As with saving, an empty name falls back to currentFilename, and loadCache ignores
            // the request if both are empty.
            this.loadCache(filename);
        }
        else if (action.equals("com.melrolio.StevenFurtickTeachings.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.melrolio.StevenFurtickTeachings.AudioCache.action.DOWNLOAD")) {
            // The result of the DOWNLOAD action is discarded; outcomes are reported only through
            // broadcasts.
            this.download(
                intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI"),
                intent.getBooleanExtra("com.melrolio.StevenFurtickTeachings.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.melrolio.StevenFurtickTeachings.extra.AUTOPLAY", false),
                (PendingIntent) intent.getParcelableExtra("com.melrolio.StevenFurtickTeachings.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.melrolio.StevenFurtickTeachings.AudioCache.action.DELETE")) {
            this.deleteItem(
                intent.getStringExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI")
            );
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // further start requests are pending.
        return START_NOT_STICKY;
    }

    private void showForeground(Notification notification) {
        // Each call must later be matched by exactly one end event for the count to return to
        // zero. The notification is (re)posted under the same id that progress updates use.
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once and reused for every download and progress notification on the
        // "audio_cache" channel. It is ongoing, has no timestamp and alerts only once, so repeated
        // progress updates stay silent.
        if (this.notificationBuilder == null) {
            this.notificationBuilder =
                new NotificationCompat.Builder(
                    this.getApplicationContext(),
                    "audio_cache").
                    setContentTitle(this.getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Call this to simply save the cache if it has changed
     *
     * @param service The audio cache service
     * @param context The context to use
     */
    static void requestSave(Context context, AudioCacheService service) {
        // With a service instance, the save happens directly and only if the cache changed.
        // Otherwise a SAVE_CACHE start intent with ONLY_IF_CHANGED is sent. If that intent creates
        // a new instance, both timestamps and currentFilename start empty, so that instance writes
        // nothing.
        if (service != null) {
            service.saveCache();
        }
        else {
            // Save the cache when the service becomes available
            Intent intent =
                new Intent(
                    "com.melrolio.StevenFurtickTeachings.AudioCache.action.SAVE_CACHE",
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class);

            intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    private void saveCache() {
        // Writes currentFilename only when hasChanged is true; nothing happens when
        // currentFilename is empty.
        if (this.hasChanged()) {
            this.saveFile(this.currentFilename);
        }
    }

    private void saveFile(String filename) {
        // Always saves the current map, whatever filename is given; saveFile does not check
        // hasChanged.
        this.startSaver(filename, this.cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // The map is registered under the filename before AudioCacheSaver starts, because the
        // saver is given only the name. A save of a name already being saved is refused.
        // saveStartTime becomes lastSaveTime once SAVED arrives.
        if ((filename != null) &&
            (filename.length() > 0) &&
            (cacheMap != null) &&
            (! filename.equals(this.savingFilename)))
        {
            final Intent intent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(filename, cacheMap);

            intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME", filename);

            this.savingFilename = filename;
            this.saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so the save can begin even when the app is in the
            // background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadCache(String filename) {
        // Starts AudioCacheLoader for the name unless that name is already loading. Starting a
        // different name replaces loadingFilename, so only the latest load's failures and
        // cancellations are matched.
        if ((filename != null) &&
            (filename.length() > 0) &&
            (! filename.equals(this.loadingFilename)))
        {
            final Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME", filename);

            this.loadingFilename = filename;

            // A plain startService is used here, unlike the saver and updater, which are started
            // as foreground services.
            this.startService(intent);

            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    private void switchCache(String filename, boolean merge) {
        // Makes the registered map for filename current, merging the old items into it when merge
        // is true. If none is registered, it installs a fresh empty map under the name and asks
        // for the file to be loaded. currentFilename is set in both cases.
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            // A later LOADED for this name runs switchCache again with merging, so items added to
            // this map in the meantime are merged into whatever map is then registered under the
            // name.
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), cacheMapListener);
            this.cacheMap.statusListener = this.statusListener;
            putCacheMap(filename, this.cacheMap);

            // Try to load the requested cache file
            this.loadCache(filename);
        }
        else {
            // Listeners are moved onto the map being made current, so its events reach this
            // service.
            cacheMap.deleteListener = this.cacheMapListener;
            cacheMap.statusListener = this.statusListener;

            // Initialize the new cache with the old one
            if ((merge) && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                cacheMap.merge(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        this.currentFilename = filename;
    }

    /**
     * Add a pending download to the list
     *
     * @param fromUri The URI of the file to download
     */
    private void addPending(String fromUri) {
        // The set is created on first use and set back to null by the receivers once it empties.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(fromUri);
    }

    /**
     * Is a file download pending
     *
     * @param fromUri The URI of the file to download
     *
     * @return true if there is an active download
     */
    final boolean isPending(String fromUri) {
        // Safe to call with a null URI or with no pending set; both give false.
        return ((this.pendingDownloads != null) &&
                (fromUri != null) &&
                this.pendingDownloads.contains(fromUri));
    }

    /**
     * Functions to call the cache map implementation
     *
     * @see com.melrolio.StevenFurtickTeachings.AudioCacheMap
     */

    /**
     * Set the item status
     *
     * @param filename The key or file URL to use
     * @param status   One of the values in CacheItem.Status
     */
    public final void setStatus(String filename, CacheItem.Status status) {
        // Each delegate below forwards to the current map and falls back to a neutral result when
        // the map is null, as it is after onDestroy: no action, -1, NONE, an empty item, false or
        // an empty string.
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(filename, status);
        }
    }

    /**
     * Set the item size or expected size
     *
     * @param filename The key or file URL to use
     * @param size     The size of the file
     */
    public final void setSize(String filename, int size) {
        if (this.cacheMap != null) {
            // Unlike setSavedPosition, this does not stamp lastChangeTime itself; the change
            // counts for saving only if the map reports a status change.
            this.cacheMap.setSize(filename, size);
        }
    }

    /**
     * Get the item size for the given file name or URI
     *
     * @param fromUri The URI of the file to check
     *
     * @return The file size, or -1 if there is no cache map
     */
    @Override
    public final int getSize(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getSize(fromUri);
        }

        // -1 is reported only when there is no map; any other value comes from the map.
        return -1;
    }

    /**
     * Set the expected item size and status
     *
     * @param filename The key or file URL to use
     * @param size     The size of the file
     * @param status   One of the values in CacheItem.Status
     */
    public final void setSizeAndStatus(String filename, int size, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setSizeAndStatus(filename, size, status);
        }
    }

    /**
     * Mark the given file (URI) as already downloaded (or not)
     *
     * @param fromUri The URI of the file to mark
     * @param stored  Whether the file is already downloaded
     */
    public final void setStored(String fromUri, boolean stored) {
        if (this.cacheMap != null) {
            this.cacheMap.setStored(fromUri, stored);
        }
    }

    /**
     * Get the item status for the given file name or URI
     *
     * @param fromUri The URI of the file to check
     *
     * @return One of the values in CacheItem.Status
     */
    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getStatus(fromUri);
        }

        // NONE is also what callers get once the service has been destroyed.
        return CacheItem.Status.NONE;
    }

    public final CacheItem getItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromUri);
        }

        // Returns CacheItem.empty() rather than null, so callers can use the result without a null
        // check.
        return CacheItem.empty();
    }

    /**
     * Check if the given file URI already exist in the cache map (stored or not)
     *
     * @param fromUri The URI of the file to check
     *
     * @return true if the file is found
     */
    public final boolean contains(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(fromUri);
        }

        return false;
    }

    public final String getPath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(fromUri);
        }

        // An empty string stands for no path when there is no map; callers should check the length
        // before building a File from it.
        return "";
    }

    /**
     * @return The cache directory
     */
    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getCacheDirectory();
        }

        // Empty when there is no map; download reads the directory from the map directly.
        return "";
    }

    public final boolean isStored(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isStored(fromUri);
        }

        return false;
    }

    public final String getFileName(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(fromUri);
        }

        return "";
    }

    /**
     * @return The playback position saved for the item in ms, or -1 when none is saved
     */
    public final int savedPosition(String fromUri) {
        if (this.cacheMap != null) {
            // The position is read from the current map only; after switching cache files,
            // positions saved in the old file are no longer seen.
            return this.cacheMap.savedPosition(fromUri);
        }

        return -1;
    }

    /**
     * Keep the playback position of the item with the cache, which is then saved with it
     */
    public final void setSavedPosition(String fromUri, int position) {
        if (this.cacheMap != null) {
            // Stamps lastChangeTime itself, so hasChanged becomes true and the next saveCache
            // persists the position even when no status change occurs.
            this.cacheMap.setSavedPosition(fromUri, position);
            this.lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Request a merge of the given cache file into the current one, unless it was marked as not
     * found before
     *
     * @param filename The cache filename to merge
     */
    public final void mergeCache(String filename) {
        // Skips names flagged by markNotFound and the current file itself. Otherwise it starts a
        // MERGE_AND_DELETE load whose result goes to the loader receiver, which merges the current
        // items into the loaded map, makes it current, deletes the old file and flags its name.
        // loadingFilename is not set for this load.
        if (filename.length() > 0) {
            boolean notFound = false;
            final SharedPreferences prefs =
                this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (! notFound) {
                if (! filename.equals(this.currentFilename)) {
                    // Try to load the requested cache file
                    final Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME", filename);
                    intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.MERGE_AND_DELETE", true);

                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Switch to the given cache file
     *
     * @param filename The cache filename to switch and load
     */
    public final void selectCache(String filename) {
        // Handles three cases. The same file does nothing. With no file chosen yet, the items
        // gathered so far are merged into the new file's map. Otherwise the old file is saved and
        // the switch happens without merging. With a null map it switches straight away.
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                else if ((this.currentFilename == null) ||
                         (this.currentFilename.length() <= 0))
                {
                    // No cache file yet, so keep the current items
                    this.switchCache(filename, true);
                    return;
                }

                // Registers the map under the old name so the saver can find it, then writes it
                // whether or not it changed.
                putCacheMap(this.currentFilename, this.cacheMap);
                this.saveFile(this.currentFilename);
            }

            // Switch without merging with the current cache
            this.switchCache(filename, false);
        }
    }

    /**
     * Download an item
     *
     * @param fromUri The URI of the file to download
     * @param play    Whether to start playback when downloading is complete
     *
     * @return true if the download was started or the item is already available
     */
    public final boolean download(String fromUri, boolean play) {
        // Calls the full version with overwrite set to false and no player intent.
        return this.download(fromUri, false, play, null);
    }

    /**
     * Download an item
     *
     * @param fromUri      The URI of the file to download
     * @param overwrite    If the item has already been downloaded, whether to download it again
     * @param play         Whether to start playback when downloading is complete
     * @param playerIntent The intent to send when playing the item
     *
     * @return true if the download was started or the item is already available
     */
    public final boolean download(String fromUri,
                                  boolean overwrite,
                                  boolean play,
                                  PendingIntent playerIntent)
    {
        // A URI that is already pending returns true without starting a second download or raising
        // the counter.
        if (this.isPending(fromUri)) {
            // Already downloading this item
            return true;
        }

        // Built before the checks; besides creating the notification, this resets the content text
        // that earlier progress updates left on the shared builder.
        final Notification notification =
            this.getNotificationBuilder().
                setContentText("").
                build();

        if ((this.cacheMap != null) &&
            (fromUri != null) &&
            (fromUri.length() > 0))
        {
            // Without overwrite, an item marked stored whose file still exists is set READY and
            // reported as ALREADY_IN_CACHE. If the file is gone, the download goes ahead.
            if (! overwrite) {
                // Return true if the item has already been downloaded
                if (this.cacheMap.isStored(fromUri)) {
                    final String filename = this.cacheMap.getPath(fromUri);
                    final File audioFile = new File(filename);

                    if (audioFile.exists()) {
                        this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        this.sendAlreadyInCache(fromUri, filename);

                        return true;
                    }
                }
            }

            // While offline the method returns false and leaves the item's status unchanged.
            if (ConnectivityCheck.isConnected()) {
                this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Make sure the cache directory exists
                final File cacheDir = new File(this.cacheMap.getCacheDirectory());

                // The result of mkdirs is not checked; a directory that cannot be created shows up
                // later as a downloader error.
                if (! cacheDir.exists()) {
                    cacheDir.mkdirs();
                }

                // The path is created and stored in the map first, and the value sent to the
                // downloader is read back from the map.
                final String toPath = this.cacheMap.createPath(fromUri);

                this.cacheMap.setPath(fromUri, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI", fromUri);
                intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.AUTOPLAY", play);
                // Tags the download with the current cache file. The receiver compares this tag to
                // decide whether the result belongs to the current cache or goes to
                // AudioCacheUpdater.
                intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.TIMESTAMP", System.currentTimeMillis());

                if (playerIntent != null) {
                    intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.AUTOPLAY_INTENT", playerIntent);
                }

                // OVERWRITE is always sent as false, whatever the caller passed. The caller's
                // overwrite only skips the stored-file check above.
                intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.melrolio.StevenFurtickTeachings.extra.UNACCEPTABLE_MIME_TYPES",
                                               unacceptableMimeTypes);

                // activeDownloads is raised only for a download that starts, since only its end
                // lowers it again.
                this.showForeground(notification);
                this.startService(intent);
                this.addPending(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Cancel downloading an item
     *
     * @param fromUri The URI of the file to cancel
     */
    public final void cancelDownload(String fromUri) {
        if ((this.cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Only QUEUED or DOWNLOADING items get a CANCEL request. The outcome comes back later
            // as a CANCELLED broadcast, which does the status and counter bookkeeping.
            final CacheItem.Status status = this.cacheMap.getStatus(fromUri);

            if ((status == CacheItem.Status.QUEUED) ||
                (status == CacheItem.Status.DOWNLOADING))
            {
                Intent intent =
                    new Intent(
                         "com.melrolio.StevenFurtickTeachings.FileDownloader.action.CANCEL",
                         null,
                         getApplicationContext(),
                         FileDownloader.class);

                intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI", fromUri);
                intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

                this.startService(intent);
            }
        }
    }

    /**
     * Delete the downloaded file of an item
     *
     * @param fromUri The URI of the file to delete
     *
     * @return True if the item was stored and could be deleted
     */
    public final boolean deleteItem(String fromUri) {
        // Needs a map, a non-empty URI, a connection and a stored item. Once those hold it returns
        // true, before the asynchronous deletion finishes and even when the stored path is empty.
        if ((this.cacheMap != null) &&
            (fromUri != null) &&
            (fromUri.length() > 0) &&
            ConnectivityCheck.isConnected() &&
            this.cacheMap.isStored(fromUri))
        {
            final String filename = this.cacheMap.getPath(fromUri);

            if ((filename != null) && (filename.length() > 0)) {
                File file = new File(filename);

                if (file.exists()) {
                    AsyncFileDeleter task =
                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                // On success the item is unmarked, set READY and a DELETED
                                // broadcast goes out; on failure an ERROR broadcast names the
                                // path.
                                if (deleted) {
                                    AudioCacheService.this.cacheMap.setStored(fromUri, false);
                                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    AudioCacheService.this.sendDeleted(fromUri, filename);
                                }
                                else {
                                    AudioCacheService.this.sendError(
                                        fromUri,
                                        AudioCacheService.this.
                                                getString(R.string.unable_to_delete_file, filename)
                                    );
                                }
                            }
                        });

                    task.execute(filename);
                }
                else {
                    // A file that is already gone is simply unmarked and set READY, without a
                    // DELETED broadcast.
                    this.cacheMap.setStored(fromUri, false);
                    this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Functions to broadcast events
     */

    /**
     * Send a notification when a download has started
     *
     * @param fromUri    The file URI or key to use
     * @param toFilename The full path name to which the file is downloaded
     */
    void sendDownloading(String fromUri, String toFilename) {
        // Each event is sent through LocalBroadcastManager, so it reaches only receivers in this
        // process, and carries CATEGORY_DEFAULT so filters listing that category match it.
        final Intent intent = new Intent();

        intent.setAction("com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.TO_PATH", toFilename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a notification upon completion of a download
     *
     * @param fromUri    The file URI or key to use
     * @param toFilename The full path name to which the file was downloaded to
     */
    final void sendDownloaded(String fromUri, String toFilename) {
        // Sent both for downloads handled in the current map and for updater results, always with
        // the URI under FROM_URI.
        final Intent intent = new Intent();

        intent.setAction("com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.TO_PATH", toFilename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a notification upon completion of a delete operation
     *
     * @param fromUri    The file URI or key to use
     * @param toFilename The full path name to which the file was downloaded to
     */
    final void sendDeleted(String fromUri, String toFilename) {
        final Intent intent = new Intent();

        intent.setAction("com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.TO_PATH", toFilename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a notification upon completion of loading the cache map
     *
     * @param filename The name of the loaded cache file
     */
    final void sendLoaded(String filename) {
        // Carries only the cache filename; for a merge this is the merged file's name.
        final Intent intent = new Intent();

        intent.setAction("com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a notification upon completion of saving the cache map
     *
     * @param filename The name of the saved cache file
     */
    void sendSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a notification when the file is already in the cache
     *
     * @param fromUri The file URI or key to use
     * @param file    The full path name of the cached file
     */
    private void sendAlreadyInCache(String fromUri, String file) {
        // Sent in place of any downloading events when download finds the stored file still
        // present.
        final Intent intent = new Intent();

        intent.setAction("com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.TO_PATH", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a notification of status change
     *
     * @param filename The file URI or key of the item
     * @param status   One of the values in CacheItem.Status
     */
    void sendStatusChange(String filename, CacheItem.Status status) {
        final Intent intent = new Intent();

        intent.setAction("com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, and the item is sent under FILE rather than
        // FROM_URI.
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.STATUS", status.name());
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a notification when saving or loading a cache file was cancelled
     *
     * @param filename The name of the cache file
     */
    final void sendCancelled(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a notification of an error in the program
     *
     * @param fromUri      The URI of the file for which the error occurred
     * @param errorMessage Interpretable error
     */
    final void sendError(String fromUri, String errorMessage) {
        final Intent intent = new Intent();

        // Shares the ERROR action with sendGenericError and with the downloader error rebroadcast;
        // receivers tell them apart by whether ERROR_MESSAGE and FILE are filled.
        intent.setAction("com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a notification of an error without details
     */
    final void sendGenericError() {
        final Intent intent = new Intent();

        intent.setAction("com.melrolio.StevenFurtickTeachings.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty FILE and no ERROR_MESSAGE extra, so receivers get no detail about what
        // failed.
        intent.putExtra("com.melrolio.StevenFurtickTeachings.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }
}
