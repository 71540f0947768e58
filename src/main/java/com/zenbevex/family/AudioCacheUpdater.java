package com.zenbevex.family;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that isn't the current one: the track's file and its
 * DOWNLOADED status. Answers SAVED, CANCELLED or ERROR with the key and path, and with the extras
 * of the download it was given (autoplay among them).
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showWorking(this);
        String filename = intent.getStringExtra("com.zenbevex.family.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenbevex.family.extra.KEY");
        String path = intent.getStringExtra("com.zenbevex.family.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            // A map that isn't registered is read from its file, or started empty at the default
            // size when there is no file. Either one is written back but not registered.
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and flag are set before the status, so a status listener already sees the item
            // downloaded.
            cacheMap.setFilePath(key, path);
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // When cancelled, nothing is written, and a registered map keeps the change in memory
            // only.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                cacheMap.writeFile(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent res = new Intent("com.zenbevex.family.AudioCacheUpdater.broadcast." + result);
        res.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request go back, so a receiver gets the same key, path and autoplay
        // values.
        res.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(res);
    }
}
