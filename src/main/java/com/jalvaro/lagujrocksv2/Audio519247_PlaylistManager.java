package com.jalvaro.lagujrocksv2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvaro.lagujrocksv2.Playlist.PlaylistBuilder;
import com.jalvaro.lagujrocksv2.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each result by local broadcast. The status is also kept in SharedPreferences so other components
 * can query it with readStatus without binding to the service.
 */
public class Audio519247_PlaylistManager extends IntentService
{
	/**
	 * This prefix is the start of every ACTION_ and BROADCAST_ string below, so a receiver can
	 * match on it.
	 */
	public static String getActionPrefix()
	{
		return "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.";
	}

	private static final String PREFS_NAME = "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager";

	private static final String ACTION_LOAD = "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ERROR = "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Extra keys use a shorter prefix than the actions; senders and receivers must use these exact
	 * strings.
	 */
	private static final String EXTRA_FILENAME = "com.jalvaro.lagujrocksv2.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.jalvaro.lagujrocksv2.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.jalvaro.lagujrocksv2.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvaro.lagujrocksv2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvaro.lagujrocksv2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.jalvaro.lagujrocksv2.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvaro.lagujrocksv2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.jalvaro.lagujrocksv2.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvaro.lagujrocksv2.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Static, so it outlives this service instance. EXPAND and SAVE intents carry no playlist and
	 * work only on this field.
	 */
	private static Playlist loadedPlaylist;
	private volatile boolean cancelled;

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	public Audio519247_PlaylistManager()
	{
		super("Audio519247_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx,	String filename)
	{
		// This intent should be used to request a playlist load.
		// Start this service with it; the result is reported by a local broadcast.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio519247_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist, which applies only when the age
		// limit is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Load a playlist file on a background thread.
	// If maxAgeMillisecs is > 0 and the playlist file is older than this, it is treated as stale and null is returned.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		playlistFile = new PlaylistFile();  // Will not be null.

		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward its age.
				long thisTimeMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);  // Throws FileNotFoundException, IOException
				// Continue only if loading was not cancelled and did not fail,
				//   else null will be returned.
				if (!playlistFile.isCancelled() &&
						playlistFile.state != PlaylistFile.SaveState.FAILED)
				{
					boolean deleteIt = false;

					// Is the playlist too old (stale)?
					if (maxAgeMillisecs > 0) {

						// For example, a timestamp of 1000, a current time of 5000 and a limit of
						// 3000 give a diff of 4000, which is stale.
						long diff = thisTimeMillisecs - playlistFile.timestamp;

						// In case of a clock error assume the worst and treat the playlist as stale.
						if (diff < 0 || diff > maxAgeMillisecs)
							deleteIt = true;
					}

					if (deleteIt) {
						// The playlist is stale, so null is returned.
						setStatus(PlaylistStatus.STALE);

					} else {

						// The playlist file was loaded successfully.
						// Transfer data from the playlist file structure to the Playlist structure.
						result = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the AudioService.
						AudioService.onPlaylistLoaded(result);
					}
				}

			} catch (FileNotFoundException e) {
				// No broadcast here; onHandleIntent reports this status in the PLAYLIST_NOT_LOADED
				// broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast. On bad input or any
	 * IOException the status becomes ERROR_SAVING and ERROR is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Save a Playlist object to a file on a background thread.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);  // Do a LOCAL broadcast
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Convert the data in the Playlist object to the PlaylistFile format.
		playlistFile = new PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.state = PlaylistFile.SaveState.SAVING;

			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(
						new BufferedOutputStream(
								openFileOutput(filename, MODE_PRIVATE)));

				// Write the PlaylistFile object to the file.
				playlistFile.write(dos);

				// We can get here only if writing was successful.
				playlistFile.state = PlaylistFile.SaveState.DONE;

			} catch (IOException e) {
				// The state is marked FAILED before rethrowing, so the outer catch sets the status
				// and broadcasts in one place.
				playlistFile.state = PlaylistFile.SaveState.FAILED;
				throw e;

			} finally {
				// flush and close can also throw. That IOException reaches the outer catch and
				// reports ERROR_SAVING even though the state is already DONE. The stream is closed
				// even when flushing fails.
				if (dos != null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);  // Do a LOCAL broadcast
			return;
		}

