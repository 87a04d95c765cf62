package com.jalvaro.lagujrocksv2;

/** A background task that the screen may still cancel. */
public interface PendingTask
{
    boolean cancel(boolean mayInterruptIfRunning);
}
