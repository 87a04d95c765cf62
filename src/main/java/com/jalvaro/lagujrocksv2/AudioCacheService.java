/*
 * Keeps one current cache map of downloadable items and keeps it in step with downloads,
 * deletions, saves and loads. Requests come in as start commands or as direct calls through the
 * binder. The long-running work is handed to other services by intent, and their local broadcasts
 * come back to four inner receivers. Those receivers update the map, the download queue and the
 * counters, then rebroadcast results under this service's own action names. savingFilename and
 * loadingFilename allow one save and one load in flight per name, activeDownloadCount decides when
 * foreground ends, and lastChangeTime against lastSaveTime decides whether a save is needed. Maps
 * are handed between cache filenames through a static registry.
 */
package com.jalvaro.lagujrocksv2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Keeps a map of items (files) along with the cache status of each of them and where they are
 * stored in the cache when available. The map can be saved to a file and loaded again later.
 * Also downloads missing items and broadcasts the status of downloads, deletions, saving and
 * loading.
 *
 * Some of the work is done by other services, which report back through local broadcasts:
 *
 *   - AudioCacheSaver - saves the cache map to a file
 *   - AudioCacheLoader - loads a cache map from a file
 *   - AudioCacheUpdater - marks an item as downloaded in a cache map that is not the current one
 *   - FileDownloader - downloads a file
 *
 * The key of each item is the URI it is downloaded from.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Sent by statusBroadcaster for every map state change, with the state's enum name under
     * STATUS_KEY and the item key under the FILE extra.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.jalvaro.lagujrocksv2.AudioCache.broadcast.STATUS_CHANGE";
    private static final String STATUS_KEY = "com.jalvaro.lagujrocksv2.extra.STATUS";
    /**
     * Used both when sending a request to the updater and when reading the path back from the
     * updater's SAVED broadcast.
     */
    private static final String PATH_KEY = "com.jalvaro.lagujrocksv2.extra.PATH";

    /**
     * Outgoing actions this service sends through broadcastManager; listeners must use the same
     * strings and the default category.
     */
    private static final String BROADCAST_DOWNLOADING = "com.jalvaro.lagujrocksv2.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.jalvaro.lagujrocksv2.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.jalvaro.lagujrocksv2.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.jalvaro.lagujrocksv2.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.jalvaro.lagujrocksv2.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DELETED = "com.jalvaro.lagujrocksv2.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.jalvaro.lagujrocksv2.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.jalvaro.lagujrocksv2.AudioCache.broadcast.CANCELLED";

    /**
     * Used both for the channel created in onCreate and for the notification builder, so the two
     * must match.
     */
    private static final String AUDIO_CHANNEL_ID = "audio_cache";

    /**
     * SharedPreferences file holding one boolean per cache filename under the key
     * NOTFOUND_FLAG_PREFIX plus the filename; markNotFound writes it and isNotFound reads it.
     */
    private static final String PREFS_FILE = "AudioCacheService";
    private static final String NOTFOUND_FLAG_PREFIX = "notfound_";

    /**
     * Name of the file the current map is saved to and loaded from. SAVE_CACHE and LOAD_CACHE use
     * it when no name is given, and download passes it to the downloader so that finished
     * downloads can be matched back to this map.
     */
    String currentFilename = "";
    /**
     * Name of the load now in progress, or empty when there is none; loadFile skips a second load
     * of the same name, and loader replies for other names are ignored.
     */
    private String loadingFilename;
    /**
     * Name of the save now in progress, or empty when there is none; startSaver skips a second
     * save of this name, and saver replies for other names are ignored.
     */
    private String savingFilename;
    /**
     * Set on every status change and every completed load; isChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the running save started. SAVED makes this lastSaveTime, so a change made while it runs still counts as unsaved. */
    private long saveStartTime;
    /**
     * Set in onCreate, and every broadcast goes through it; statusBroadcaster is attached to the
     * map only in onCreate, so map changes cannot broadcast before it exists.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Keys with a download in flight. The set is null rather than empty when there are none,
     * because removeQueued drops an empty set and trackQueued recreates it.
     */
    private Set<String> queuedFiles;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * One is added per request sent in download and one is taken off by each finishDownload;
     * reaching zero triggers a save and ends foreground state.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * A load held back until the running save ends. Each saver outcome starts it and then clears
     * it, and loadFile or a matching LOADED reply also clears it once that name is loaded.
     */
    private String pendingLoadFilename = "";

    /**
     * Static, so it outlives any one service instance. It is created lazily by registerMap as a
     * ConcurrentHashMap and keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> mapRegistry;

    /**
     * Turns the map's delete results into DELETED broadcasts, or into ERROR broadcasts carrying
     * the unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the delete listener but no status listener; onCreate attaches
     * statusBroadcaster.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Stamping lastChangeTime first makes isChanged true, so the next saveIfChanged or
     * ONLY_IF_CHANGED save will write the map; the extra listener is called after the broadcast.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(STATUS_KEY, newState.name());
            intent.putExtra("com.jalvaro.lagujrocksv2.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, newState);
            }
        }
    };

    /**
     * Optional listener called after each status broadcast; while null, only the broadcast goes
     * out.
     */
    private StatusListener statusListener;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Older versions skip this block, and
        // NotificationCompat ignores the channel ID there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioChannel = new NotificationChannel(AUDIO_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }

        // The EMPTY_MAP placeholder is swapped for a fresh map so the service always works on its
        // own map with its own delete listener.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY_MAP) {
            audioCacheMap = new AudioCacheMap(mapDeleteListener);
        }
        audioCacheMap.statusListener = statusBroadcaster;

        // Each receiver is registered only while its field is null; onDestroy unregisters each one
        // and nulls it. Every filter requires the default category.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.jalvaro.lagujrocksv2.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.jalvaro.lagujrocksv2.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.jalvaro.lagujrocksv2.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.jalvaro.lagujrocksv2.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.jalvaro.lagujrocksv2.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.jalvaro.lagujrocksv2.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.jalvaro.lagujrocksv2.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.jalvaro.lagujrocksv2.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // A save starts out as not in progress, so the first startSaver for any name goes
            // ahead.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.jalvaro.lagujrocksv2.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.jalvaro.lagujrocksv2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.jalvaro.lagujrocksv2.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.jalvaro.lagujrocksv2.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.jalvaro.lagujrocksv2.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.jalvaro.lagujrocksv2.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.jalvaro.lagujrocksv2.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * ERROR with an empty FILE extra and no message; used for failed or missing saves and loads,
     * and for downloader errors that come without a message.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * startSaver drops the request when the name is empty, when there is no map, or when a save of
     * that name is already running.
     */
    final void saveToCache(String filename) {
        startSaver(filename, audioCacheMap);
    }

    /**
     * Does nothing once onDestroy has nulled the map; the same holds for setItemStatus.
     */
    public final void setProgress(String uri, int progress) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState newState) {
        if (audioCacheMap != null) {
            audioCacheMap.setState(fromUri, newState);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no downloader, saver or loader reply runs
        // against the map while it is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Has to run before the map is nulled below: saveIfChanged hands the current map to
        // startSaver, which registers it under currentFilename before starting the saver.
        saveIfChanged();
        if (audioCacheMap != null) {
            // Detaching the listeners stops a map still held in the registry from calling back
            // into this destroyed service.
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }

    /**
     * Used when a download finished for a cache file other than the current one, so that
     * AudioCacheUpdater marks the key as downloaded at the path in that file.
     */
    private static void startUpdater(AudioCacheService service, String filename, String uri,
            String path, Intent downloaderIntent) {
        // Any null or empty argument means no request is sent.
        if (filename == null || filename.isEmpty()
            || uri == null || uri.isEmpty()
            || path == null || path.isEmpty()) {
            return;
        }

        Intent updaterIntent = new Intent("com.jalvaro.lagujrocksv2.AudioCacheUpdater.action.SET_DOWNLOADED",
            null, service.getApplicationContext(), AudioCacheUpdater.class);
        // The downloader's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT go along with
        // the request; the updater receiver reads those same names from SAVED. The explicit extras
        // that follow overwrite any copied values with the same name.
        if (downloaderIntent != null) {
            updaterIntent.putExtras(downloaderIntent.getExtras());
        }
        updaterIntent.putExtra("com.jalvaro.lagujrocksv2.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.jalvaro.lagujrocksv2.extra.KEY", uri);
        updaterIntent.putExtra(PATH_KEY, path);
        // Started as a foreground service so the request can also be started while the app is in
        // the background.
        ContextCompat.startForegroundService(service,
            updaterIntent);
    }

    /**
     * Starts AudioCacheLoader for the name and records it in loadingFilename, so that loader
     * replies can be matched. A second call for the name already loading does nothing.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (!filename.equals(loadingFilename)) {
            Intent intent = new Intent(this,
                AudioCacheLoader.class);
            intent.putExtra("com.jalvaro.lagujrocksv2.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // Clearing the pending name stops the saver receiver from starting the same load again
            // when the running save ends.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service, through which callers reach the
        // public methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatch is by action name; START and SET_ITEM do nothing beyond keeping the service
        // started.
        String action = intent.getAction();
        if (action.equals("com.jalvaro.lagujrocksv2.AudioCache.action.START")) {
        }
        else if (action.equals("com.jalvaro.lagujrocksv2.AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to currentFilename; if both are empty, startSaver drops
            // the request.
            String filename = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, a save starts only if a change came after the last completed
            // save began. For example, lastChangeTime 5000 and lastSaveTime 4000 lead to a save.
            if (!intent.getBooleanExtra("com.jalvaro.lagujrocksv2.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveToCache(filename);
            }
        }
        else if (action.equals("com.jalvaro.lagujrocksv2.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        }
        else if (action.equals("com.jalvaro.lagujrocksv2.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.jalvaro.lagujrocksv2.AudioCache.action.DOWNLOAD")) {
            // All options are taken from the extras and passed on to download unchanged.
            String fromUri = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.jalvaro.lagujrocksv2.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.jalvaro.lagujrocksv2.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                "com.jalvaro.lagujrocksv2.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.jalvaro.lagujrocksv2.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is in cache, whether a file delete was started or the entry was
     * only reset. Returns false with no map, with an empty key, while ConnectivityUtils reports no
     * connection, or when the key is not in cache.
     */
    public final boolean deleteFile(final String key) {
        if (audioCacheMap == null || key == null || key.length() == 0) {
            return false;
        }
        if (!ConnectivityUtils.isConnected()) {
            return false;
        }
        if (audioCacheMap.isInCache(key)) {
            final String path = audioCacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The file is deleted in a FileDeleteTask, and the map flag and state change
                    // only in the callback on success, so a true return means the delete began,
                    // not that it finished.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                audioCacheMap.setFlag(key, false);
                                audioCacheMap.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                }
                // The file is already gone, so the entry is reset to not in cache and READY
                // without any DELETED broadcast. With an empty path the entry is left as it is,
                // but true is still returned.
                audioCacheMap.setFlag(key, false);
                audioCacheMap.setState(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(key);
        }
        // Once the map has been nulled, callers get CacheItem.empty() instead of null.
        return CacheItem.empty();
    }


    public final boolean hasItem(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isInCache(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.isInCache(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        // Returns an empty string when there is no map; otherwise whatever the map returns for the
        // key.
        String value = "";
        if (audioCacheMap != null) {
            value = audioCacheMap.getFilePath(key);
        }
        return value;
    }

    public final void setFlag(String fromUri, boolean value) {
        if (audioCacheMap != null) {
            audioCacheMap.setFlag(fromUri, value);
        }
    }

    /**
     * Handles the saver's replies for the name in savingFilename and ignores the rest. Each
     * outcome clears savingFilename and then starts any pending load, so a load held back during a
     * save always runs after it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvaro.lagujrocksv2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // For example, a save starts at 1000, a status change comes at 1500 and SAVED
                    // arrives at 2000: lastSaveTime becomes 1000, which is below 1500, so
                    // isChanged stays true.
                    lastSaveTime = saveStartTime;
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.jalvaro.lagujrocksv2.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.jalvaro.lagujrocksv2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.jalvaro.lagujrocksv2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastGenericError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A LOADED reply with MERGE_AND_DELETE folds another cache file's map
     * into the current one; a plain LOADED reply acts only for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvaro.lagujrocksv2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.jalvaro.lagujrocksv2.extra.MERGE_AND_DELETE", false)) {
                        // mergeCacheFile returns false when no map was registered for the name or
                        // when the name is the current file, and then nothing is broadcast.
                        if (mergeCacheFile(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // The loader's map is taken from the registry and the current map is
                        // merged into it. If none was registered, setCurrentFile registers a new
                        // empty map and calls loadFile, which does nothing here because
                        // loadingFilename still holds this name until the line below clears it.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.jalvaro.lagujrocksv2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.jalvaro.lagujrocksv2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FILENAME");
                // For a merge request the name is only flagged as not found; for a normal load of
                // the name in progress, a generic error is sent.
                if (intent.getBooleanExtra("com.jalvaro.lagujrocksv2.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            }
            else if ("com.jalvaro.lagujrocksv2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FILENAME");
                // Errors while loading for a merge are not reported.
                if (!intent.getBooleanExtra("com.jalvaro.lagujrocksv2.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader events. isMap is true when the download was started for the current cache
     * file, because download puts currentFilename in AUDIO_CACHE_FILENAME. An event changes the
     * map only when isMap is true or the map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.AUDIO_CACHE_FILENAME");
            boolean isMap = filename != null && filename.equals(currentFilename);

            if ("com.jalvaro.lagujrocksv2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI");
                // Adding the key to the queue here also tracks downloads that this service did not
                // start itself.
                if (fromUri != null && fromUri.length() > 0 && (isMap
                        || audioCacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.TO_PATH");
                    audioCacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    trackQueued(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            // A separate if rather than else-if, but each action matches only one branch.
            if ("com.jalvaro.lagujrocksv2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMap || audioCacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.TO_PATH");
                        // The flag marks the item as in cache. A PendingIntent that was cancelled
                        // in the meantime is skipped without error.
                        audioCacheMap.setFlag(fromUri, true);
                        audioCacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.jalvaro.lagujrocksv2.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlay = intent.getParcelableExtra(
                                "com.jalvaro.lagujrocksv2.extra.AUTOPLAY_INTENT");
                            if (autoPlay != null) {
                                try {
                                    autoPlay.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Worked out before removeQueued, which would make isQueued false: a
                        // queued key gives true, is removed, and then one download is counted as
                        // finished.
                        boolean decrement = isMap || isQueued(fromUri);
                        removeQueued(AudioCacheService.this, fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            finishDownload(AudioCacheService.this);
                        }
                    }
                    // For another cache file, the updater records the download in that file's map.
                    // This also runs when the current map happened to hold the key, and
                    // startUpdater drops it when the name is empty.
                    if (!isMap) {
                        String toPath = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.TO_PATH");
                        startUpdater(AudioCacheService.this, filename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.jalvaro.lagujrocksv2.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isMap
                        || audioCacheMap.hasItem(fromUri))) {
                    // Missing extras default to 0; both values are cast to int for the
                    // notification's progress bar.
                    long progressBytes = intent.getLongExtra("com.jalvaro.lagujrocksv2.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.jalvaro.lagujrocksv2.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.TO_PATH");
                    String fileName = toPath != null ? getFileName(toPath) : "";
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress(
                        (int)totalBytes, (int)progressBytes, false).build();
                    // Uses the same ID as startForeground, so each update replaces the foreground
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.jalvaro.lagujrocksv2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isMap
                        || audioCacheMap.hasItem(fromUri))) {
                    // As with ERROR below, the download count is released only for downloads of
                    // the current file or keys that were queued.
                    audioCacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isMap || isQueued(fromUri)) {
                        removeQueued(AudioCacheService.this, fromUri);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
            else if ("com.jalvaro.lagujrocksv2.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isMap
                        || audioCacheMap.hasItem(fromUri))) {
                    audioCacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.ERROR_MESSAGE");
                    // The downloader's message travels in the FILE extra here, whereas
                    // broadcastFileError sends a message in ERROR_MESSAGE and the key in FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.jalvaro.lagujrocksv2.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.broadcastGenericError();
                    }
                    if (isMap || isQueued(fromUri)) {
                        removeQueued(AudioCacheService.this, fromUri);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded in other cache files. SAVED fires any
     * autoplay intent and broadcasts DOWNLOADED; only keys in queuedFiles release a download
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvaro.lagujrocksv2.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(PATH_KEY);
                    if (intent.getBooleanExtra("com.jalvaro.lagujrocksv2.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra(
                            "com.jalvaro.lagujrocksv2.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                autoPlay.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a queued key also counts as a
                    // finished download.
                    if (isQueued(key)) {
                        removeQueued(AudioCacheService.this, key);
                        broadcastDownloaded(key, path);
                        finishDownload(AudioCacheService.this);
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.jalvaro.lagujrocksv2.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removeQueued(AudioCacheService.this, key);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
            else if ("com.jalvaro.lagujrocksv2.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removeQueued(AudioCacheService.this, key);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * An empty name is ignored, and a null map removes the entry for the name.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (mapRegistry == null) {
                mapRegistry = new ConcurrentHashMap<>();
            }
            if (mapRegistry != null) {
                if (map != null) {
                    mapRegistry.put(filename, map);
                }
                else {
                    mapRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, when the registry was never created, or when the name has no
     * entry.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (mapRegistry != null) {
                return mapRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * True only after markNotFound stored the flag for this name; defaults to false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(NOTFOUND_FLAG_PREFIX + filename, false);
            }
        }
        return false;
    }

    /**
     * apply() writes to disk in the background while updating the in-memory preferences at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
            Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(NOTFOUND_FLAG_PREFIX + filename, true);
        editor.apply();
    }

    /**
     * Returns false for an empty name, for the current name, or when no map was registered.
     * Otherwise the registered map gets this service's listeners, calls mergeFrom with the current
     * map, becomes the service map under currentFilename, and loses its own file and registry
     * entry.
     */
    static boolean mergeCacheFile(AudioCacheService service, String filename) {
        if (filename == null || filename.length() == 0) {
            return false;
        }
        if (filename.equals(service.currentFilename)) {
            return false;
        }
        AudioCacheMap map = getMap(filename);
        if (map != null) {
            if (map != null) {
                map.deleteListener = service.mapDeleteListener;
                map.statusListener = service.statusBroadcaster;
                if (map != service.audioCacheMap && service.audioCacheMap != null) {
                    map.mergeFrom(service.audioCacheMap);
                }
                service.audioCacheMap = map;
                registerMap(service.currentFilename, service.audioCacheMap);
            }
            // The merged file lives in the app's private files directory; MergedMapDeleteCallback
            // ignores the delete result.
            File file = service.getFileStreamPath(filename);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new MergedMapDeleteCallback(service, path));
                task.execute(path);
            }
            // Flags the name so that isNotFound reports true for it from now on.
            markNotFound(service, filename);
            registerMap(filename, null);
            return true;
        }
        return false;
    }

    /**
     * Keeps the part after the last '/', or after the last backslash when there is no '/'. For
     * example "a/b/song.mp3" gives "song.mp3"; a name with no separator comes back unchanged.
     */
    private static String getFileName(String toPath) {
        if (toPath == null) {
            return "";
        }
        int n = toPath.lastIndexOf('/');
        if (n < 0) {
            n = toPath.lastIndexOf('\\');
        }
        if (n >= 0) {
            toPath = toPath.substring(n + 1);
        }
        return toPath;
    }

    /**
     * The set is created on first use; adding a key that is already there leaves it unchanged.
     */
    private void trackQueued(String fromUri) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(fromUri);
    }

    final boolean isQueued(String fromUri) {
        return fromUri != null && queuedFiles != null &&  queuedFiles.contains(fromUri);
    }

    /**
     * The count is clamped at zero. For example, with two downloads the first to finish leaves 1
     * and does nothing more; the second brings it to 0, saves any change and removes the
     * notification with stopForeground(true).
     */
    private static void finishDownload(AudioCacheService service) {
        --service.activeDownloadCount;
        if (service.activeDownloadCount <= 0) {
            service.activeDownloadCount = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    /**
     * An emptied set is dropped, so the queue is null whenever nothing is queued.
     */
    private static void removeQueued(AudioCacheService service, String fromUri) {
        if (service.queuedFiles != null) {
            service.queuedFiles.remove(fromUri);
            if (service.queuedFiles.isEmpty()) {
                service.queuedFiles = null;
            }
        }
    }

    /**
     * Built once and then reused; callers set the content text, and the progress where needed,
     * before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                AUDIO_CHANNEL_ID);
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves to currentFilename only when isChanged is true.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFilename, audioCacheMap);
        }
    }

    /**
     * The map is registered under the name before the saver starts. savingFilename and
     * saveStartTime are set so the SAVED reply can be matched and dated.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0
                && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.jalvaro.lagujrocksv2.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private boolean isChanged() {
        // Strictly greater, so a change made in the same millisecond that a save began counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastFileError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A key that is already queued returns true without a new request. The foreground notification
     * starts only when a request is sent, and each request adds one to activeDownloadCount.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay,
            PendingIntent autoPlayIntent) {
        // Checked before the map and argument checks, so a key already queued returns true even
        // after the map is gone.
        if (isQueued(fromUri)) {
            return true;//already in the process of being downloaded
        }
        if (audioCacheMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() == 0) {
            return false;
        }
        // Unless overwrite is set, an existing file is reported as READY and ALREADY_IN_CACHE and
        // nothing is downloaded. An entry that is in cache but whose file is missing falls through
        // and is downloaded again.
        if (!overwrite && audioCacheMap.isInCache(fromUri)) {
            String filePath = audioCacheMap.getFilePath(fromUri);
            File file = new File(filePath);
            if (file.exists()) {
                audioCacheMap.setState(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI", fromUri);
                intent.putExtra("com.jalvaro.lagujrocksv2.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Offline returns false before any state, notification or counter changes.
        if (!ConnectivityUtils.isConnected()) {
            return false;
        }
        // Every request sent calls startForeground with the same notification ID and adds one to
        // the count that finishDownload later takes back.
        Notification n = getNotificationBuilder().setContentText("").build();
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, n);
        audioCacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
        File dirFile = new File(audioCacheMap.getDirectory());
        dirFile.mkdirs();
        // The new path is stored in the map first, so TO_PATH below reads it back from the map.
        String filePath = audioCacheMap.createFilePath(fromUri);
        audioCacheMap.setPath(fromUri, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.TO_PATH", audioCacheMap.getFilePath(fromUri));
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.AUTOPLAY", autoPlay);
        // Lets the downloader receiver set isMap when this download's events come back.
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.jalvaro.lagujrocksv2.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // The downloader always gets OVERWRITE false; the overwrite argument only decides whether
        // the in-cache check above is skipped.
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.OVERWRITE", false);

        // Sent as UNACCEPTABLE_MIME_TYPES, next to the audio Accept header.
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.jalvaro.lagujrocksv2.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(intent);

        // The key is queued only after the request is sent, so repeat calls for it return early at
        // the top.
        trackQueued(fromUri);
        return true;
    }

    /**
     * If the registry has no map for the name, a new empty map is registered and a load is
     * started; the loader's LOADED reply then calls this again and finds that map. Otherwise the
     * registered map takes the listeners and, with mergeNew, calls mergeFrom with the map now in
     * use.
     */
    final void setCurrentFile(String value, boolean mergeNew) {
        AudioCacheMap map = getMap(value);
        if (map == null) {
            audioCacheMap = new AudioCacheMap(mapDeleteListener);
            audioCacheMap.statusListener = statusBroadcaster;
            registerMap(value, audioCacheMap);
            loadFile(value);
        }
        else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusBroadcaster;
            if (mergeNew && audioCacheMap != null && map != audioCacheMap) {
                map.mergeFrom(audioCacheMap);
            }
            audioCacheMap = map;
        }
        // currentFilename is set last, after audioCacheMap already points at the map for the new
        // name.
        currentFilename = value;
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports it started on a key tracked by this service.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvaro.lagujrocksv2.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

}
