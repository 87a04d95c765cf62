package com.jalvaro.lagujrocksv2;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one each call. */
public class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
