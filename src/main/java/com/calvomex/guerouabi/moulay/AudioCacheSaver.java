package com.calvomex.guerouabi.moulay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that file in the app's files
 * folder, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.calvomex.guerouabi.moulay.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.calvomex.guerouabi.moulay.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.calvomex.guerouabi.moulay.extra.FILENAME";

    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException ex) {
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The notification of a cache file service in the foreground, on AudioCacheService's channel.
     */
    static android.app.Notification foregroundNotification(android.content.Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build();
    }
}
