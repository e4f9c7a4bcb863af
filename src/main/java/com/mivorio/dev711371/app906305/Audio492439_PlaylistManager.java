/*
 * Loads, expands and saves playlists for other parts of the app, handling one LOAD, EXPAND or SAVE
 * intent at a time on the IntentService worker thread and reporting each outcome by local
 * broadcast. A static current playlist is shared across intents and service instances: a
 * successful load or expansion replaces it, EXPAND reads it as input, and SAVE writes it out. Each
 * step records a status in a volatile field and in private shared preferences, so other components
 * can poll it through the static helpers. A CANCEL intent arrives in onStartCommand on the main
 * thread, marks the running loader or builder as cancelled, and stops the service.
 */
package com.mivorio.dev711371.app906305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

public class Audio492439_PlaylistManager extends IntentService {

	/**
	 * Holds the loader of the current load or save; volatile because onStartCommand and onDestroy
	 * change its state on the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile com.mivorio.dev711371.app906305.Playlist.PlaylistLoader loader = null;
	/**
	 * Builder for the running expansion, kept in a field so a CANCEL intent or onDestroy can call
	 * cancel() on it.
	 */
	private volatile com.mivorio.dev711371.app906305.Playlist.PlaylistBuilder expander = null;
	/**
	 * Set by a CANCEL intent; nothing in this class resets it, so later LOAD or EXPAND intents
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Last value passed to setStatus; it is sent in NOT_LOADED and ERROR broadcasts and checked by
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster = null;

	/**
	 * Static, so it outlives each service instance; replaced by setCurrentPlaylist and by the
	 * loaded and expanded broadcasts, and read by EXPAND and SAVE.
	 */
	private static com.mivorio.dev711371.app906305.Playlist currentPlaylist = null;

