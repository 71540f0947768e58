package com.zenbevex.family;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its listener whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleted(boolean deleted);
    }

    private final DeleteListener listener;

    public DeleteFileTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a call with no paths throws.
        File file = new File(paths[0]);
        // A file that was already gone counts as deleted, so a second delete of the same path
        // still reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread.
        listener.onDeleted(deleted);
    }
}
