/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and keeps the playlist only if it is fresh enough. An expand rebuilds
 * the current playlist with tracks taken from string-array resources named in the intent, and can
 * then save it. The static currentPlaylist carries a loaded or expanded playlist into later expand
 * and save requests. Each status change is also written to shared preferences so other components
 * can poll it through the static readStatus helpers, while cancel requests are caught in
 * onStartCommand on the main thread.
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

public class Audio492430_PlaylistManager extends IntentService {
    /**
     * Shared-preferences key under which setStatus stores the last status name.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance; replaced only after a successful load or
     * expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;
	/**
	 * The fields from here to cancelled are written on the worker thread and read on the main
	 * thread in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set only by a cancel request; checked after a load and before an expand is built.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;



    public Audio492430_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio492430_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio492430_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio492430_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because the service has a usable Context only once onCreate runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, loadTask holds the loader that savePlaylist created, so it is not marked
        // cancelled and the write can finish.
        if (status != PlaylistStatus.SAVING &&
                loadTask != null &&
                (loadTask.isPending() || loadTask.isRunning())
                ) {
            // A load is cancelled by setting its state field directly; the builder below has a
            // cancel() method instead.
            loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expandTask != null &&
                (expandTask.isPending() || expandTask.isRunning())
                ) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service.
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread even while onHandleIntent is busy, so a cancel reaches
            // a task already in progress instead of waiting in the queue behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // After stopSelf, onDestroy runs and applies the same cancellation checks to both
                // tasks again.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including a cancel intent, which is
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name gives ERROR_LOADING and an error broadcast that carries no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is dropped and the status becomes CANCELLED_LOADING even if
                    // loadPlaylist had set FRESH; a task left in either field from an earlier
                    // request also counts.
                    if (cancelled ||
                            (loadTask != null && loadTask.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            final Intent playlist_loaded = new Intent();
                            playlist_loaded.setAction(Audio492430_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            playlist_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces currentPlaylist; a failed one leaves
                            // the previous playlist in place for expand and save.
                            currentPlaylist = result;
                            playlist_loaded.putExtra(EXTRA_FILENAME, filename);
                            playlist_loaded.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcaster.sendBroadcast(playlist_loaded);
                        }
                    } else if (result == null) {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status set by
                        // loadPlaylist goes in EXTRA_STATUS under PLAYLIST_NOT_LOADED rather than
                        // ACTION_ERROR.
                        final Intent error = new Intent();
                        error.setAction(Audio492430_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra(EXTRA_STATUS, status.name());
                        error.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(error);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so a later write to the static field does not change the
				// playlist being expanded.
				Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
	                String toExpandId = toExpand.id;
					Playlist playlist = null;
					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes the empty check, so with the flag set a save is still
	                // attempted and savePlaylist then reports ERROR_SAVING.
	                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Expand errors carry the playlist id instead of a filename.
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while addTracks is still running.
							expandTask = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
							if (expandTask != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
	                            // Copies the original's metadata so the expanded playlist keeps
	                            // the same heading details.
	                            expandTask.title = toExpand.title;
	                            expandTask.description = toExpand.description;
	                            expandTask.imageUrl = toExpand.imageUrl;
	                            expandTask.activityClassName = toExpand.activityClassName;
	                            expandTask.author = toExpand.author;
	                            playlist = expandTask.addTracks(
										files,
										titles,
										descriptions,
										trackTypes
										)
									.build();
							}
						}
					}
					// A cancel outranks a built playlist, which is then discarded.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpandId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService is told before the broadcast goes out and before
	                    // currentPlaylist is replaced.
	                    AudioService.onPlaylistExpanded(playlist);
	                    if (playlist != null) {
	                        final Intent playlist_expanded = new Intent();
	                        playlist_expanded.setAction(Audio492430_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
	                        playlist_expanded.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                        playlist_expanded.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
	                        broadcaster.sendBroadcast(playlist_expanded);
	                    }
						// The save runs after EXPANDED is broadcast, so receivers get that first
						// and then SAVED or an error, and the stored status ends as SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, toExpandId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist: the error carries neither a filename nor an id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
		}
	}





	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * fresh; every other path returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String fileName, final long maxAgeMillis) {
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				Playlist playlist = null;
				// Taken before the load, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loadTask.load(this, fileName);
				// A cancel leaves the status LOADING here. onHandleIntent detects the cancel from
				// loadTask itself.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					// Cancelled or failed: no playlist to return
					if (loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// diff exceeds the limit and the result is STALE; a timestamp later than now
					// also counts as stale, and a limit of 0 or less turns the check off.
					long diffMillis = now - loadTask.timestamp;
					if (maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
						// Loaded but stale.
                        setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load here, before onHandleIntent checks for a
                        // cancel.
                        AudioService.onPlaylistLoaded(playlist);

					}
				}
				return playlist;
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a new loader held in loadTask, which is why onDestroy
			// checks for SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
					result = true;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// Any failure, whether a null argument, an empty name or an IOException, ends as
		// ERROR_SAVING with an error broadcast.
		if (result) {
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}






	/**
	 * Keeps the in-memory copy that broadcasts read for EXTRA_STATUS, and the stored copy that
	 * other components poll.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences.Editor editor;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; on the worker thread that delay is acceptable, and
				// polling readers see the value once it returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reflects the last stored status, not whether a request is actually running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus lastStatus = readStatus(context);
		return (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus lastStatus = readStatus(context);
		return (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING);
	}

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio492430_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age turns off the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // No age limit
        return intent;
    }





    private void broadcastSaved(String filename) {
        final Intent message = new Intent();
        message.setAction(Audio492430_PlaylistManager.ACTION_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(message);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction(Audio492430_PlaylistManager.ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the in-memory status, so callers set the status before broadcasting.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(error);
    }





    public static final String PREFS_NAME = "com.mivorio.dev711371.app906305.Audio492430.PlaylistManager";



    public static String getActionPrefix() {
        return "com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.";
    }

    /**
     * getActionPrefix is a method, so these constants build correctly whatever their declaration
     * order.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extras use a different prefix from the action names.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev711371.app906305.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev711371.app906305.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev711371.app906305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev711371.app906305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev711371.app906305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast through LocalBroadcastManager, so only receivers inside this process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

}
