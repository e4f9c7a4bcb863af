/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a stored playlist through a
 * PlaylistLoader and keeps it as the shared static current playlist only if it is fresh enough.
 * EXPAND rebuilds that current playlist with tracks from four string-array resources and can save
 * it afterwards. SAVE writes the current playlist to a file. Every phase change goes through
 * setStatus, which keeps the status in memory and commits it to shared preferences, so static
 * helpers such as isExpanding can read it from any context.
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

/**
 * Background service for loading, expanding and saving a playlist.
 */
public class Audio492477_PlaylistManager extends IntentService {
	// Actions that can be sent via intent
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Action and broadcast names come from getActionPrefix(), while the extras below use a
	 * different prefix.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	// Broadcasts that this sends out
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
 	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Extras often used in intents and broadcasts
 	private static final String EXTRA_FILENAME = "com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME";
 	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID";
 	private static final String EXTRA_STATUS = "com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS";

	// Miscellaneous extras for informing what to load/expand and what to do after loading or expanding
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev711371.app906305.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev711371.app906305.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev711371.app906305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev711371.app906305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev711371.app906305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Persistent data stored in a preferences file
	private static final String KEY_STATUS = "STATUS";

	// Current playlist in memory
	private static Playlist currentPlaylist;

	// Object that stores and loads a playlist to and from permanent storage
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Both worker objects are volatile because the worker thread replaces them while
	 * onStartCommand and onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcaster;
	// Set once a cancel action has been received
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; onDestroy reads it to decide whether to cancel the
	 * loader, and broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio492477_PlaylistManager() {
		super("Audio492477_PlaylistManager");
	}
	
	/**
	 * Lets other components seed or replace the playlist that EXPAND and SAVE operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled unless status is SAVING, so destroying the service does not
		// interrupt a write already in progress; the builder is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING)  &&  (this.playlistStore != null)  &&  (this.playlistStore.isPending()  ||  this.playlistStore.isRunning())) {
			this.playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((this.playlistExpander != null)  &&  (this.playlistExpander.isRunning()  ||  this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier LOAD or EXPAND is still running in onHandleIntent.
		if ((intent != null)  &&  ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistStore != null) { 
				this.playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still passed on and queued, so it also reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent sends 0,
				// which turns the age check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if (filename != null  &&  !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A loader cancelled mid-load leaves status at LOADING and returns null, so
					// this check must come before the null test to report CANCELLED_LOADING rather
					// than PLAYLIST_NOT_LOADED.
					if (this.cancelled  ||  (this.playlistStore != null  &&  this.playlistStore.isCancelled())  ||  (this.playlistExpander != null  &&  this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist that later
							// EXPAND and SAVE requests read.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches the loader.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					// The id is captured up front so every error broadcast below can name the
					// playlist being expanded.
					final String errorPlaylistId = playlistToExpand.id;
					final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					Playlist expandedPlaylist = null;
					final boolean saveAfterExpanding;
					// An empty filename forces saveAfterExpanding off; a null filename still reads
					// the extra, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					} else {
						saveAfterExpanding = false;
					}
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The builder starts from the current playlist's id and title and
							// copies its remaining metadata before the resource tracks are added,
							// so the expanded playlist keeps the same identity.
							this.playlistExpander  = new Playlist.PlaylistBuilder( playlistToExpand.id, playlistToExpand.title);
							if (this.playlistExpander != null) {
								String[] playlistFiles = resources.getStringArray(playlistFilesResId);
								String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
								String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
								this.playlistExpander.url = playlistToExpand.url;
								this.playlistExpander.description = playlistToExpand.description;
								this.playlistExpander.author = playlistToExpand.author;
								this.playlistExpander.imageUrl = playlistToExpand.imageUrl;
								this.playlistExpander.activityClassName = playlistToExpand.activityClassName;
								expandedPlaylist = this.playlistExpander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// The builder can be cancelled from onStartCommand or onDestroy while build()
					// runs.
					if (this.playlistExpander != null  &&  this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, errorPlaylistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before currentPlaylist
						// is replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// The in-memory playlist has been replaced; announce the expanded playlist.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs synchronously on the same worker thread, so its SAVING,
						// SAVED or ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, errorPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded, expanded or set; a null playlist leads
				// to ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded without failure or cancellation and is fresh
	 * enough; every other outcome returns null, with the reason in status for all but
	 * cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// The time is read before load, so the age is measured from when the request
				// started.
				long time = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (!this.playlistStore.isCancelled()  &&  !this.playlistStore.hasFailed()) {
					long playlistAgeMillis = time - this.playlistStore.timestamp;
					// With a max of 86,400,000, a timestamp 3,600,000 ms before time gives age
					// 3,600,000 and FRESH; a timestamp later than time gives a negative age and
					// STALE. A max of 0 or less accepts any age.
					if (maxAgeMillis > 0  &&  (playlistAgeMillis < 0  ||  playlistAgeMillis > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistStore.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.playlistStore.hasFailed()) {
					// A cancelled load that has not failed sets no status here; the caller detects
					// the cancellation.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore with a saving loader means a later cancel targets this save,
			// while onDestroy leaves it alone because status is SAVING.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore == null) {
				return;
			}
			try {
				this.playlistStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// Returning here leaves the code below for rejected arguments and failed writes
				// only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename,  null);
	}
	
	/**
	 * The field is set before broadcastError runs, so the new status name goes into EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.storeStatus(KEY_STATUS, status);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		// readStatus must open the same preferences file name to see these values.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev711371.app906305.Audio492477.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev711371.app906305.Audio492477.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Requests a load that accepts a stored playlist of any age, since a max age of 0 disables the
	 * staleness check.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio492477_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read only the persisted status, so they report the last phase recorded even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Receivers can tell a cancellation from a failure by the EXTRA_STATUS value; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The static field initializers above call this, so it must not depend on instance state.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.";
	}
}
