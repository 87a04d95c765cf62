/*
 * Shows a list of audio tracks, drives playback through a bound AudioService and keeps a bound
 * AudioCacheService's per-track records in step with that list. The playlist is either built at
 * once from resource arrays or requested from Audio519247_PlaylistManager, which answers with
 * local broadcasts that swap in the loaded or expanded playlist and hand it to the audio service.
 * onStart binds both services and registers three local receivers, and onStop saves, cancels,
 * unbinds and unregisters them in turn. Playback state flows back through AudioServiceReceiver
 * into the seek bar, title, buttons and list. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlist.
 */
package com.jalvaro.lagujrocksv2;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is also the track list's select and context-menu listener, so taps and long-presses
 * in TrackListAdapter end up in onTrackSelected, onTrackContextMenu and onContextItemSelected
 * here.
 */
public class Audio519247 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectListener,
        TrackListAdapter.OnTrackContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance; isParentReachable uses it to ask whether the "material" theme
     * feature is on for this activity.
     */
    static private AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * These flags gate both which context-menu entries onTrackContextMenu adds and whether
     * onContextItemSelected acts; none of them is reassigned in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true; // applies only to the option menu item

    /**
     * Position of this class name in the activity_000_classes array, found once in onCreate and
     * left at -1 when no entry matches; ActivityNames uses it to build the fallback share text.
     */
    int activityIndex = -1;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle; they must differ
     * from each other and from any id the base class handles in its own onCreateDialog.
     */
    private static final int DialogTrackInfo          = 2;
    private static final int DialogGettingTrackInfo   = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it sits
     * apart from the permission request codes 1 to 3, which reuse the sound type numbers.
     */
    private static final int CHECK_WRITE_SETTINGS = 50;

    /**
     * Both keys live in the getAppPreferences file and hold enum constant names, which
     * getShuffleMode and getRepeatMode turn back into enums with valueOf.
     */
    private final String prefKeyPlaylistMode = "PLAYLIST_MODE"; // remember the most recently used playlist mode so it may be restored
    private final String prefKeyRepeatMode = "REPEAT_MODE"; // remember the most recently used repeat mode so it may be restored

    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;
    private String statusText;

    /**
     * Null until onServiceConnected and again after onDestroy; most handlers check it because
     * clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between cacheConnection's onServiceConnected and onStop or a disconnect; onStop
     * uses it to decide whether unbindService is needed.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started when the cache service connects, because the task reads audioCacheService; onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Everything the track info dialog shows is held in these fields rather than in the views, so
     * onSaveInstanceState can store them and the managed dialog can be refilled after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means the progress dialog is pending, and it
     * is saved as a parcelable so onCreate can see the fetch was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; kept so onDestroy and the progress dialog's cancel listener can cancel
     * it, and cleared as soon as a result arrives.
     */
    PendingTask infoTask;
    /**
     * Last live-stream URI whose status request returned nothing; volatile because the remote
     * task's callback writes it, and later requests for the same URI skip the network and show an
     * empty status.
     */
    volatile String lastBadUri;
    /**
     * True when a saved playlist file exists, so the list comes from the playlist manager; this
     * enables saving in onStop and the reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0, after which it is
     * cleared.
     */
    private boolean refreshPending;
    /**
     * Set while the activity is handing over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view shows the refresh spinner; null when the menu has not been built
     * yet or the item was removed because no refresh is needed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spin requested while refreshItem was null, so onCreateOptionsMenu can start it
     * once the item exists.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh menu item is kept; true for playlists that come from the manager and can
     * be re-expanded.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingLoader pendingLoader;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context-menu group
     * ids) and track index carried across permission dialogs and the settings screen; -1 means
     * nothing pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared with serviceBound in onStop, so a second onStart during a
     * pending bind does not bind again.
     */
    private boolean serviceBinding = false; // binding is in progress
    /**
     * Visibility the blinker will apply on its next run; flipped every run so the current time
     * alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Main-thread handler used to move info-task results onto the UI thread before dialogs are
     * touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; whichever of
     * onServiceConnected or refreshPlaylistView consumes it resets it to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; the cast assumes AudioService
            // bound with a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // A paused track of this playlist makes the current time blink, the same cue
            // AudioServiceReceiver gives when a Paused broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinker();
            }

            // Three cases: the service holds a non-empty playlist matching ours, so we adopt the
            // service's instance and both sides share one object with its index and state; the
            // service holds nothing, so ours is handed over; or it is playing some other playlist,
            // which is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlistInProgress = audioService.getPlaylist();
                if (playlistInProgress != null && playlistInProgress.size() != 0) {
                    if (playlist.matches(playlistInProgress)) {
                        playlist = playlistInProgress;
                        // currentIndex is reset to 0 and startPending cleared every time a
                        // playlist is handed to or adopted from the service; the same pair appears
                        // wherever this class calls setPlaylist.
                        audioService.currentIndex = 0;
                        audioService.setStartPending(false);
                        // The adapter must be pointed at the adopted instance too, otherwise the
                        // list would keep drawing the old object while playback updates the shared
                        // one.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlistInProgress);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;
                    audioService.setStartPending(false);
                }
                // A track requested by the launching intent takes priority over a pending refresh;
                // both flags are cleared so refreshPlaylistView does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons are redrawn from the stored preference modes now that the service may have
            // brought its own playlist.
            updateModeIcons();
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service's map and current file name are read and changed directly from
            // here, on the main thread.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Before the shared cache file becomes current, a map still loaded under another
            // non-empty file name is registered and saved under that old name so its records are
            // not lost; with no current file name, setCurrentFile gets true, after saving it gets
            // false, and with no map loaded it also gets false.
            final String newFilename = "audio_cache.dat";
            if (newFilename.length() > 0) {

                if (audioCacheService.audioCacheMap != null) {
                    if (!newFilename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile(newFilename, true);
                        }
                        else {
                            AudioCacheService.registerMap(audioCacheService.currentFilename, audioCacheService.audioCacheMap);
                            audioCacheService.saveToCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(newFilename, false);
                        }
                    }
                }
                else {
                    audioCacheService.setCurrentFile(newFilename, false);
                }
            }

            // A per-activity cache file that exists and is not already current is handed to
            // AudioCacheLoader with MERGE_AND_DELETE set, so its records are folded into the
            // shared cache file.
            final String filename = "Audio519247_cache.dat";
            if (filename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, filename)
                    && !filename.equals(audioCacheService.currentFilename)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.jalvaro.lagujrocksv2.extra.FILENAME", filename);
                intent.putExtra("com.jalvaro.lagujrocksv2.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The sync task needs both the playlist and the bound cache service, so it is started
            // only here; its activity field is set before execute because doInBackground reads it
            // straight away.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio519247.this;
            cacheSyncTask.execute();
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache service's reference is not cleared, only the bound flag, so onStop skips
            // unbindService after a disconnect.
            pendingLoader = null;
        }
    };


    /**
     * On each run the task shows or hides the current time and flips blinkOn; startBlinker posts
     * it and stopProgressTimer removes it, both through the timer's handler, task and running
     * fields.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        }
    );


    /**
     * Polls the playback position; it reposts itself one second later only while the service is
     * playing, so pausing, stopping or onStop setting seekBar to null ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public void run()
        {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the seek bar gets -1, which a
                // SeekBar clamps to its minimum, and the clock shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = formatTime(position);
                    setCurrentTime(time);
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };


    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio519247_activity_title);
    }

    /*---------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class's onCreate calls setContentView(), so the views looked up below come from
        // audio_main.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set action bar title
        setToolbarTitle(R.string.Audio519247_activity_title);

        // setup music controls
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls layout is inflated into the stub; with NO_ID as inflated id the
        // inflated root keeps whatever id its own layout gives it.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(ViewStub.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setup recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when list items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // find the position of this class in the activity class list
        if (activityIndex == -1) {
            // Each array entry is a class name relative to the package, so "Audio519247" matches
            // getClass().getName() once the package name and a dot are put in front; the first
            // match wins.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            for (int ii = 0, len = classNames.length; ii < len; ++ii) {
                if (className.equals(prefix + classNames[ii])) {
                    activityIndex = ii;
                    break;
                }
            }
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // A track info dialog that was showing, or a fetch that was in progress, counts as
            // "getting track info", which below forces the saved playlist to be reloaded with a
            // maximum age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means the info fetch was cut off; onPrepareDialog restarts
            // it when the managed progress dialog is shown again.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle puts it back into the view as well as into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The default of -1 means no auto-play; any index from 0 up is played once the service
            // or the playlist is ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;
        // While the manager is not already loading, either a saved playlist is requested and
        // arrives later through PlaylistManagerReceiver, or the playlist is built at once from the
        // four resource arrays.
        if (!Audio519247_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                // list will be populated after playlist loads
                refreshNeeded = true;
                // The max age is one day, or 0 while track info is shown or pending.
                loadPlaylist(
                    showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS
                );
            }
            else {
                // populate list immediately
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is used by expandPlaylist, so a list built from resources and one
                // expanded by the manager describe the same playlist.
                builder.id = "Audio519247/playlist_958527_804629_519247";
                builder.state = Playlist.PlaylistBuilder.BuildState.FROM_RESOURCES;
                Resources res = getResources();
                builder.setTracks(
                    res.getStringArray(R.array.Audio519247_track_files),
                    res.getStringArray(R.array.Audio519247_track_titles),
                    res.getStringArray(R.array.Audio519247_track_descriptions),
                    res.getStringArray(R.array.Audio519247_track_types)
                );
                // Modes come from the stored preferences, so a rebuilt list starts with the user's
                // last shuffle and repeat choice.
                builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is still loading, a fresh start derives the expandable and refresh
            // flags from whether a saved file exists; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }
            // An expansion already in progress gets its spinner back; the result will arrive as
            // PLAYLIST_EXPANDED.
            if (Audio519247_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
                // keep existing list
            }
        }

        // Hardware volume keys in this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up ads
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Current display rotation, recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // apply default theme colors
        applyThemeColor(-1);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Read on every start so a preference change made in another screen takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, guarded by the audio service flags so repeated onStart
        // calls do not bind twice; the cache binding is undone separately in onStop through
        // cacheBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.jalvaro.lagujrocksv2.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.jalvaro.lagujrocksv2.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers use LocalBroadcastManager, so only broadcasts sent inside this process reach
        // them; onStop unregisters and nulls each one, which lets these null checks register them
        // again on the next start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvaro.lagujrocksv2.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvaro.lagujrocksv2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvaro.lagujrocksv2.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvaro.lagujrocksv2.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvaro.lagujrocksv2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvaro.lagujrocksv2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvaro.lagujrocksv2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first connection audioService is null, so this shows the idle state with
        // no_track until onServiceConnected refreshes it.
        updatePlaybackUi();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onRestart()
    {
        // Only playlists from the manager are reconsidered: an EXPANDED status starts a new
        // expansion, a SAVED status reloads a file up to a day old, and other statuses leave the
        // list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio519247_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // allow up to 1 day for saved playlist to be used
            }
        }
    }


    /** asks the playlist manager to expand the playlist */
    private void expandPlaylist()
    {
        // The playlist passed to setLoadedPlaylist carries only the id, type, modes and class
        // name; the manager receives the track arrays as resource ids and the file name, and
        // answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519247_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio519247/playlist_958527_804629_519247";
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio519247_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.jalvaro.lagujrocksv2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519247_track_files);
        intent.putExtra("com.jalvaro.lagujrocksv2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519247_track_titles);
        intent.putExtra("com.jalvaro.lagujrocksv2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519247_track_descriptions);
        intent.putExtra("com.jalvaro.lagujrocksv2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519247_track_types);
        intent.putExtra("com.jalvaro.lagujrocksv2.PlaylistManager.extra.FILENAME", "Audio519247_playlist.json");
        // The result is saved to the playlist file by the manager, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.jalvaro.lagujrocksv2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }


    private void loadPlaylist(long maxAgeMills)
    {
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver fall back to expandPlaylist.
        Intent intent = new Intent("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.action.LOAD", null, this, Audio519247_PlaylistManager.class);
        intent.putExtra("com.jalvaro.lagujrocksv2.PlaylistManager.extra.FILENAME", "Audio519247_playlist.json");
        intent.putExtra("com.jalvaro.lagujrocksv2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills);
        startService(intent);
    }


    private void savePlaylist()
    {
        // The intent carries only the file name; the playlist itself goes through the static
        // setLoadedPlaylist, which must happen before startService so the manager finds it.
        Intent intent = new Intent("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.action.SAVE", null, this, Audio519247_PlaylistManager.class);
        intent.putExtra("com.jalvaro.lagujrocksv2.PlaylistManager.extra.FILENAME", "Audio519247_playlist.json");
        Audio519247_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }


    private void savePosition()
    {
        if (layoutManager != null) {
            // -1 is returned when no row is fully visible, for example with an empty list, so the
            // stored index falls back to 0; refreshPlaylistView scrolls back to this value.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        // Cleared on every pause so only a handover that directly precedes recreation leaves it
        // set.
        retainingInstance = false;
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so the list in
        // memory does not overwrite a newer result still being written.
        if (playlistExpandable && !Audio519247_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both views are looked up again lazily later; with seekBar null the progress updater
        // stops reposting itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }


    @Override
    protected void onDestroy()
    {
        // Cancels any running info fetch before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared ThemeHelper whether the "material" feature is on for this activity.
        return themeHelper.isEnabledFor(this, "material");
    }


    @Override
    protected boolean isDetailActivity() { return false; }


    @Override
    public String[] getParentClassNamesArray() {
        // Same array as onCreate's index lookup, offered to the base class as the list of parent
        // class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // A background of -1 means no swatch colour, so the controls keep their current
        // background; the text colour is always passed on, and applyThemeColor treats -1 as "read
        // it from the toolbar theme".
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /*---------------------------------------------------------------------*/


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Every key written here is read back in onCreate; the scroll position is read from the
        // live dialog view only while the info dialog is showing.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar with its icon;
        // otherwise it is removed so it cannot be selected.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh item stays, so startRefreshSpin can expand its
        // action view; a spin requested before the menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpin();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The check mark follows the stored mode; every shuffle mode other than SEQUENTIAL checks
        // the "on" item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // Each repeat mode maps to its own submenu item; repeat_mode_off is also the
                // starting value if no case matches.
                switch (mode) {
                    case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
                    case OFF        : menuId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
                }
                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = false;

        // Items that leave handled false, the two shuffle items included, are passed on to super
        // and the method returns false when super also declines them.
        switch (id) {

            case R.id.goto_current_track:
                // Answers with a toast and takes no other action.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored first so the expanded list reopens at the same row
                // when it arrives.
                savePosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio519247");
                Analytics.logView("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                {
                    // Share text is chosen in order: the service's current title wrapped in
                    // listening_to (skipped when it is the no_track text), with the URI of a
                    // remote item appended after a space; else the local playlist's current item;
                    // else listening_to around the activity name.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getCurrentTitle();
                        if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (text.length() == 0) {
                        String activityName = ActivityNames.getActivityName(this, activityIndex);
                        text = getString(R.string.listening_to, activityName);
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through startService with the service's own stop action rather
                    // than a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Repeat items count as handled only when a playlist exists; without one they fall
            // through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onTrackContextMenu adds each entry with the track index as item id and the action as
        // group id, so the id says which track and the group says what to do; an id of -1 is left
        // to super.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId()) {

            case 1:
                // Setting a sound needs the write-settings permission first; if it is missing,
                // requestWriteSettings opens the system screen and onActivityResult continues with
                // the stored pending values.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;

            case 4:
                // Like the toolbar share, but for the long-pressed track; an empty text from
                // buildNowPlayingText falls back to the activity name.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String activityName = ActivityNames.getActivityName(this, activityIndex);
                                text = getString(R.string.listening_to, activityName);
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            intent = shareIntent;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Only the pending item is set here; the fetch itself starts in onPrepareDialog
                // when the progress dialog is shown.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DialogGettingTrackInfo);
                    }
                }
                break;

            case 11: {
                // Download-and-play skips missing, non-cacheable and live items; the service is
                // told to play this track, from this playlist, once the download's pending intent
                // fires.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive()) {
                        break;
                    }
                    // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                    // because pending intents differing only in extras would otherwise be matched
                    // to an earlier one and carry its old extras.
                    int index = RequestCodes.next();
                    String pendingTitle = audioItem.title;
                    Intent autoPlayIntent = new Intent("com.jalvaro.lagujrocksv2.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.jalvaro.lagujrocksv2.extra.TRACK_INDEX", trackIndex);
                    autoPlayIntent.putExtra("com.jalvaro.lagujrocksv2.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        autoPlayIntent.putExtra("com.jalvaro.lagujrocksv2.extra.PLAYLIST_ID", playlist.id);
                    }
                    autoPlayIntent.putExtra("com.jalvaro.lagujrocksv2.extra.PLAYLIST_MANAGER_PREFIX", Audio519247_PlaylistManager.getActionPrefix());
                    if (pendingTitle != null && !pendingTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.jalvaro.lagujrocksv2.extra.TITLE", pendingTitle);
                    }
                    // The wrapped load intent lets the audio service reload this playlist file
                    // itself if it no longer holds the playlist when the download finishes.
                    Intent loadIntent = Audio519247_PlaylistManager.createLoadIntent(this, "Audio519247_playlist.json");
                    autoPlayIntent.putExtra("com.jalvaro.lagujrocksv2.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, index, autoPlayIntent, 0);
                    if (pendingAutoPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // With the cache service bound the download is requested directly; otherwise a
                    // DOWNLOAD intent starts the service and carries the same autoplay pending
                    // intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, pendingAutoPlayIntent);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.jalvaro.lagujrocksv2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.jalvaro.lagujrocksv2.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.jalvaro.lagujrocksv2.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                        startService(downloadIntent);
                    }
                    Analytics.logEvent("Audio", "Play", "Audio519247");
                }
                break;
            }

            case 12: {
                // Plain download with AUTOPLAY false, with the same skip rules as the
                // download-and-play case.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.jalvaro.lagujrocksv2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.jalvaro.lagujrocksv2.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service and only acts when the cached state is
                // QUEUED or DOWNLOADING; FileDownloader receives the URI, the current time and the
                // current cache file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService.audioCacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState cacheState = audioCacheService.audioCacheMap.getState(uri);
                            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.jalvaro.lagujrocksv2.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.jalvaro.lagujrocksv2.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.jalvaro.lagujrocksv2.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }

            case 14: case 15:
                // Both groups start the chosen track the same way as a tap on the row.
                playTrack(trackIndex);
                Analytics.logEvent("Audio", "Play", "Audio519247");
                break;

            case 16:
                // Pause acts only when the service is playing this playlist and the index can be
                // played; otherwise the item is consumed with no effect.
                if (audioService == null || playlist == null || !(playlist.matches(audioService.getPlaylist())
                        && playlist.canPlay(trackIndex)))
                {
                    break;
                }
                audioService.currentIndex = 0;
                audioService.setStartPending(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;

            case 17:
                if (audioService == null || playlist == null || !(playlist.matches(audioService.getPlaylist())
                        && playlist.canPlay(trackIndex)))
                {
                    break;
                }
                audioService.currentIndex = 0;
                audioService.setStartPending(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;

            // Restarting the position: when the service plays this playlist, seekTo(0) applies to
            // the service's current track and the stored progress for trackIndex is reset;
            // otherwise only the stored progress is reset, which needs the bound cache service.
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean refresh = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex)) {
                    audioService.currentIndex = 0;
                    audioService.setStartPending(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    refresh = true;
                }
                else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: {
                // Deletion goes through the bound cache service, or through a DELETE intent when
                // it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(audioItem.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.jalvaro.lagujrocksv2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when its enabled flag or a
        // null check stopped it from acting.
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // The settings screen's resultCode is not used; whether the permission is now granted
            // is checked directly, and a refusal drops the pending request.
            case CHECK_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Builds title plus optional details in parentheses, then wraps the result in listening_to.
     * Example: title "Intro", artist "Band", no album, year "1999" gives "Intro (Band, 1999)",
     * followed by a space and the URI if the item is remote. With no title the URI is used alone,
     * remote or not. An empty result is returned unwrapped so callers can detect it.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                text = title;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        if (haveYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }


    private void setSoundWithPermission(int ringtoneType, int trackIndex)
    {
        // The request is stored before any check so the rationale dialog and
        // onRequestPermissionsResult can finish it; it is cleared only after the sound has been
        // set directly.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED)
        {
            // Group ids 1 to 3 become the RingtoneManager types; any other value sets nothing but
            // still clears the pending fields.
            switch (ringtoneType) {
                case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // After the rationale dialog, OK requests the permission using the stored sound type
            // as request code; cancel or back clears the pending request.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio519247.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            );
        }
        else {
            // The sound type doubles as the request code so onRequestPermissionsResult knows which
            // sound to set.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types passed to requestPermissions; the grant arrays
        // are empty when the request was interrupted, so length is checked first, and other codes
        // go to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including for codes handed to
        // super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }


    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        // Stored first so onActivityResult can finish the request after the settings screen
        // returns.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen show this app's
                            // write-settings switch.
                            permIntent.setData(Uri.parse("package:com.jalvaro.lagujrocksv2"));
                            startActivityForResult(permIntent, CHECK_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel)
    {
        // Both buttons share the onYes listener, which tells them apart by the which argument;
        // back or an outside touch goes to onCancel instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onYes);
        builder.setNegativeButton(android.R.string.cancel, onYes);
        builder.setOnCancelListener(onCancel)
            .create().show();
    }


    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission is granted at install, so no check is
        // needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true;
    }


    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for ringtones; each failure shows a toast and stops.
     * SetRingtoneService does the work and reports back through broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int index, int soundType)
    {
        // Read-only storage does not pass here.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                        Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jalvaro.lagujrocksv2.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.jalvaro.lagujrocksv2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.jalvaro.lagujrocksv2.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    private String getSoundTypeLabel(int soundType)
    {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException, and setAsSound only passes those three.
        int labelId = -1;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: labelId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: labelId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: labelId = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(labelId);
    }


    public void onClick(View v)
    {
        if (v == null) return;

        // Any view id not listed, whether or not it has this listener, hits the default and is
        // ignored.
        switch (v.getId()) {

            default: break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.play:
                if (audioService != null) {
                    // Pressing play always hands this playlist to the service and starts at the
                    // local current index, or 0 with no playlist.
                    audioService.setPlaylist(this.playlist);
                    audioService.currentIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jalvaro.lagujrocksv2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalvaro.lagujrocksv2.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio519247");
                }
                break;

            case R.id.prev:
                // When the service is playing this playlist it moves to the previous track itself;
                // otherwise only the local selection moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // MANUAL tells the playlist the move was user-driven rather than the end
                        // of a track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between the two modes and shows a toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Each press moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, then
                // back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;

        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and reused until removeDialog; the info dialog's
        // view is kept in trackInfoView, and OK or cancel clears showingTrackInfo so it is not
        // restored after recreation.
        switch (id) {
            case DialogTrackInfo: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DialogGettingTrackInfo:
                // The progress dialog's cancel stops the running task and removes the dialog so
                // the next request builds a fresh one; with no task running, cancelling clears
                // nothing.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DialogGettingTrackInfo);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, including when the framework restores managed dialogs after
        // recreation, so all content comes from the trackInfo fields and pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DialogTrackInfo:
                // The title always shows, with a placeholder if empty; each other section hides
                // its heading, divider and text when its field is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    View headingView, lineView;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        }
                        else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout, when
                                // the ScrollView knows its content height; trackInfoScrollY is 0
                                // for a new dialog and the saved offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case DialogGettingTrackInfo: {
                // Three fetch paths: a live stream asks RemoteTrackInfoTask for its status unless
                // it is the last URI that failed; an asset is read through its file descriptor;
                // any other item is read from its URI path. Results are posted to handler so
                // dialog changes happen on the main thread.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String uri = audioItem.uri;
                        if (isDifferentFromLastBad(uri)) {
                            pendingTrackItem = audioItem;
                            RemoteTrackInfoTask.Callbacks callbacks =
                                new RemoteTrackInfoTask.Callbacks()
                                {
                                    @Override
                                    public void onRemoteTrackInfo(ShoutcastStatus status)
                                    {
                                        // A null status records this URI as bad and is replaced by
                                        // the empty status, so the dialog still opens and the next
                                        // request for this URI skips the network.
                                        if (status == null) {
                                            lastBadUri = audioItem.uri;
                                            status = ShoutcastStatus.empty();
                                        }
                                        showTrackInfo(audioItem, status);
                                    }
                                };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callbacks);
                            infoTask = task;
                            task.execute(uri);
                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastStatus.empty());
                        }
                    }
                    else {
                        pendingTrackItem = audioItem;
                        FileTrackInfoTask.Callbacks callbacks =
                            new FileTrackInfoTask.Callbacks()
                            {
                                @Override
                                public void onFileTrackInfo(final String title, final String artist, final String album, final String year) {
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DialogGettingTrackInfo);
                                                // The file's own title is preferred; an empty one
                                                // falls back to the playlist item's title, while
                                                // artist, album and year are shown as read.
                                                trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                                trackInfoArtist = artist;
                                                trackInfoAlbum = album;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DialogTrackInfo);
                                            }
                                        });
                                    }
                                }
                            };
                        if (audioItem.isAssetFile()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
                            infoTask = task;
                            try {
                                String filePath = audioItem.uri;
                                // Asset paths are relative to the playlist folder when it is set,
                                // so folder "music" and URI "a.mp3" open "music/a.mp3".
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filePath = assetFolder + '/' + filePath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                                task.execute(assetFileDescriptor);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DialogGettingTrackInfo);
                                            setTrackInfo(audioItem, ShoutcastStatus.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DialogTrackInfo);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileTrackInfoTask task = new FileTrackInfoTask(callbacks);
                            infoTask = task;
                            String filepath = audioItem.uri;
                            task.execute(filepath);
                        }
                    }
                }
                else {
                    // can't get file info
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DialogGettingTrackInfo);
                            }
                        });
                    }
                    Analytics.logView("Audio", "Show Track Info", "Error (AudioItem null)");

                }
                break;
            }
        }
    }


    private void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus status)
    {
        // Cleared on the calling thread so a second callback or a cancel sees no running task; the
        // dialog work is posted to the main thread.
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogGettingTrackInfo);
                    setTrackInfo(audioItem, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogTrackInfo);
                    // The label reads lastBadUri, so it says "Invalid" when this very URI just
                    // returned no status.
                    Analytics.logView("Audio", "Show Track Info",
                            isDifferentFromLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }


    private void setTrackInfo(AudioItem audioItem, ShoutcastStatus status)
    {
        String details;
        // A status counts as real when it is non-null and not the same object as
        // ShoutcastStatus.empty(); then the stream's song title goes under the item title after a
        // blank line, so "Radio" and "Song A" give "Radio", an empty line, and "Song A".
        if (status != null && status != ShoutcastStatus.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = status.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + status.getSongTitle()
                    : audioItem.title;
            // One line each for server state (any non-zero serverStatus reads as online), current
            // and unique listeners, peak, maximum and bitrate, joined by the system line
            // separator.
            details = new StringBuilder()
                    .append(getString(status.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            status.currentListeners, status.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            status.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            status.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            status.bitrate)).toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            details = "";
        }
        trackInfoShoutcast = details;
        // Stream details replace the file tags, so artist, album and year are emptied and their
        // sections hide in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }


    private void applyThemeColor(int themeColor)
    {
        // -1 means read the text colour of the toolbar theme; if that theme attribute does not
        // resolve, the previously stored themeColor stays.
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.inflateToolbar(this, themeId));
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }
        // The tint starts equal to the theme colour and is replaced by the toolbar theme's tint
        // when that theme resolves; the shuffle and repeat indicators use the tint, everything
        // else the theme colour.
        tintColor = this.themeColor;

        // use the toolbar theme's tint color, which may differ from the text color
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.inflateToolbar(this, themeId), this.themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
    }


    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, so the title survives
        // onSaveInstanceState and can be compared against no_track later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    private void setCurrentTime(String time)
    {
        // Looked up once and cached; onStop does not clear this one, unlike trackTitleView.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }


    private void setTotalTime(String time)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }


    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service only counts when it plays this playlist, so another screen's playback
        // shows the play button here.
        if (isPlaying && !isPlayingThisPlaylist()) {
            isPlaying = false;
        }
        // Exactly one of play and pause is visible at a time.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated presses replace the shown text instead of
            // queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The local playlist gets the new mode and, for SHUFFLE, a new order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service playlist takes the local shuffle order when the sizes agree or the service
        // list is empty, so both play in the same order; a local order of 10 and a service list of
        // 12 make the service shuffle on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse this activity's shuffle order when it fits the service playlist
                boolean copied = false;
                Playlist current = playlist;
                if (current != null && current.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || current.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored mode is what getShuffleMode reads back, so it also survives restarts
                // and list reloads.
                editor.putString(prefKeyPlaylistMode, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service, the local playlist, the icon and the stored preference all get the new
        // mode, and the toast shows only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKeyRepeatMode, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private static String formatTime(int milliseconds)
    {
        // Positions and durations from the service are milliseconds.
        return TimeUtils.formatMillis(milliseconds);
    }


    private boolean isPlayingThisPlaylist()
    {
        // The gate used across the class: no service, no playlist or a non-matching service
        // playlist all mean another playlist, or none, is playing.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }


    private boolean isAudioCacheFileAvailable(String filename)
    {
        // Needs the bound cache service as well as an existing file at the path.
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(filename).exists();
    }


    private boolean isDifferentFromLastBad(String uri)
    {
        // A null URI never counts as different, so it is treated like a known bad one.
        return uri != null && !uri.equals(lastBadUri);
    }


    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE hides the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on each call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // With no service, or the service on another playlist, the controls show an idle state:
        // disabled seek bar, zero times, the no_track title, no blinking and a redrawn list.
        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressTimer();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's title replaces the shown text only when nothing useful is shown, so a
            // status or error message set by a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getCurrentTitle());
            }
            String time = "0:00";
            int position;
            position = audioService.getPosition();
            // A position of -1 shows as 0 and 0:00; the same rule applies to the duration below.
            if (position != -1) {
                seekBar.setProgress(position);
                time = formatTime(position);
            }
            else {
                seekBar.setProgress(0);
            }
            setCurrentTime(time);
            position = audioService.getDuration();
            time = position != -1 ? formatTime(position) : "0:00";
            setTotalTime(time);
            // The progress updater is started only while playing; it keeps itself going from
            // there.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only when this playlist is playing; the
                    // clock follows the thumb either way.
                    if (!fromUser || audioService == null) return;
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String time = formatTime(progress);
                    setCurrentTime(time);
                }
                @Override
                public void onStartTrackingTouch(SeekBar bar) {}
                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            }
        );

        updatePlayPauseButtons(audioService.isPlaying());
    }


    private void resetSeekBar()
    {
        // Used when playback stops: the bar returns to 0 and the clock to 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    private void startBlinker()
    {
        if (blinker != null) {
            BlinkTimer timer = blinker;
            // The running flag keeps the blink task from being posted twice.
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.intervalMillis);
                timer.running = true;
            }
        }
    }


    private void stopProgressTimer()
    {
        // Removes the blink task and makes the current time visible again in case it was hidden
        // mid-blink; nothing happens while currentTimeView has not been found yet.
        if (blinker != null && currentTimeView != null) {
            BlinkTimer timer = blinker;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE); // in case currently hidden
        }
    }


    private void startRefreshSpin()
    {
        // Without the menu item the request is remembered and onCreateOptionsMenu starts the spin
        // later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }


    private void stopRefreshSpin()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops a spin request that has not started yet.
        startProgressPending = false;
    }


    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;
        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by savePosition, or the top when none is stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean playing = false;
            // An auto-play index plays when the service is still preparing or is paused on some
            // other playlist, and is cleared either way; otherwise only a pending refresh starts
            // track 0 under the same condition.
            if (autoPlayTrack >= 0) {
                playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !playing))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!refreshPending) {
                    return;
                }
                playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !playing))
                {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }


    /** hands the given playlist to the audio service, keeping the current track if possible */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The local playlist is compared field by field with the service's; a null local playlist
        // counts as different. When they differ and the service's playlist does not match the new
        // one, the service is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Static refresh on Playlist done before the comparison.
                Playlist.refreshState();
                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.playlistType, current.playlistType)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.className, current.className)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused if it points at the item actually playing;
                    // otherwise the playing item is looked up in the new list, first by equals and
                    // then by a case-insensitive URI match, and the first hit wins.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int ii = 0, size = newPlaylist.items.size(); ii < size; ++ii) {
                                    if (currentItem.equals(newPlaylist.items.get(ii))) {
                                        index = ii;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int ii = 0, size = newPlaylist.items.size(); ii < size; ++ii) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(ii).uri)) {
                                            index = ii;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the new list shows the right playing,
                // paused or stopped state once handed over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.currentIndex = 0;
        }
    }


    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // The stored name wins, with OFF as default when none is stored; valueOf throws on a
            // name that is not a RepeatMode constant, and the fallbacks below apply only when no
            // preferences object is returned.
            String s = prefs.getString(prefKeyRepeatMode, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF; // default repeat mode
            }
        }
        return repeatMode;
    }


    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Same rule as getRepeatMode: stored name first with SEQUENTIAL as default, and the
            // playlist or service only when there are no preferences.
            String s = prefs.getString(prefKeyPlaylistMode, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                // no playlist, so use default mode
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }


    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF shows the plain repeat icon in the tint colour, ONE_TRACK the repeat-one icon in the
        // theme colour, and ALL_TRACKS the plain icon with the theme colour applied by the final
        // setColorFilter.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) return;
        int color;
        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = themeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = themeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }


    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL resets the icon and uses the tint colour; SHUFFLE keeps the current drawable
        // and uses the theme colour, so the two states differ by colour alone.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) return;
        int color;
        switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;
            case SHUFFLE:
                color = themeColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }


    private SharedPreferences getAppPreferences()
    {
        // Modes go to this named file, while savePosition uses getPreferences, which is private to
        // this activity class.
        return getSharedPreferences("com.jalvaro.lagujrocksv2.AudioActivity", MODE_PRIVATE);
    }


    private void playTrack(int index)
    {
        // The item is looked up through the adapter's playlist, and playback needs both that item
        // and a service.
        if (playlist != null) playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null)
                : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.currentIndex = 0;
            audioService.setStartPending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalvaro.lagujrocksv2.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null; // force refresh
            // If not bound yet, the same PLAY intent is used to bind, and the UI refresh waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }


    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Group ids match the cases in onContextItemSelected and the item id is the track index;
        // the ringtone entry also needs telephony, and the info entry needs an item.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public void onTrackSelected(int trackIndex)
    {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        Analytics.logEvent("Audio", "Play", "Audio519247");
    }


    /**
     * Runs in the background to bring the cache records in line with files on disk and with
     * playback. A kept item whose file is gone loses its keep flag; a DOWNLOADED item becomes kept
     * if its file exists, or NONE if not. With a service, QUEUED items download on Wi-Fi, stale
     * PLAYING or STREAMING items become STOPPED, and the current item gets its live state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio519247 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                final String state = Environment.getExternalStorageState();
                // Read-only storage still counts, because only the existence of cached files is
                // checked.
                final boolean externalStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isWifi = ConnectivityUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When this playlist is not playing, a placeholder stands in for the
                        // current item; the playingThisPlaylist checks below keep it from matching
                        // any track.
                        currentItem = AudioItem.empty();
                    }
                    for (int trackIndex = 0, trackCount = activity.playlist.size();
                            trackIndex < trackCount && !isCancelled();
                            ++trackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        // URIs are normalized and compared ignoring case, so two spellings of the
                        // same address mark the same track as current.
                        boolean isCurrentPlayingItem = currentItem != null && audioItem.uri != null &&
                                currentItem.uri != null &&
                                AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.keep) {
                                boolean cachedFileAvailable =
                                        externalStorageAvailable &&
                                                activity.isAudioCacheFileAvailable(cacheItem.filePath);
                                if (!cachedFileAvailable) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileAvailable =
                                        externalStorageAvailable &&
                                                activity.isAudioCacheFileAvailable(cacheItem.filePath);
                                if (cachedFileAvailable) {
                                    activity.audioCacheService.setFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded only on Wi-Fi and only when cacheable
                            // and not live; the other branch stops items marked as playing that
                            // are no longer the current track of this playlist.
                            if (isWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !isCurrentPlayingItem))
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (playingThisPlaylist && isCurrentPlayingItem) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                // A current item that is neither playing nor paused, for example
                                // while preparing, keeps its cache state.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, playState);
                            changed = true;
                        }
                    }
                }
                else {
                    for (int trackIndex = 0, trackCount = activity.playlist.size();
                            trackIndex < trackCount && !isCancelled();
                            ++trackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.keep) {
                                boolean cachedFileAvailable =
                                        externalStorageAvailable &&
                                                activity.isAudioCacheFileAvailable(cacheItem.filePath);
                                if (!cachedFileAvailable) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileAvailable =
                                            externalStorageAvailable &&
                                                    activity.isAudioCacheFileAvailable(cacheItem.filePath);
                                    if (cachedFileAvailable) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returns whether any record changed, so onPostExecute redraws the list only when
            // needed.
            return changed;
        }

        /**
         * Nothing to undo on cancel; AsyncTask skips onPostExecute once cancelled.
         */
        @Override protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraws the list only if records changed and the activity still has its list view.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.jalvaro.lagujrocksv2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalvaro.lagujrocksv2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Answers the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
     * one, a missing file triggers an expansion, and errors stop the refresh spinner when the
     * failed step was an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: with a service whose playlist is null or matches the
                // old local one, the service is treated as using this playlist and later gets the
                // new one; no service counts as not using it.
                boolean serviceUsesThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    serviceUsesThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio519247_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The stored shuffle and repeat modes override those in the file, so the
                    // user's latest choice wins; the playlist is then saved again so the file
                    // carries them.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinker();
                    }
                }
                return;
            }
            if ("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt from resources by expanding.
                expandPlaylist();
                return;
            }
            if ("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    serviceUsesThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio519247_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Same swap as for a loaded playlist, but without savePlaylist, since
                    // expandPlaylist asked the manager to save after expanding; the spinner stops
                    // whether or not a playlist arrived.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                }
                stopRefreshSpin();
                return;
            }
            // ERROR statuses come as enum names, and valueOf throws on an unknown one; only
            // ERROR_EXPANDING stops the spinner.
            if (!"com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.jalvaro.lagujrocksv2.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Updates the controls from the service's local broadcasts, all of which are ignored unless
     * the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.jalvaro.lagujrocksv2.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.STATE");
                // The state extra must be a PlayerState constant name; valueOf throws on anything
                // else, including null.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState) {

                    // Preparing already shows the pause button and the new title, and resets the
                    // clock, before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // A full refresh resets the seek bar maximum and restarts the progress
                    // updater; blinking stops.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;

                    case Stopped:
                        // A stop resets the bar and clears any title other than no_track, so the
                        // last track name does not linger.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressTimer();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so rows can show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.jalvaro.lagujrocksv2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jalvaro.lagujrocksv2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = formatTime(seekPosition);
                    setCurrentTime(time);
                }
            }
            else if ("com.jalvaro.lagujrocksv2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; other text is replaced by an empty title when
                // playback is stopped and a real title is already shown.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            }
            else if ("com.jalvaro.lagujrocksv2.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.jalvaro.lagujrocksv2.broadcast.ERROR".equals(action)) {
                // Error text from the service is shown in the title area; a missing message leaves
                // the title as it is.
                String message = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

}
