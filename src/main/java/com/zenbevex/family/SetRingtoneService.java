/*
 * Handles one intent at a time on the IntentService worker thread. It picks the public sound
 * folder for the requested RingtoneManager type and downloads a remote track to a temporary file
 * in the cache directory. It then copies the bytes into shared storage and records the resulting
 * URI as the default for that type. A local broadcast carrying the type reports the outcome.
 */
package com.zenbevex.family;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Locale;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it (an asset, a
 * file on the device or a remote file) into the public folder of that kind of sound, through the
 * media store from Android 10 on, and sets it as the default. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.zenbevex.family.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.zenbevex.family.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.zenbevex.family.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays the error action unless every step up to setting the default succeeds.
        String action = "com.zenbevex.family.SetRingtoneService.ERROR";
        File download = null;
        try {
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("not a file");
            }
            // Any type other than alarm or notification, including the ringtone type, goes to the
            // ringtones folder.
            String dirName = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The name is everything after the last slash of the URI, so a URI ending in
            // /music/bell.mp3 gives bell.mp3, which names both the temporary download and the
            // copy.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            if (item.isRemote()) {
                download = new File(getCacheDir(), name);
                FileFetcher.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), NO_PROGRESS);
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
            // At most one of these three flags is true, the one matching the requested type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // Reads the downloaded copy when there is one; otherwise the asset or device file is
            // opened directly.
            try (InputStream in = (download != null) ? new FileInputStream(download) : open(item, folder)) {
                if (Build.VERSION.SDK_INT >= 29) {
                    // the media store writes the public folders itself
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                    // From Android 10 on, the insert creates the entry first, and the bytes are
                    // then written through its URI.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new IOException("the media store refused " + name);
                    }
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        copy(in, out);
                    }
                } else {
                    // Before Android 10 the file is written straight into the public folder, which
                    // is created if needed, and only afterwards registered with the media store by
                    // its absolute path.
                    File dir = Environment.getExternalStoragePublicDirectory(dirName);
                    File dest = new File(dir, name);
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("unable to create " + dir);
                    }
                    try (OutputStream out = new FileOutputStream(dest)) {
                        copy(in, out);
                    }
                    values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(dest.getAbsolutePath()), values);
                    if (uri == null) {
                        // If the media store gives no entry, the default is set to the file URI
                        // itself.
                        uri = Uri.fromFile(dest);
                    }
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = "com.zenbevex.family.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (download != null) {
                // Runs on success and failure alike, so no temporary download is left in the cache
                // directory.
                download.delete();
            }
        }
        Intent res = new Intent(action);
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra(EXTRA_RINGTONE_TYPE, type);
        // Sent whether the work succeeded or not; the extra tells the receiver which kind of sound
        // the answer is about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(res);
    }

    /** An asset (under the folder, when there is one) or a file on the device. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is put in front of the asset path: folder sounds and uri bell.mp3
            // open sounds/bell.mp3.
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        // A file: URI is turned into its path; anything else is used as a path as it stands.
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Tries Android's extension map first, then the JDK's guess from the name, and falls back to
     * audio/mpeg; for example, BELL.OGG is looked up as ogg.
     */
    private static String mimeTypeOf(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(name);
        }
        return (mimeType != null) ? mimeType : "audio/mpeg";
    }

    /**
     * Ignores the reported sizes and progress, and asks for 64 KiB buffers, the same size copy
     * uses.
     */
    private static final FileFetcher.ProgressCallback NO_PROGRESS = new FileFetcher.ProgressCallback() {
        @Override
        public void setTotalBytes(long total) {
        }

        @Override
        public int getBufferSize() {
            return 64 * 1024;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            return false;
        }
    };
}
