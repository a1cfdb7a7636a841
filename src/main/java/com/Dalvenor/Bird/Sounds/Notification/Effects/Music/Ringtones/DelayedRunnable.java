/*
 * Repeats a task on a Handler: the wrapper runs the task, then reposts itself, and stop() drops
 * whatever post is pending.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/** Runs a task every delay milliseconds on the main thread once posted, until stop(). */
public class DelayedRunnable {
    /**
     * A Handler built without a Looper uses the looper of the thread that constructs this object.
     */
    final Handler handler = new Handler();
    final long delay = 500L;
    boolean running;
    final Runnable runnable;

    DelayedRunnable(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task finishes makes the period the task's own run time plus
                // delay, not a fixed 500 ms.
                handler.postDelayed(this, delay);
            }
        };
    }

    void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
