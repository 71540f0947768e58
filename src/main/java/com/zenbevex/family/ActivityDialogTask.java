package com.zenbevex.family;

import android.os.AsyncTask;

/**
 * A background task whose result goes to a screen that waits for it with a dialog.
 */
abstract class ActivityDialogTask<P> extends AsyncTask<P, Void, Object> implements TrackInfoTask {
    interface OnResultListener {
        void onResult(Object result);
    }

    private final OnResultListener listener;

    ActivityDialogTask(OnResultListener listener) {
        this.listener = listener;
    }

    /**
     * onPostExecute runs on the main thread, so the listener may update the waiting screen's views
     * directly.
     */
    @Override
    protected void onPostExecute(Object result) {
        listener.onResult(result);
    }
}
