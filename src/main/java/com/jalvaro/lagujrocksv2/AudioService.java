package com.jalvaro.lagujrocksv2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist with MediaPlayer; bound by the screens and started with their requests. */
public class AudioService extends Service
{
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.jalvaro.lagujrocksv2.audio.action.";

    /** The running service, for the playlist manager's calls. */
    static volatile AudioService instance;

    /** The track to play: the one playing, or the one to start once a pending playlist arrives. */
    public int currentIndex;
    private Playlist playlist;
    private boolean startPending;
    private PlayerState playerState = PlayerState.Stopped;
    private AudioItem currentItem;

    public static void onPlaylistLoaded(Playlist playlist) { }

    public static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioService>(this);
    }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public void setStartPending(boolean startPending) { this.startPending = startPending; }

    public PlayerState getPlayerState() { return playerState; }

    public boolean hasTrack() { return currentItem != null && playerState != PlayerState.Stopped; }

    public String getCurrentTitle() { return currentItem != null ? currentItem.title : getString(R.string.no_track); }

    public AudioItem getCurrentItem() { return currentItem; }

    public int getPosition() { return -1; }

    public int getDuration() { return -1; }

    public boolean isPlaying() { return playerState == PlayerState.Playing; }

    public boolean isPaused() { return playerState == PlayerState.Paused; }

    public boolean isPreparing() { return playerState == PlayerState.Preparing; }

    public boolean isStreaming() { return false; }

    public void seekTo(int position) { }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    public String getStopAction() { return ACTION_PREFIX + "STOP"; }

    public String getPrevAction() { return ACTION_PREFIX + "PREV"; }

    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }
}
