package com.zenbevex.family;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, the SHOUTCAST server's /7.html: current listeners, stream
 * status, peak, maximum and unique listeners, bitrate and song title, comma-separated. A page that
 * can't be read is reported as error -1, a page that isn't a status page as -3; either is followed
 * by a null result.
 */
final class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {
    interface Listener {
        void onTrackResult(ShoutcastInfo shoutcastinfo);

        void onTrackError(String uri, int error);
    }

    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private final Listener listener;
    private String uri;
    private int error;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // The URI is kept so that onPostExecute can report it with an error.
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Each timeout is 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // the server sends its status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                page = Playlist.readText(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREADABLE;
            return null;
        }

        // HTML tags are stripped first. The limit of 7 keeps commas inside the title, so
        // "5,1,10,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error = ERROR_NOT_STATUS_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The error is reported before the null result.
        if (info == null) {
            listener.onTrackError(uri, error);
        }
        listener.onTrackResult(info);
    }
}
