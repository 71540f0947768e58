/*
 * Repeats its task on the main thread every 500 ms: tick runs it and reposts itself while running
 * is set, and stop clears the flag and drops any pending tick.
 */
package com.zenbevex.family;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between start() and stop().
 */
final class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Without this guard a second start would begin a second tick chain, running the task
        // twice per interval.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
