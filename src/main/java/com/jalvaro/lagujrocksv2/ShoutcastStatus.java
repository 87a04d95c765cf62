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

    /**
     * Reads a 7.html page, whose text inside its tags is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The song title is all that follows the sixth comma, commas included. Null when the page has
     * fewer fields or a count is not a number.
     */
    static ShoutcastStatus parse(String html)
    {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastStatus status = new ShoutcastStatus();
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.serverStatus = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        status.songTitle = fields[6].trim();
        return status;
    }
}
