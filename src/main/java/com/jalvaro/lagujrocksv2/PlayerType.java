package com.jalvaro.lagujrocksv2;

/** How the player gets its audio: streamed from where the track lives. */
public enum PlayerType
{
    STREAM
}
