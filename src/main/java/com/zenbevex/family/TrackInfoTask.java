package com.zenbevex.family;

/**
 * A request for a track's info that runs while the wait dialog shows.
 */
interface TrackInfoTask {
    /**
     * This matches the signature of Future.cancel and AsyncTask.cancel, so either kind of task
     * fits without an adapter.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
