/*
 * Runs in the background through ActivityDialogTask, opening a MediaMetadataRetriever on the first
 * argument: either an AssetFileDescriptor's byte range or a string path or URL. It copies artist,
 * album and year into a new TrackInfo, turning missing tags into empty strings. Any IOException or
 * RuntimeException gives null, and the retriever is released in every case.
 */
package com.zenbevex.family;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, given by its URI or as an asset, into a TrackInfo; the result
 * is null when the file can't be read.
 */
final class ReadTagsTask extends ActivityDialogTask<Object> {
    ReadTagsTask(OnResultListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read, and any non-asset argument is cast to String;
            // another type throws a ClassCastException, which the catch below turns into a null
            // result.
            if (sources[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor asset = (AssetFileDescriptor) sources[0];
                try {
                    retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    // The descriptor is closed once the retriever has been given its range, even
                    // when setDataSource throws.
                    asset.close();
                }
            } else {
                retriever.setDataSource((String) sources[0], new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
