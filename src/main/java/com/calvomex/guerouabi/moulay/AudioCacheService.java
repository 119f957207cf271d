/*
 * Keeps a map of cached audio items keyed by source URI, sends downloads to a downloader service,
 * and persists that map to named files through separate saver and loader services. Requests arrive
 * as start intents carrying an action, or as direct calls from clients bound through LocalBinder.
 * Results come back as local broadcasts to four inner receivers, which update item status, the set
 * of URIs in flight and the file name being saved or loaded, then send this service's own
 * broadcasts. Per-file maps live in a static registry keyed by file name, and a map is registered
 * there before its name is handed to the saver. A counter of active downloads keeps the service in
 * the foreground with one progress notification, and unsaved changes are saved when that counter
 * falls back to zero.
 */
package com.calvomex.guerouabi.moulay;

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

import com.calvomex.guerouabi.moulay.AudioCacheMap.ItemListener;
import com.calvomex.guerouabi.moulay.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Takes item status updates as a CacheItemCallback through setItemStatus, and answers lookups for
 * bound clients from the current map, returning defaults once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheItemCallback {

    /**
     * Prepended to a cache file name to form the boolean key in this service's SharedPreferences
     * that records the file as not found; for example, a file named episodes gives the key
     * notfound_episodes.
     */
    private static final String SHARED_PREFERENCES_FILE_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Shared by the channel that onCreate creates on Android O and later and by the builder in
     * getNotificationBuilder, so the download notification is posted to that channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Matched in onStartCommand; the START and SET_ITEM branches there are empty, so those two
     * actions only start the service.
     */
    private static final String ACTION_START = "com.calvomex.guerouabi.moulay.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.calvomex.guerouabi.moulay.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.calvomex.guerouabi.moulay.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.calvomex.guerouabi.moulay.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.calvomex.guerouabi.moulay.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.calvomex.guerouabi.moulay.AudioCache.action.DELETE";
    /**
     * Action of the intent that sendSetDownloaded sends to AudioCacheUpdater for downloads tagged
     * with another cache file.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.calvomex.guerouabi.moulay.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Sent by this service through LocalBroadcastManager, each with the DEFAULT category, so only
     * receivers in the same process get them.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.calvomex.guerouabi.moulay.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ERROR = "com.calvomex.guerouabi.moulay.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.calvomex.guerouabi.moulay.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADED = "com.calvomex.guerouabi.moulay.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.calvomex.guerouabi.moulay.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DELETED = "com.calvomex.guerouabi.moulay.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_LOADED = "com.calvomex.guerouabi.moulay.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.calvomex.guerouabi.moulay.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_FILE_CANCELLED = "com.calvomex.guerouabi.moulay.AudioCache.broadcast.CANCELLED";

    /**
     * Results from FileDownloader, all handled by FileDownloaderReceiver.
     */
    private static final String BROADCAST_FILEDL_DOWNLOADED = "com.calvomex.guerouabi.moulay.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_FILEDL_DOWNLOADING = "com.calvomex.guerouabi.moulay.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_FILEDL_PROGRESS = "com.calvomex.guerouabi.moulay.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_FILEDL_CANCELLED = "com.calvomex.guerouabi.moulay.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_FILEDL_ERROR = "com.calvomex.guerouabi.moulay.FileDownloader.broadcast.ERROR";

    /**
     * Results from AudioCacheSaver, handled by AudioCacheSaverReceiver.
     */
    private static final String BROADCAST_ACFS_SAVED = "com.calvomex.guerouabi.moulay.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ACFS_CANCELLED = "com.calvomex.guerouabi.moulay.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ACFS_ERROR = "com.calvomex.guerouabi.moulay.AudioCacheSaver.broadcast.ERROR";

    /**
     * Results from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
     */
    private static final String BROADCAST_ACFL_LOADED = "com.calvomex.guerouabi.moulay.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ACFL_FILE_NOT_FOUND = "com.calvomex.guerouabi.moulay.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ACFL_CANCELLED = "com.calvomex.guerouabi.moulay.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ACFL_ERROR = "com.calvomex.guerouabi.moulay.AudioCacheLoader.broadcast.ERROR";

    /**
     * Results from AudioCacheUpdater, handled by AudioCacheUpdaterReceiver.
     */
    private static final String BROADCAST_ACFU_SAVED = "com.calvomex.guerouabi.moulay.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ACFU_CANCELLED = "com.calvomex.guerouabi.moulay.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ACFU_ERROR = "com.calvomex.guerouabi.moulay.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Extra keys shared with the helper services. In status and download broadcasts EXTRA_FILE
     * carries the source URI; the no-argument broadcastError puts an empty string there instead.
     */
    private static final String EXTRA_STATUS = "com.calvomex.guerouabi.moulay.extra.STATUS";
    private static final String EXTRA_FILE = "com.calvomex.guerouabi.moulay.extra.FILE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calvomex.guerouabi.moulay.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.calvomex.guerouabi.moulay.extra.KEY";
    private static final String EXTRA_PATH = "com.calvomex.guerouabi.moulay.extra.PATH";
    private static final String EXTRA_FILENAME = "com.calvomex.guerouabi.moulay.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.calvomex.guerouabi.moulay.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.calvomex.guerouabi.moulay.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.calvomex.guerouabi.moulay.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.calvomex.guerouabi.moulay.extra.AUTOPLAY";
    private static final String EXTRA_TIMESTAMP = "com.calvomex.guerouabi.moulay.extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.calvomex.guerouabi.moulay.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.calvomex.guerouabi.moulay.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calvomex.guerouabi.moulay.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.calvomex.guerouabi.moulay.extra.ERROR_MESSAGE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.calvomex.guerouabi.moulay.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.calvomex.guerouabi.moulay.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.calvomex.guerouabi.moulay.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.calvomex.guerouabi.moulay.extra.TOTAL_BYTES";

    // cache maps by file name
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose map is in cacheMap; changed only by setCurrentFile.
     * startDownload tags each request with it, and the downloader receiver compares that tag to
     * tell results for this file from results for another.
     */
    String currentFilename = "";
    /**
     * Name of the load or save in progress, empty or null when none. loadFile and startSaver
     * ignore a request for the same name, and the receivers ignore results for any other name.
     */
    private String loadingFileName, savingFileName;
    /**
     * File name to load after the running save ends; every save result passes it to loadFile, and
     * loadFile or a matching load result clears it.
     */
    private String pendingFilename = "";
    /**
     * Both start at 0, so nothing counts as unsaved until an item status changes. A completed save
     * counts from the time it started, so a change made while it ran stays unsaved.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * When non-null, also gets every status change, after the status broadcast has been sent.
     */
    private ItemListener itemListener;
    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast helper and the status listener use it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Number of startDownload calls not yet balanced by finishDownload; finishDownload clamps it
     * at zero.
     */
    private int activeDownloads;
    /**
     * URIs with a download started or reported as running, or null when there are none.
     * isDownloading consults it to decide whether a result not tagged with the current file should
     * end a counted download.
     */
    private Set<String> downloadingUris;

    /**
     * Built once by getNotificationBuilder and then reused, so each progress update changes the
     * one download notification instead of making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Attached to each map this service adopts, turning the map's report of a file deletion into a
     * DELETED or an error broadcast.
     */
    private AudioCacheMap.DeleteListener cacheMapListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onFileDeleted(String fromUri, String filePath, boolean success) {
                    if (success) {
                        broadcastDeleted(fromUri, filePath);
                    } else {
                        // The error text comes from a string resource with the failed path filled
                        // in.
                        String errorMessage =
                            getString(R.string.unable_to_delete_file, filePath);
                        broadcastError(fromUri, errorMessage);
                    }
                }
            };

    /**
     * Map of the current file. The field initializer builds one before onCreate runs; onCreate
     * replaces it if it is null or AudioCacheMap.EMPTY, and onDestroy sets it to null, after which
     * the lookup methods return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    // broadcasts every status change of a cache item
    private ItemListener statusChangeListener = new ItemListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheState state) {
            // Stamping the change time makes hasUnsavedChanges true until a save that started
            // after this moment completes.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as the enum constant's name, and the source URI as EXTRA_FILE.
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            broadcastManager.sendBroadcast(intent);
            if (itemListener != null) {
                itemListener.onStatusChanged(fromUri, state);
            }
        }
    };

    // receiver for FileDownloader broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each action is tested in its own if rather than an else-if chain. A result is acted on
         * only when its cache file tag equals currentFilename or its URI already has an item in
         * the current map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Tag written by startDownload from currentFilename at request time; if setCurrentFile
            // has changed the file since then, isCurrent is false for that download.
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFilename);

            if (BROADCAST_FILEDL_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 &&
                        ( isCurrent || cacheMap.hasItem(fromUri)) ) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    // startDownload has usually added this URI already; the set holds it only
                    // once, so adding it again leaves the set unchanged.
                    addDownloadingUri(fromUri);
                    broadcastDownloading(fromUri, filePath);
                }
            }

            if (BROADCAST_FILEDL_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean handled = false;
                    if (isCurrent || (cacheMap.hasItem(fromUri))) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setInCache(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The autoplay intent is fired only when the flag is set and the intent is
                        // present; a pending intent that was cancelled is ignored.
                        if (autoPlay) {
                            PendingIntent pendingIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        // Computed before removeDownloadingUri, which empties the set entry that
                        // isDownloading reads; for a result not tagged with the current file but
                        // in the set, handled is true here and would be false after the removal.
                        handled = isCurrent || isDownloading(fromUri);
                        removeDownloadingUri(fromUri);
                        broadcastDownloaded(fromUri, filePath);
                        if (handled) {
                            finishDownload();
                        }
                    }
                    // Runs even when the URI was also found in the current map, so the map of the
                    // tagged file records the download too; sendSetDownloaded returns at once if
                    // the tag, URI or path is empty.
                    if (!isCurrent) {
                        // the download belongs to another cache file
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        sendSetDownloaded(cacheFileName, fromUri, filePath, intent);
                    }
                }
            }

            if (BROADCAST_FILEDL_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        ( isCurrent || cacheMap.hasItem(fromUri)) ) {
                    // Missing byte extras default to 0.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    String notificationTitle = "";
                    if (filePath != null) {
                        // The notification text is the last path segment, so /data/audio/a1.mp3
                        // shows as a1.mp3.
                        notificationTitle = AudioCacheService.getFileName(filePath);
                    }
                    Notification notification =
                        getNotificationBuilder()
                            .setContentText(notificationTitle)
                            .setProgress(
                                (int) totalBytes,
                                (int) progressBytes,
                                false
                            ).build();
                    // Uses the same id as startForeground in startDownload, so this replaces the
                    // content of the foreground notification.
                    notificationManager.notify(
                        R.id.audio_download_notification,
                        notification
                    );
                }
            }


            // The status is always updated; the download counter drops only when the result is
            // current or the URI was tracked as downloading.
            if (BROADCAST_FILEDL_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        ( isCurrent || cacheMap.hasItem(fromUri)) ) {
                    cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                    if (isCurrent || isDownloading(fromUri)) {
                        removeDownloadingUri(fromUri);
                        finishDownload();
                    }
                }
            }

            // A non-empty message from the downloader is passed on with the URI; otherwise a
            // generic error with an empty file extra is sent.
            if (BROADCAST_FILEDL_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        ( isCurrent || cacheMap.hasItem(fromUri)) ) {
                    cacheMap.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isDownloading(fromUri)) {
                        removeDownloadingUri(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    // receiver for AudioCacheSaver operation results
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * A result is acted on only when its name equals savingFileName. Each outcome clears
         * savingFileName, which lets startSaver accept that name again, and then starts any
         * pending load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_ACFS_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // With a change at time 1000 and a save that started at 900 and ends at 1200,
                    // lastSaveTime becomes 900, so hasUnsavedChanges stays true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so any changes remain unsaved.
            if (BROADCAST_ACFS_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            // The error broadcast carries no file name, only an empty file extra.
            if (BROADCAST_ACFS_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    // receiver for AudioCacheLoader operation results
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A result without the merge flag is acted on only when its name is the current file or
         * the one being loaded; merge results go through removeCacheMap whatever load is running.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_ACFL_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // LOADED is sent only when a map was registered under that name and
                        // merged; otherwise removeCacheMap returns false and nothing is broadcast.
                        if (removeCacheMap(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFilename)) {
                        // loadingFileName is cleared only after this call. If no map is registered
                        // under the name, setCurrentFile calls loadFile, which sees the same name
                        // still loading and returns, so a load that loadFile started here does not
                        // start a second one.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFilename))
                            pendingFilename = "";
                        // Stamped after the merge so the merged content counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // The loader has registered another file's map under its name.
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }

            if (BROADCAST_ACFL_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Cancellations for names other than the one loading are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if (BROADCAST_ACFL_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load, a missing file is only recorded in preferences, where
                // isMarkedNotFound will report it; nothing is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if (BROADCAST_ACFL_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    // receiver for AudioCacheUpdater operation results
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the updater's results for downloads recorded into another cache file's map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_ACFU_SAVED.equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_KEY);
                if (fileUri != null && fileUri.length() > 0) {
                    String filePath = intent.getStringExtra(EXTRA_PATH);

                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException ex) {}
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a URI this service tracked
                    // also leaves the set and lowers the download counter.
                    if (isDownloading(fileUri)) {
                        removeDownloadingUri(fileUri);
                        broadcastDownloaded(fileUri, filePath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fileUri, filePath);
                    }
                }
                return;
            }

            // Cancellations and errors only settle downloads this service tracked; nothing is
            // broadcast for them.
            if (BROADCAST_ACFU_CANCELLED.equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_KEY);
                if (fileUri != null && fileUri.length() > 0 &&
                        isDownloading(fileUri)) {
                    removeDownloadingUri(fileUri);
                    finishDownload();
                }
                return;
            }
            if (BROADCAST_ACFU_ERROR.equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_KEY);
                if (fileUri != null && fileUri.length() > 0 &&
                    isDownloading(fileUri)) {
                    removeDownloadingUri(fileUri);
                    finishDownload();
                }
                return;
            }
        }
    }

    // merges the cache map of filename into the current one and deletes its file
    private boolean removeCacheMap(String filename) {
        // The current file is refused because its map is the one the other map would be merged
        // with.
        if (filename == null || filename.length() == 0 || filename.equals(currentFilename))
            return false;
        // Without a registered map nothing changes and false is returned, so the loader receiver
        // sends no LOADED.
        AudioCacheMap cm = getCacheMap(filename);
        if (cm != null) {
            if (cm != null) {
                // The adopted map takes over both listeners, so its deletions and status changes
                // report to this service.
                cm.deleteListener = cacheMapListener;
                cm.cacheItemListener = statusChangeListener;
                if (cm != cacheMap && cacheMap != null) {
                    // The current map is merged into the loaded one, which then becomes the
                    // current map and is registered under currentFilename.
                    cm.merge(cacheMap);
                }
                cacheMap = cm;
                registerCacheMap(currentFilename, cacheMap);
            }
            // getFileStreamPath resolves the name inside the app's files folder, the same folder
            // saveCache writes to.
            File cacheFile = getFileStreamPath(filename);
            String filePath = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) {
                // The deletion runs as a task whose callback does nothing, so its outcome is not
                // reported.
                FileDeleteTask task
                    = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                        }
                    });
                task.execute(filePath);
            }
            // Runs whether or not the file existed, so the name is marked not found and removed
            // from the registry, and true is returned.
            markNotFound(this, filename);
            registerCacheMap(filename, null);
            return true;
        }
        return false;
    }

    /**
     * Returns the part after the last '/' or, when there is none, after the last '\\'. For
     * example, x/y.mp3 gives y.mp3, C:\\a\\b.mp3 gives b.mp3, a name without a separator is
     * returned unchanged, and null gives "".
     */
    static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }
        int separatorIndex = filePath.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = filePath.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            filePath = filePath.substring(separatorIndex + 1);
        }
        return filePath;
    }

    /**
     * Writes map to the cache file filename in the app's files folder at once.
     */
    public static void saveCache(String filename, AudioCacheMap map) {
        // AudioCacheMap.context must be set first, which onCreate does. An IOException from
        // map.save ends the call with no signal to the caller.
        if (filename == null || filename.length() == 0 || map == null)
            return;
        try {
            map.save(new File(AudioCacheMap.context.getFilesDir(), filename));
        } catch (IOException ex) {}
    }

    /**
     * Unregisters the map of filename and detaches it from this service.
     */
    final void unloadFile(String filename) {
        // Listeners are cleared before the map is unregistered, so the map stops reporting to this
        // service even if other code still holds it.
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            map.cacheItemListener = null;
            map.deleteListener = null;
        }
        registerCacheMap(filename, null);
    }

    /**
     * The path of a cached file name in the cache folder.
     */
    public final String getFilePath(String filename) {
        // Returns "" after onDestroy has cleared the map.
        if (cacheMap == null)
            return "";
        else {
            return new File(cacheMap.getDirectory(), filename).getPath();
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Null for a null or empty name, or before the first registration has created the
        // registry.
        if (filename == null || filename.length() == 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // The registry is created on first use. Because ConcurrentHashMap rejects null values, a
        // null map is turned into a removal.
        if (filename == null || filename.length() == 0)
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Uses a preferences file named after the class's simple name; apply writes in the background,
     * so the call does not wait for the disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;
        String prefName = SHARED_PREFERENCES_FILE_NOT_FOUND_PREFIX + filename;
        SharedPreferences prefs =
            context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                                         Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(prefName, true);
                editor.apply();
            }
        }
    }

    /**
     * filename must not be null, since its length is read; an empty name gives false without
     * reading preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            String prefName = SHARED_PREFERENCES_FILE_NOT_FOUND_PREFIX + filename;
            SharedPreferences prefs =
                context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(prefName, false);
            }
        }
        return result;
    }

    /**
     * The notification is ongoing, alerts only once across updates and hides its timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                NOTIFICATION_CHANNEL_ID
            ).setContentTitle(getString(R.string.status_downloading))
             .setCategory(NotificationCompat.CATEGORY_SERVICE)
             .setSmallIcon(android.R.drawable.stat_sys_download)
             .setTicker("")
             .setOnlyAlertOnce(true)
             .setOngoing(true)
             .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is dropped once empty, so the null check in isDownloading also covers the empty
     * case.
     */
    private void removeDownloadingUri(String uri) {
        if (downloadingUris != null) {
            downloadingUris.remove(uri);
            if (downloadingUris.isEmpty())
                downloadingUris = null;
        }
    }

    /**
     * With two downloads started the counter is 2; the first result leaves 1 and the service stays
     * in the foreground, and the second reaches 0, saves if changed and removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The set is created on first use.
     */
    private void addDownloadingUri(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<String>();
        }
        downloadingUris.add(uri);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Order matters: AudioCacheMap.context must be set before any save, and broadcastManager
        // before any receiver is registered.
        super.onCreate();

        NetworkUtils.init(this);
        AudioCacheMap.context = getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE
        ));
        // Notification channels exist only on Android O and later; this one has low importance and
        // is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(
                    R.string.audio_manager_notification_channel
                ),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Attaching the status listener makes every status change of the current map produce a
        // broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(cacheMapListener);
        cacheMap.cacheItemListener = statusChangeListener;

        // Receivers are registered with LocalBroadcastManager only, so only broadcasts sent in
        // this process reach them.
        if (downloaderReceiver == null) {
            IntentFilter filter
                = new IntentFilter(BROADCAST_FILEDL_DOWNLOADED);
            filter.addAction(BROADCAST_FILEDL_DOWNLOADING);
            filter.addAction(BROADCAST_FILEDL_PROGRESS);
            filter.addAction(BROADCAST_FILEDL_CANCELLED);
            filter.addAction(BROADCAST_FILEDL_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter
                = new IntentFilter(BROADCAST_ACFS_SAVED);
            filter.addAction(BROADCAST_ACFS_CANCELLED);
            filter.addAction(BROADCAST_ACFS_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty name means no stale save can block startSaver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(BROADCAST_ACFL_LOADED);
            filter.addAction(BROADCAST_ACFL_FILE_NOT_FOUND);
            filter.addAction(BROADCAST_ACFL_CANCELLED);
            filter.addAction(BROADCAST_ACFL_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(BROADCAST_ACFU_SAVED);
            filter.addAction(BROADCAST_ACFU_CANCELLED);
            filter.addAction(BROADCAST_ACFU_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first. saveIfChanged must run before cacheMap is set to null,
        // because startSaver returns when the map is null.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.cacheItemListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are dereferenced without checks, so both must be non-null.
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to currentFilename; if both are empty, startSaver returns
            // without saving.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                fileName = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,
                                                          false);
            // With onlyIfChanged set, nothing is saved unless a status change is newer than the
            // last completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as the save action; loadFile ignores an empty name.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                fileName = currentFilename;
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Overwrite makes startDownload skip the in-cache check and download again.
            boolean forceDownload = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent =
                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, forceDownload, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFromCache(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public final void setItemStatus(String fromUri, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, state);
        }
    }

    final void loadFile(String filename) {
        // A repeat request for the name already loading is ignored.
        if (filename == null || filename.length() == 0 ||
                filename.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Set before the loader starts so its result broadcast can be matched to this request.
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    public final boolean hasItem(String fromUri) {
        // The lookups below answer from the current map, or return false, "" or CacheItem.empty()
        // when there is none.
        if (cacheMap == null)
            return false;
        else {
            return cacheMap.hasItem(fromUri);
        }
    }

    public final boolean isInCache(String fromUri) {
        if (cacheMap == null)
            return false;
        else {
            return cacheMap.isInCache(fromUri);
        }
    }

    public final String getCachePath(String fromUri) {
        if (cacheMap == null)
            return "";
        else {
            return cacheMap.getCachePath(fromUri);
        }
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap == null)
            return CacheItem.empty();
        else {
            return cacheMap.getItem(fromUri);
        }
    }

    private void saveIfChanged() {
        // Saves under currentFilename; while that is empty, startSaver returns.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    final void saveFile(String filename) {
        // Saves unconditionally, writing the current map under whatever name is given.
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null)
            return;
        // A name already being saved is not started again.
        if (filename.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is registered under that name
        // before the start.
        registerCacheMap(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        // Taken before the start, so the completed save counts from this moment.
        saveStartTime = System.currentTimeMillis();
        // On Android O and later, a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    final void setCurrentFile(String filename, boolean merge) {
        // With no map registered, an empty map is installed, registered and loaded; otherwise the
        // registered map is adopted, absorbing the previous current map when merge is true.
        // currentFilename is set last in both cases.
        AudioCacheMap cm = getCacheMap(filename);
        if (cm == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.cacheItemListener = statusChangeListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            cm.deleteListener = cacheMapListener;
            cm.cacheItemListener = statusChangeListener;
            if (merge && cacheMap != null && cm != cacheMap)
                cm.merge(cacheMap);
            cacheMap = cm;
        }
        currentFilename = filename;
    }

    // deletes the local copy of a cached item and keeps the item in ready state
    public final boolean deleteFromCache(final String fromUri) {
        // Returns false with no map, an empty URI, no network connection, or an item that is not
        // in the cache.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 ||
                !NetworkUtils.isConnected())
            return false;
        // Returns true when the delete task was started, and also when the path is empty or the
        // file is already gone; in those cases no DELETED broadcast is sent.
        if (cacheMap.isInCache(fromUri)) {
            final String filePath = cacheMap.getCachePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File localFile = new File(filePath);
                if (localFile.exists()) {
                    FileDeleteTask task
                        = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // stay in ready state
                                    cacheMap.setInCache(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheState.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    String errorMessage
                                        = getString(R.string.unable_to_delete_file,
                                                        filePath);
                                    broadcastError(fromUri, errorMessage);
                                }
                            }
                        });
                    // The result arrives later through the callback, which updates the item and
                    // broadcasts DELETED or an error.
                    task.execute(filePath);
                    return true;
                } else {
                    // stay in ready state
                    cacheMap.setInCache(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    private void sendSetDownloaded(String cacheFileName, String fromUri, String filePath, Intent originalIntent) {
        // if we're not using current cache, tell others that an
        // item has been downloaded
        if (cacheFileName == null ||
            cacheFileName.isEmpty()) {
            return;
        }
        if (fromUri == null ||
            fromUri.isEmpty()) {
            return;
        }
        if (filePath == null ||
            filePath.isEmpty()) {
            return;
        }

        Intent updaterIntent =
            new Intent(
                ACTION_SET_DOWNLOADED,
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
            );

        // pass on the extras of the original broadcast
        if (originalIntent != null) {
            // All extras of the downloader broadcast, such as the autoplay flag and its pending
            // intent, are copied first, and the three keys below are then added or overwritten.
            updaterIntent.putExtras(originalIntent.getExtras());
        }

        updaterIntent.putExtra(
            EXTRA_AUDIO_CACHE_FILENAME,
            cacheFileName
        );
        updaterIntent.putExtra(
            EXTRA_KEY,
            fromUri
        );
        updaterIntent.putExtra(
            EXTRA_PATH,
            filePath
        );

        // Started as a foreground service, like the saver in startSaver.
        ContextCompat.startForegroundService(
            this,
            updaterIntent
        );
    }

    /* Queues a download of fromUri unless it is already being
       downloaded or, without forceDownload, already cached. */
    public final boolean startDownload(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already in flight returns before the counter is raised, so a repeat request does
        // not change activeDownloads.
        if (isDownloading(fromUri)) {
            return true;
        }

        android.app.Notification notification =
            getNotificationBuilder()
                .setContentText("")
                .build();

        // Counted before the argument checks below, and balanced by finishDownload when a result
        // for this URI arrives, or at once when the checks end the call. Every call shares one
        // notification id, so only one foreground notification is shown.
        activeDownloads++;
        // The foreground notification starts before the checks, so each early return must call
        // finishDownload, as the three below do.
        startForeground(
            R.id.audio_download_notification,
            notification
        );

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            finishDownload();
            return false;
        }
        // When the recorded file still exists, the item is set to READY, ALREADY_IN_CACHE is
        // broadcast and no download starts; a missing file falls through to a new download.
        if (!forceDownload && cacheMap.isInCache(fromUri)) {
            // see if the file still exists
            String filePath = cacheMap.getCachePath(fromUri);
            File localFile = new File(filePath);
            if (localFile.exists()) {
                cacheMap.setStatus(fromUri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, filePath);
                broadcastManager.sendBroadcast(intent);
                finishDownload();
                return true;
            }
        }
        // Offline requests end here and return false.
        if (!NetworkUtils.isConnected()) {
            finishDownload();
            return false;
        }
        // The item is queued, the cache directory is created, and a new path is recorded before
        // the downloader starts, so the path sent below is the new one.
        cacheMap.setStatus(fromUri, CacheState.QUEUED);
        File audioDirectory = new File(cacheMap.getDirectory());
        audioDirectory.mkdirs();
        String filePath = cacheMap.newCachePath(fromUri);
        cacheMap.setCachePath(fromUri, filePath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getCachePath(fromUri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tagging with currentFilename lets the downloader receiver match the result even if the
        // current file has changed since then.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (pendingIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
        // forceDownload affects only the in-cache check above; the downloader is always given
        // false here.
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        startService(intent);
        // Recording the URI lets a later result for it finish this counted download even when that
        // result is not tagged with the current file.
        addDownloadingUri(fromUri);

        return true;
    }

    public final boolean download(String fromUri) {
        // A plain download: no forced download, no autoplay and no pending intent.
        return startDownload(fromUri, false, false, null);
    }


    public final void setItemProgress(String fromUri, int progress) {
        // Progress and in-cache updates are ignored after onDestroy has cleared the map.
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemInCache(String fromUri, boolean inCache) {
        if (cacheMap != null) {
            cacheMap.setInCache(fromUri, inCache);
        }
    }

    final boolean isDownloading(String fromUri) {
        // False for a null URI or while no download is tracked.
        return downloadingUris != null && fromUri != null &&
            downloadingUris.contains(fromUri);
    }

    private boolean hasUnsavedChanges() {
        // With lastChangeTime 1500 and lastSaveTime 1000 this is true; with both at their starting
        // value of 0 it is false.
        return lastChangeTime > lastSaveTime;
    }

    final void broadcastError() {
        // Generic error with an empty file extra and no message.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String errorMessage) {
        // Puts the text under EXTRA_FILE rather than EXTRA_ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String fromUri, String errorMessage) {
        // Carries both the URI and the message, which the downloader receiver and the delete paths
        // supply.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        // Sent for downloads of the current file and for downloads the updater confirmed into
        // another file's map.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String filePath) {
        // Sent when the downloader reports that a transfer has begun.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        // Sent after a map deletion or a deleteFromCache task succeeds.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        // Sent only for the save whose name matched savingFileName.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Sent for a load of the current or loading file, or after a merge load.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Shared by cancelled saves and cancelled loads; only the file name tells them apart.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_FILE_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
