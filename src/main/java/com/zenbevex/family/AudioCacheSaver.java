/*
 * Saves the cache map registered under the FILENAME extra on the IntentService's worker thread,
 * after putting the service in the foreground with a notification. The map is written through
 * AudioCacheMap.writeFile, and the outcome goes out as a local broadcast whose action ends in
 * SAVED, CANCELLED or ERROR. ERROR covers both a missing map and a failed write. AudioCacheUpdater
 * reuses showWorking for its own notification.
 */
package com.zenbevex.family;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file, and answers SAVED, CANCELLED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, a cache worker shows it while it works. */
    static void showWorking(Service service) {
        // Both cache workers use the same notification id and the "audio_cache" channel, so they
        // share a single notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called for every intent before its work starts.
        showWorking(this);
        String filename = intent.getStringExtra("com.zenbevex.family.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered or the write throws.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.writeFile(this, filename);
                // If the service was destroyed meanwhile, the file is still written, and only the
                // reported word changes to CANCELLED.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // E.g. "com.zenbevex.family.AudioCacheSaver.broadcast.SAVED".
        Intent res = new Intent("com.zenbevex.family.AudioCacheSaver.broadcast." + result);
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(res);
    }
}
