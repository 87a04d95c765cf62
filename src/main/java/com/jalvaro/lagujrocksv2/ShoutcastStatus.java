package com.jalvaro.lagujrocksv2;

/** The status a live stream's server reports on its 7.html page. */
public class ShoutcastStatus
{
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    public static ShoutcastStatus empty() { return EMPTY; }

    public String getSongTitle() { return songTitle; }
}
