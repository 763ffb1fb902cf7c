/*
 * Repeats a task every second on a Handler by having one Runnable re-post itself. Start and stop
 * share that Runnable, so removeCallbacks can find it.
 */
package com.jalrarex.common;

import android.os.Handler;

/**
 * Runs a task on the given handler once a second, from one second after startTimerTask() until
 * stopTimerTask(). It can be started again after stopping.
 */
public class TimerUtil {
    private static final long PERIOD = 1000;
    private Handler handler;
    private Runnable tick;

    public TimerUtil(final Handler handler, final Runnable task) {
        this.handler = handler;
        this.tick = new Runnable() {
            @Override
            public void run() {
                // The next tick is queued first, so a stopTimerTask() inside the task removes it.
                handler.postDelayed(this, PERIOD);
                task.run();
            }
        };
    }

    public void startTimerTask() {
        // Dropping any tick already queued keeps a second start from running two chains of ticks
        // side by side.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD);
    }

    public void stopTimerTask() {
        handler.removeCallbacks(tick);
    }
}
