package com.calvomex.guerouabi.moulay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calvomex.guerouabi.moulay.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one, and saves that file. The SAVED or ERROR broadcast carries the intent's
 * extras on.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.calvomex.guerouabi.moulay.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.calvomex.guerouabi.moulay.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.calvomex.guerouabi.moulay.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calvomex.guerouabi.moulay.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.calvomex.guerouabi.moulay.extra.KEY";
    private static final String EXTRA_PATH = "com.calvomex.guerouabi.moulay.extra.PATH";

    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_SAVED;
        try {
            // A map still registered under the name is the newest; else the file is read.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            File file = getFileStreamPath(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            map.setCachePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setInCache(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            map.save(file);
        } catch (IOException ex) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
