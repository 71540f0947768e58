/*
 * Loads one saved cache map on the IntentService's worker thread, taking the file name from the
 * FILENAME extra, and hands the map to AudioCacheService unless the service was destroyed while
 * reading. The outcome goes out as a local broadcast whose action ends in the result word. The
 * MERGE_AND_DELETE extra is copied back unchanged (false when absent), so the receiver decides
 * what to do with the loaded map.
 */
package com.zenbevex.family;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and registers its map under the file's name. Answers LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the file name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenbevex.family.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheMap.readFile(this, filename);
            // Checked after the read, so a map read after the service was destroyed is never
            // registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, which it extends; a missing file is an expected answer
            // and is not logged.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result word is appended to the action, e.g.
        // "com.zenbevex.family.AudioCacheLoader.broadcast.LOADED".
        Intent res = new Intent("com.zenbevex.family.AudioCacheLoader.broadcast." + result);
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.FILENAME", filename);
        res.putExtra("com.zenbevex.family.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zenbevex.family.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(res);
    }
}
