/*
 * Repeats a given task on the main thread every half second from start() until stop(), by posting
 * a self-rescheduling runnable to a main-looper handler.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every INTERVAL_MS between start() and stop(); the screens use it
 * to blink the current-time label while playback is paused.
 */
public class BlinkController {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task runs keeps the single chain going until stop removes it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts (or restarts) the ticks; the first one comes after one interval. */
    public void start() {
        // Removing first keeps a repeated start from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
