package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval while running is set, for a label that blinks.
 * The owner starts it by posting runnable after interval and setting running, and stops it by
 * removing runnable from handler and clearing running.
 */
class BlinkTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Milliseconds between two runs of the task. */
    public long interval = 500;
    public boolean running;
    /** Runs the task, then posts itself again while running. */
    public final Runnable runnable;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
