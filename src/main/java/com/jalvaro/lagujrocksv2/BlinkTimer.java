package com.jalvaro.lagujrocksv2;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every intervalMillis while running is true. The owner posts task once and sets
 * running; the task then re-posts itself until running is cleared.
 */
public class BlinkTimer
{
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable task;

    public BlinkTimer(final Runnable tick)
    {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
