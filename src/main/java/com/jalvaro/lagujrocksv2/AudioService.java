/*
 * Screens send action intents that onStartCommand turns into play, pause, stop, previous and next.
 * Every new track goes through prepare, which builds a fresh MediaPlayer, picks its source,
 * prepares it asynchronously and broadcasts the change. The player's listeners then start the
 * track, move to the next one or fail. Playlists loaded on a worker thread reach the running
 * service through the static instance field and are posted to the main thread. Each state change
 * is copied into the playlist and sent as a local broadcast, and the bound cache service supplies
 * local files for downloaded tracks.
 */
package com.jalvaro.lagujrocksv2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** Plays a playlist with MediaPlayer; bound by the screens and started with their requests. */
public class AudioService extends Service
{
    /**
     * Preparing lasts from prepareAsync until onPrepared; pause can turn it into Paused before the
     * player is ready.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.jalvaro.lagujrocksv2.audio.action.";
    private static final String EXTRA_PREFIX = "com.jalvaro.lagujrocksv2.extra.";
    private static final String BROADCAST_PREFIX = "com.jalvaro.lagujrocksv2.broadcast.";
    /**
     * Used both when creating the channel in onCreate and when building the notification on O and
     * later.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the playlist manager's calls. */
    static volatile AudioService instance;

