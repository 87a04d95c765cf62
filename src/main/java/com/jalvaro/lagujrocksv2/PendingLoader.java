package com.jalvaro.lagujrocksv2;

/** A cache map load that is waiting to start. */
public class PendingLoader
{
}