		// We can get here only if writing was successful.
		setStatus(PlaylistStatus.SAVED);

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * The value comes from preferences, so it reflects the last status written even after the
	 * service has stopped. If none was ever written, UNKNOWN is returned. valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		// Read the PlaylistManager status from Shared Preferences.
		String statusName;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Write the PlaylistManager status to Shared Preferences.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If we were saving then let the file write finish, else cancel a load or save in progress.
		if (status != PlaylistStatus.SAVING)
			if (playlistFile != null)
				if (playlistFile.state == PlaylistFile.SaveState.LOADING ||
					playlistFile.state == PlaylistFile.SaveState.SAVING)
					playlistFile.state = PlaylistFile.SaveState.CANCELLED;

		// Cancel a playlist build in progress.
		if (playlistBuilder != null)
			if (playlistBuilder.state == PlaylistBuilder.BuildState.PENDING ||
				playlistBuilder.state == PlaylistBuilder.BuildState.BUILDING)
				playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// BE SURE TO HANDLE A NULL OR MISSING PLAYLIST FILENAME AS IT HAPPENS!
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
			// createLoadIntent always sets 0, which disables the limit.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist will return null on failure.
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

			// loadPlaylist returns null both on failure and on cancel, so cancellation is checked
			// here. It is reported as ERROR with CANCELLED_LOADING, not as NOT_LOADED.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);  // Do a LOCAL broadcast
				return;
			}

			if (playlist != null) {

				if (playlist != null) {

					// Send a local broadcast that a playlist is ready to go.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so receivers that call getLoadedPlaylist get this
					// playlist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else {

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name, such as STALE, NOT_FOUND or ERROR_LOADING, lets receivers tell
				// why nothing was loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist;
			String playlistId;
			playlist = loadedPlaylist;

			if (playlist == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistId = playlist.id;
			// Each of the four array IDs is required. With the default of 0, getStringArray throws
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			boolean blnSaving = false;
			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename))
				blnSaving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);  // Do a LOCAL broadcast
				playlist = null;
				return;

			} else if (playlist != null) {
				Resources resources = getResources();

				if (resources != null) {
					// Build the expanded playlist from the resource arrays.
					playlistBuilder = new PlaylistBuilder(playlist.id, playlist.name);

					if (playlistBuilder != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Copying the playback state lets the expanded playlist keep its index,
						// position, shuffle and repeat.
						playlistBuilder.currentIndex = playlist.currentIndex;
						playlistBuilder.shuffleMode = playlist.shuffleMode;
						playlistBuilder.currentPosition = playlist.currentPosition;
						playlistBuilder.repeatMode = playlist.repeatMode;

						playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					} else
						playlist = null;
				} else
					playlist = null;
			} else
				playlist = null;

			// A cancel from onStartCommand or onDestroy arrives on the main thread and can land
			// while the build runs, so it is checked after building.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);  // Do a LOCAL broadcast
				return;
			}

			if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				// Now broadcast that the playlist is ready to go.
				// And update the current loadedPlaylist object.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Saving starts only after EXPANDED is broadcast, so the status moves on to SAVING
				// and then SAVED or ERROR_SAVING.
				if (blnSaving)
					savePlaylist(playlist, filename);

			} else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {

			// BE SURE TO HANDLE A NULL OR MISSING PLAYLIST FILENAME AS IT HAPPENS!
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever the static loadedPlaylist holds. If it is null, ERROR_SAVING is
			// reported.
			savePlaylist(loadedPlaylist, filename);

		} else if (ACTION_CANCEL.equals(action)) {

			// Cancelling is handled in onStartCommand.

		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Send a local broadcast reporting the current status as an error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports this instance's last status, so setStatus must be called before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * This runs on the main thread as each intent arrives, so a CANCEL takes effect at once
	 * instead of waiting behind the request being handled. The intent is still passed to super and
	 * queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				// Nothing resets this flag, so it stays true for the rest of this instance's life.
				cancelled = true;

				// Cancel any file operation and playlist build in progress.
				if (playlistFile != null)
					playlistFile.state = PlaylistFile.SaveState.CANCELLED;

				if (playlistBuilder != null)
					playlistBuilder.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
