package com.obrevik.nussadanraramp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every delayMillis once its task is posted, until stopped.
 */
public class DelayedRunner {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public long delayMillis = 500;
    public boolean running;

    public DelayedRunner(final Runnable runnable) {
        // The wrapper re-posts itself after each run while running is true. stop both removes a
        // pending post and ends the chain.
        task = new Runnable() {
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
