/*
 * Runs each intent in turn on the IntentService worker thread. It reads the named cache file from
 * the app's files folder and registers the loaded map with AudioCacheService. It then reports the
 * outcome as one of three local broadcasts.
 */
package com.calvomex.guerouabi.moulay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's files folder and registers its map under that
 * name with AudioCacheService. The result broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.calvomex.guerouabi.moulay.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.calvomex.guerouabi.moulay.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.calvomex.guerouabi.moulay.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.calvomex.guerouabi.moulay.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.calvomex.guerouabi.moulay.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // getFileStreamPath resolves the bare name inside the files folder. A missing file gets
        // its own broadcast, so receivers can tell an absent file from one that failed to load.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                // load throws IOException for a line without five tab-separated fields, an unknown
                // state or a non-numeric progress, so a bad file registers nothing.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file));
                action = BROADCAST_LOADED;
            } catch (IOException ex) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false and is only passed through; this service neither merges nor
        // deletes.
        result.putExtra(EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