    /** The track to play: the one playing, or the one to start once a pending playlist arrives. */
    public int currentIndex;
    /**
     * Null until setPlaylist is called or a pending start's playlist arrives; prev, next and play
     * do nothing while it is null.
     */
    private Playlist playlist;
    /**
     * Set when a play request names a playlist other than the current one; cleared when that
     * playlist arrives or when its load intent is canceled.
     */
    private boolean startPending;
    /** The id of the playlist a pending start waits for. */
    private String pendingPlaylistId;
    private PlayerState playerState = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * A new player for each track; release sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    /** Whether mediaPlayer has finished preparing its track. */
    private boolean prepared;
    /**
     * True only when the last source was a remote or live uri rather than an asset or cached file.
     */
    private boolean streaming;
    /**
     * Null until the cache service connects and again after it disconnects; setDataSource then
     * streams every remote track.
     */
    private AudioCacheApi audioCache;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // An unhosted bind gives no binder.
            audioCache = service instanceof ServiceBinder ? (AudioCacheApi) ((ServiceBinder) service).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCache = null;
        }
    };

    /** A newer version of a playlist, loaded on the playlist manager's worker thread. */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        postPlaylist(playlist);
    }

    /** A playlist expanded from its resources on the playlist manager's worker thread. */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        postPlaylist(playlist);
    }

    private static void postPlaylist(final Playlist newPlaylist)
    {
        // Moves the playlist onto the main thread, where onStartCommand and the player callbacks
        // also change it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read once into a local; when the service has been destroyed before the post
                // runs, the playlist is dropped.
                AudioService service = instance;
                if (service != null) {
                    service.takePlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * Starts a pending track once its playlist arrives; otherwise a newer version of the playlist
     * being played replaces it and keeps the playing track current.
     */
    private void takePlaylist(Playlist newPlaylist)
    {
        // Example: play track 3 of playlist "b" while "a" plays sets currentIndex 3 and
        // pendingPlaylistId "b"; when "b" arrives here, play(3) starts it.
        if (startPending && ObjectUtils.equal(newPlaylist.id, pendingPlaylistId)) {
            startPending = false;
            playlist = newPlaylist;
            play(currentIndex);
        }
        else if (newPlaylist.matches(playlist)) {
            // Finds the playing track by address, so tracks added before it move the index: a
            // track at 2 becomes 3 after one is inserted at 0. When it is not found, the new
            // playlist keeps its own currentIndex.
            for (int ii = 0; ii < newPlaylist.size(); ++ii) {
                if (AudioItem.isSameItem(newPlaylist.getItem(ii), currentItem)) {
                    newPlaylist.currentIndex = ii;
                    break;
                }
            }
            // Carries the state over so the replacing playlist reports what the player is doing.
            newPlaylist.playerState = playerState;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // audioCache is filled only once the connection calls back, so tracks started before then
        // stream from their uri.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        // Cleared first so playlists posted after destruction find no service.
        instance = null;
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A null id, or the id of the current playlist, plays within the playlist already
            // held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: have it loaded and start the track when it arrives.
                currentIndex = index;
                pendingPlaylistId = playlistId;
                startPending = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // The start now waits in startPending until takePlaylist receives a
                        // playlist with this id; without a load intent it keeps waiting.
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        // A canceled intent will load nothing, so the wait is dropped;
                        // currentIndex and pendingPlaylistId keep their values.
                        startPending = false;
                    }
                }
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPrevAction().equals(action)) {
            // Before the first track with nothing to wrap to, the current track starts again.
            if (playlist != null) {
                if (playlist.previous()) {
                    changeTrack();
                }
                else {
                    seekTo(0);
                }
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /** Resumes the track when paused on it, else prepares it. */
    private void play(int index)
    {
        if (playlist == null || !playlist.canPlay(index)) {
            return;
        }
        // The same paused track resumes instead of being prepared again; if it was paused before
        // preparing finished, going back to Preparing lets onPrepared start it.
        if (playerState == PlayerState.Paused && mediaPlayer != null
                && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            if (prepared) {
                start();
            }
            else {
                setState(PlayerState.Preparing);
            }
        }
        else {
            prepare(index);
        }
    }

    /** Plays the playlist's current track after prev or next; while stopped only the list moves. */
    private void changeTrack()
    {
        // The playlist has already moved; setting Stopped again only rebroadcasts the state so the
        // screens show the new track.
        if (playerState == PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        else {
            prepare(playlist.currentIndex);
        }
    }

    private void prepare(int index)
    {
        // Releasing first keeps a single player alive and resets prepared for the new track.
        release();
        playlist.setCurrentIndex(index);
        // The service's index and the playlist's are kept in step.
        currentIndex = index;
        currentItem = playlist.getItem(index);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // Keeps the CPU awake during playback with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // A pause while preparing keeps the track paused.
                if (playerState == PlayerState.Preparing) {
                    start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // advance decides, from the repeat and shuffle modes, whether another track
                // follows; when none does, stop also ends the service.
                if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                    prepare(playlist.currentIndex);
                }
                else {
                    stop();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion.
                fail();
                return true;
            }
        });
        try {
            setDataSource(currentItem);
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
            return;
        }
        // Preparing asynchronously keeps the main thread free; onPrepared runs later on this
        // thread, after the state below is already Preparing.
        mediaPlayer.prepareAsync();
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", currentItem.title));
    }

    /**
     * An asset plays from its file descriptor (under the playlist's folder when set), a track in the
     * audio cache from its file, anything else from its uri.
     */
    private void setDataSource(AudioItem item) throws IOException
    {
        // Reset for each track; only the uri fallback at the end can set it.
        streaming = false;
        if (item.isAssetFile()) {
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
            // uses the uri alone.
            String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + '/' + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            finally {
                // MediaPlayer holds its own reference to the file, so the descriptor can be closed
                // once setDataSource returns.
                descriptor.close();
            }
            return;
        }
        // Only REMOTE items are looked up, and the cached file is used only while it still exists;
        // otherwise the track streams.
        if (audioCache != null && item.isCacheable() && audioCache.isInCache(item.uri)) {
            String path = audioCache.getFilePath(item.uri);
            if (path != null && new File(path).exists()) {
                mediaPlayer.setDataSource(path);
                return;
            }
        }
        mediaPlayer.setDataSource(item.uri);
        // LIVE and REMOTE sources count as streaming, while a FILE uri does not.
        streaming = item.isRemote();
    }

    private void start()
    {
        mediaPlayer.start();
        setState(PlayerState.Playing);
        // The service runs in the foreground only while playing, showing the notification for the
        // current track.
        startForeground(R.id.audio_player_notification, buildNotification());
    }

    private void pause()
    {
        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
            // Before preparing finishes there is nothing to pause on the player, and the Paused
            // state stops onPrepared from starting it.
            if (prepared) {
                mediaPlayer.pause();
            }
            setState(PlayerState.Paused);
            // false keeps the notification showing while paused.
            stopForeground(false);
        }
    }

    private void stop()
    {
        release();
        setState(PlayerState.Stopped);
        stopForeground(true);
        // Ends the started state; screens that are still bound keep the service alive.
        stopSelf();
    }

    /** Stops and tells the screens that the current track cannot be played. */
    private void fail()
    {
        // currentItem survives release, so the error message can still name the track that failed.
        stop();
        send(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, currentItem.title)));
    }

    private void release()
    {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    /** Tapping it opens the playlist's screen, or the app's launch screen when it names none. */
    private Notification buildNotification()
    {
        Intent intent;
        // The playlist's className is taken as a full class name within this package.
        if (playlist.className != null) {
            intent = new Intent().setClassName(this, playlist.className);
        }
        else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it to the
        // latest target.
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setContentText(playlist.title)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private void setState(PlayerState state)
    {
        playerState = state;
        if (playlist != null) {
            // Mirrored into the playlist so whoever holds the playlist sees the same state.
            playlist.playerState = state;
        }
        send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name()));
    }

    private void send(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public void setStartPending(boolean startPending) { this.startPending = startPending; }

    public PlayerState getPlayerState() { return playerState; }

    public boolean hasTrack() { return currentItem != null && playerState != PlayerState.Stopped; }

    public String getCurrentTitle() { return currentItem != null ? currentItem.title : getString(R.string.no_track); }

    public AudioItem getCurrentItem() { return currentItem; }

    /**
     * -1 until the track is prepared, since the player has no position or duration before then.
     */
    public int getPosition() { return prepared ? mediaPlayer.getCurrentPosition() : -1; }

    public int getDuration() { return prepared ? mediaPlayer.getDuration() : -1; }

    public boolean isPlaying() { return playerState == PlayerState.Playing; }

    public boolean isPaused() { return playerState == PlayerState.Paused; }

    public boolean isPreparing() { return playerState == PlayerState.Preparing; }

    public boolean isStreaming() { return streaming; }

    /** Seeks the prepared track and tells the screens the new position. */
    public void seekTo(int position)
    {
        // Seeks made before the track is prepared are ignored and not broadcast.
        if (prepared) {
            mediaPlayer.seekTo(position);
            send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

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

    /**
     * The same strings that onStartCommand compares each request's action with.
     */
    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    public String getStopAction() { return ACTION_PREFIX + "STOP"; }

    public String getPrevAction() { return ACTION_PREFIX + "PREV"; }

    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }
}
