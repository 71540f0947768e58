/*
 * Downloads one file per request on the IntentService worker thread, using FileFetcher, and
 * reports each stage as a local broadcast. Every broadcast copies the request's extras, so
 * receivers can match it to their request. A cancel request is handled on the main thread in
 * onStartCommand while a download may still be running. It is matched against the URI and
 * timestamp of the current download in volatile fields. A match sets the service's cancelled flag
 * and the listener's flag. The listener then returns true from onProgress, and onHandleIntent
 * reports the download as cancelled instead of downloaded.
 */
package com.zenbevex.family;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Action of a request that stops the current download instead of starting a new one.
     */
    private static final String ACTION_CANCEL = "com.zenbevex.family.FileDownloader.action.CANCEL";

    /**
     * Broadcast action names, sent through LocalBroadcastManager, so only receivers in this app
     * process get them.
     */
    private static final String FILETRANSFER_ACTION_DOWNLOADING = "com.zenbevex.family.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILETRANSFER_ACTION_DOWNLOADED = "com.zenbevex.family.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILETRANSFER_ACTION_PROGRESS = "com.zenbevex.family.FileDownloader.broadcast.PROGRESS";
    private static final String FILETRANSFER_ACTION_CANCELLED = "com.zenbevex.family.FileDownloader.broadcast.CANCELLED";
    private static final String FILETRANSFER_ACTION_ERROR = "com.zenbevex.family.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys, read from incoming requests and written into outgoing broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.zenbevex.family.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.zenbevex.family.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.zenbevex.family.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.zenbevex.family.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenbevex.family.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.zenbevex.family.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.zenbevex.family.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.zenbevex.family.extra.TOTAL_BYTES";
    private static final String EXTRA_MESSAGE = "com.zenbevex.family.extra.ERROR_MESSAGE";

    /**
     * Set in onCreate, and used by every broadcast method.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Replaced for each download, and read on the main thread to flag cancellation.
     */
    ProgressListener progressListener;

    // identifies the current download when matching cancel requests
    private volatile String fromUri;
    /**
     * A value of 0 means no timestamp was given, and then the timestamp check passes.
     */
    private volatile long timestamp;
    /**
     * Written on the main thread and read on the worker thread after the download returns, so it
     * is volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true; // prevent last-second "DOWNLOADED"
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null here, and then it goes straight to the base class.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String intentFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // For example, with a current timestamp of 400, a cancel stamped 500 or 400
                // matches and one stamped 300 does not, so a stale cancel leaves a newer download
                // running. If either side is 0, the check passes.
                boolean timestampsMatch = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;

                // A cancel with no FROM_URI extra matches whatever is running. An empty URI never
                // matches. Any other URI must equal the current one and pass the timestamp check.
                if (intentFromUri != null && (intentFromUri.length() == 0
                        || !intentFromUri.equals(this.fromUri) || !timestampsMatch)) {
                        // non-match; don't cancel
                } else {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast names the current download's URI and carries the cancel
                    // intent's extras.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents still go through the base class, so they are queued and later reach
        // onHandleIntent, which passes them over.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was already acted on in onStartCommand, so here it is only skipped.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Set before the download starts, so that cancel requests arriving during it can be
        // matched.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is missing.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Returns null after an error has already been broadcast. Throws IllegalArgumentException
        // when no file name can be guessed.
        File down = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The flag is checked first, so a download that completes after a matching cancel is
        // reported as cancelled and not as downloaded.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (down != null) {
           broadcastDownloaded(fromUri, down.getAbsolutePath(), intent);
        }
    }

    /**
     * Resolves the destination, holds a Wi-Fi lock while FileFetcher runs, and returns the
     * destination file. An IOException is broadcast as an error and gives null.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
            final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File dest = new File(toPath);
        // For a directory, the file name is guessed from the URL: a toPath of /data/dl and a URL
        // ending in photo.jpg give /data/dl/photo.jpg.
        if (dest.isDirectory()) {
            final String fname = URLUtil.guessFileName(fromUri, null, null);
            if (fname != null) {
                dest = new File(dest, fname);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file is returned without a downloading broadcast, yet onHandleIntent still
        // broadcasts it as downloaded.
        if (!overwrite && dest.exists()) {
            return dest;
        }

        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

        try {
            if (wl != null) {
                // keep Wi-Fi awake while downloading
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (final UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            final String destPath = dest.getAbsolutePath();
            broadcastDownloading(fromUri, destPath, sourceIntent);
            // The listener keeps a copy of the request, so progress broadcasts carry its extras,
            // and the field lets a cancel reach it.
            progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
            FileFetcher.download(fromUri, dest, acceptHeader, unacceptableMimeTypes, progressListener);
            return dest;
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            broadcastError(fromUri, ioe.getMessage(), sourceIntent);
        } finally {
            // Runs on success, on IOException and on any runtime exception, so the lock is never
            // left held.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

        return null;
    }

    /**
     * FileFetcher calls back into this class during a transfer. It keeps the total size for buffer
     * sizing and progress broadcasts, and it reports cancellation through the return value of
     * onProgress.
     */
    final class ProgressListener implements FileFetcher.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        /**
         * Set on the main thread by a cancel request or by onDestroy, and read on the download
         * thread.
         */
        volatile boolean cancelled;

        ProgressListener(final String fromUri, final Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public void setTotalBytes(final long total) {
            totalBytes = total;
        }

        @Override
        public int getBufferSize() {
            // return max of 2MB, or 5% of file size
            return Math.max(((int) (totalBytes * 0.05)), 2 * 1024 * 1024);
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // Progress broadcasts stop once cancelled, and the return value tells FileFetcher that
            // a cancel was requested.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }

    private void broadcastDownloading(final String fromUri, final String toPath, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(FILETRANSFER_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // carry over extras from the source Intent
        if (sourceIntent != null) {
            // Extras are copied before the own keys are set, so the resolved FROM_URI and TO_PATH
            // replace any values in the request.
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(FILETRANSFER_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // carry over extras from the source Intent
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastProgress(final String fromUri, long transferred, long total, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(FILETRANSFER_ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // carry over extras from the source Intent
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, transferred);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastCancelled(final String fromUri, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(FILETRANSFER_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // carry over extras from the source Intent
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String message, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(FILETRANSFER_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // carry over extras from the source Intent
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message can be null, since it comes from the exception message or from a string
        // resource.
        intent.putExtra(EXTRA_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