	static void setCurrentPlaylist(com.mivorio.dev711371.app906305.Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static com.mivorio.dev711371.app906305.Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio492439_PlaylistManager() {
		super("Audio492439_PlaylistManager");
	}

	@Override public void onCreate() {

		super.onCreate();

		// Every broadcast helper dereferences this, and onCreate runs before any intent reaches
		// onStartCommand or onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() 
	{
		// Stop loading/expanding the playlist, but don't interrupt a save

		if ((status != PlaylistStatus.SAVING)) {
			if (loader != null) {

				if (loader.isPending() || loader.isRunning()) {
					loader.state = com.mivorio.dev711371.app906305.Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		// The builder is cancelled whatever the status, unlike the loader above.
		if (expander != null) {

			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect
		// while onHandleIntent is still busy with an earlier intent; it is then queued like any
		// other intent and does nothing there.
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = com.mivorio.dev711371.app906305.Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels the loader and builder
				// again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24*60*60*1000 = 86,400,000 ms (one day) applies only when the
				// extra is absent; createLoadIntent always sends 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A null or empty filename fails at once; with a null filename the error broadcast
				// carries no filename extra.
				if ((filename == null) || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {

					final com.mivorio.dev711371.app906305.Playlist playlist = loadPlaylist(filename, maxAge);

					// Any of the three cancel signals wins over the result, so even a playlist
					// that loaded is reported as CANCELLED_LOADING.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {

						if (playlist != null) {

							broadcastPlaylistLoaded(filename, playlist);
						}
						else {

							// loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and
							// that status travels in the broadcast's status extra.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				com.mivorio.dev711371.app906305.Playlist expandedPlaylist = null;

				// Read once into a local so the whole expansion uses one input even if the static
				// field changes meanwhile.
				com.mivorio.dev711371.app906305.Playlist inputPlaylist = currentPlaylist;

				if (inputPlaylist != null) {

					final String inputPlaylistId = inputPlaylist.id;

					// All four array ids must be supplied; a missing one defaults to 0, which is
					// not a valid resource id for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist == null) {

					}
					else {

						final Resources resources = getResources();

						if (resources == null) {

						}
						else {
							String[] files = null;
							String[] titles = null;

							String[] descrs;
							String[] trackTypes;

							// Assigned to the field before the arrays are read, so a CANCEL
							// arriving during addTracks or build can reach this builder.
							expander = new com.mivorio.dev711371.app906305.Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);	

							if (expander == null) {

							}
							else {

								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descrs = resources.getStringArray(descrResId);
								trackTypes = resources.getStringArray(trackTypeResId);

								// Copy header info from the input playlist

								expander.showProgressBar = inputPlaylist.showProgressBar;
								expander.allowResume = inputPlaylist.allowResume;
								expander.allowSkipping = inputPlaylist.allowSkipping;
								expander.isFinalDest = inputPlaylist.isFinalDest;
								expander.activityClassName = inputPlaylist.activityClassName;

								// A null result from build is reported below as ERROR_EXPANDING.
								expandedPlaylist = expander.addTracks(files, titles, descrs, trackTypes).build();
							}
						}
					}

					// A cancelled builder discards the expanded playlist and reports
					// CANCELLED_EXPANDING.
					if ((expander == null) || !expander.isCancelled()) {

						if (expandedPlaylist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told first; broadcastPlaylistExpanded then replaces
							// currentPlaylist, so a later SAVE writes the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// Update the current playlist

							broadcastPlaylistExpanded(expandedPlaylist);

							// If requested, save the expanded playlist

							if (saveAfterExpanding) {
								// Runs on the same worker thread, so the status moves from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {

							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, inputPlaylistId);
						}
					}
					else {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				}
				else {

					// With no current playlist there is no filename or id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds when this intent is handled; a null
				// playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Loads a previously saved playlist from the app's file storage area
	 *
	 * @param filename filename of the playlist file
	 * @param maxAge maximum permissible age from the current time of the saved playlist file.
	 * The playlist will only be loaded from the file if it is younger than the maximum age; 0 or less disables the check
	 */
	private com.mivorio.dev711371.app906305.Playlist loadPlaylist(final String filename, final long maxAge) {

		com.mivorio.dev711371.app906305.Playlist playlist = null; 

		loader = new com.mivorio.dev711371.app906305.Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// Taken before load, so reading time does not add to the age. Example: maxAge
				// 86,400,000 and a timestamp 90,000,000 ms before now give an age above maxAge, so
				// the status is STALE and null is returned.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load that did not fail returns null and leaves the status at
				// LOADING; the caller then sees the loader's cancellation and reports it.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {

					final long age = now - loader.timestamp;

					// With the check on, a timestamp later than now gives a negative age and also
					// counts as stale.
					if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {

						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else {

						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException is an IOException, so it must be caught first; NOT_FOUND
				// lets receivers tell a missing file from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(com.mivorio.dev711371.app906305.Playlist playlist, String filename) {

		// Starts true so a rejected argument or an IOException both end in ERROR_SAVING.
		boolean error = true;

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {

			// Set before the loader field is replaced, so onDestroy sees SAVING and leaves the
			// saving loader alone.
			setStatus(PlaylistStatus.SAVING);

			// Save the playlist

			loader = new com.mivorio.dev711371.app906305.Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			else {

				try {

					loader.save(this, filename);

					error = false;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (error) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null or empty here; broadcastError omits the extra only when it is
			// null.
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
	}

	/**
	 * The status is stored in the field and in preferences. commit() is synchronous, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// The key must match the one readStatus looks up.
		writeStatusPref("STATUS", status);
	}

	private void writeStatusPref(final String key, PlaylistStatus status)  {
		final String prefsName = PREFS_NAME;

		SharedPreferences sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		if (sharedPreferences == null) {
		}
		else {

			SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();

			if (sharedPreferencesEdit == null) {
			}
			else {

				// Stored as the enum name and parsed with valueOf in readStatus, so renaming a
				// PlaylistStatus constant makes older stored values throw IllegalArgumentException
				// there.
				sharedPreferencesEdit.putString(key, status.name());

				sharedPreferencesEdit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when preferences have no entry.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN; 

		final String prefsName = PREFS_NAME;

		SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		if (sharedPreferences == null) {
		}
		else {
			final String key = "STATUS";

			// Preferences persist across process restarts, so the last status written stays
			// readable until the next setStatus.
			if (sharedPreferences.contains(key)) {

				result = PlaylistStatus.valueOf(sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {

		boolean result = false;

		// Reads preferences on every call, so it works from any component with a context, not only
		// this service.
		result = (readStatus(context) == PlaylistStatus.EXPANDING);

		return	result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		boolean result = false;

		final PlaylistStatus status = readStatus(context);

		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		boolean result = false;

		final PlaylistStatus status = readStatus(context);

		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}

		return result;
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent result = null;

		// Explicit intent aimed at this service class.
		result = new Intent(ACTION_LOAD, null, context, Audio492439_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so a saved file loads however old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev711371.app906305.Audio492439.PlaylistManager.";
	}

	private static final String PREFS_NAME = "com.mivorio.dev711371.app906305.Audio492439.PlaylistManager";

	public static final String ACTION_PREFIX = "com.mivorio.dev711371.app906305.Audio492439.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Differs from ACTION_PREFIX, so receivers must use these constants rather than build keys
	 * from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev711371.app906305.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String ACTION_BROADCAST = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";

	private void broadcastPlaylistLoaded(String filename, com.mivorio.dev711371.app906305.Playlist playlist) {

		if (playlist != null) {

			Intent intent = new Intent();

			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The shared playlist changes only after a load that was neither cancelled nor failed.
			currentPlaylist = playlist;

			// Add playlist filename & id to the intent

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {

		Intent intent = new Intent();

		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add status & playlist filename

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(com.mivorio.dev711371.app906305.Playlist playlist) {

		if (playlist != null) {

			Intent intent = new Intent();

			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Replacing the shared playlist here makes the expanded one the input to later SAVE
			// and EXPAND intents.
			currentPlaylist = playlist;

			// Add playlist id to the intent

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {

		Intent intent = new Intent();

		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add playlist filename

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add playlist data

		intent.putExtra(EXTRA_STATUS, status.name());

		// Filename and id are optional in error broadcasts, so receivers must check whether each
		// extra is present.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}
}
