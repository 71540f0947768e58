package com.zenbevex.family;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it into the
 * public folder of that kind of sound and sets it as the default. Answers RINGTONE_SET or ERROR.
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
        String action = "com.zenbevex.family.SetRingtoneService.ERROR";
        try {
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("not a file");
            }
            File dir = Environment.getExternalStoragePublicDirectory(
                    (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("unable to create " + dir);
            }
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            File dest = new File(dir, name);
            copy(item, folder, dest);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, (uri != null) ? uri : Uri.fromFile(dest));
            action = "com.zenbevex.family.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent res = new Intent(action);
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(res);
    }

    /** Copies an asset (under the folder, when there is one), a local file or a remote file. */
    private void copy(AudioItem item, String folder, File dest) throws IOException {
        if (item.isRemote()) {
            FileFetcher.download(item.uri, dest, "audio/*", Collections.singletonList("text/html"),
                    new FileFetcher.ProgressCallback() {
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
                    });
            return;
        }
        String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(path)
                : new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
