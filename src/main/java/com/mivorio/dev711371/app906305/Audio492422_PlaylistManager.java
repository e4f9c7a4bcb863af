/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled at once on the main thread in onStartCommand. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through readStatus and the is* helpers. Each outcome is announced by a local
 * broadcast carrying filename, playlist id or status extras. The loaded or expanded playlist is
 * kept in a static field shared across the process. Expanding works on that playlist, so a load or
 * setCurrentPlaylist must come first.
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

public class Audio492422_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance; it is written only after an uncancelled load or
     * a successful expand, and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only by a CANCEL request; nothing in this class clears it again for the life of the
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Prefix for the action names; without its trailing dot it is also the SharedPreferences file
     * name used by persistStatus and readStatus.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev711371.app906305.Audio492422.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio492422_PlaylistManager() {
        super("Audio492422_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses loadTask for writing, so it is left alone while saving to let the
        // write finish; otherwise a pending or running load is flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null) {
                if (loadTask.isPending() || loadTask.isRunning())
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning())
                expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because the worker thread runs intents
            // in order and would reach a CANCEL only after the current job ends. The intent still
            // goes to super and is queued, and onHandleIntent ignores it there.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // Stopping the service leads to onDestroy, which cancels any expand task still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day (24*60*60*1000 = 86,400,000 ms); 0 or less,
                // as createLoadIntent sends, accepts any age.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The result is dropped if a cancel arrived during the load, whether it shows
                    // through the flag or through either task's state.
                    if (!cancelled && (loadTask == null || !loadTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached on cancellation even if a playlist was read; the current
                        // playlist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails here without any attempt to read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once, so a concurrent setCurrentPlaylist cannot swap the
                // playlist mid-expansion.
                final Playlist curPlaylist = currentPlaylist;
                final String playlistId;
                if (curPlaylist != null) {
                    playlistId = curPlaylist.id;
                    final Playlist expandedPlaylist;
                    boolean saveAfterExpanding;
                    final int filesResId = intent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the boolean extra, and an empty filename turns
                    // it off; a missing filename is later refused by savePlaylist with
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        expandedPlaylist = null;
                        return;
                    } else {
                        if (curPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in the field before building, so onStartCommand or
                                // onDestroy can cancel it from the main thread while the tracks
                                // are added.
                                expandTask = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.title);
                                if (expandTask != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] types = r.getStringArray(typesResId);
                                    Playlist.PlaylistBuilder builder = expandTask;
                                    // The expanded playlist keeps the current playlist's id, title
                                    // and metadata; its tracks come only from the four resource
                                    // arrays.
                                    builder.description = curPlaylist.description;
                                    builder.author = curPlaylist.author;
                                    builder.imageUrl = curPlaylist.imageUrl;
                                    builder.copyright = curPlaylist.copyright;
                                    builder.activityClassName = curPlaylist.activityClassName;
                                    expandedPlaylist = builder
                                            .addTracks(files, titles, descriptions, types)
                                            .build();
                                } else
                                    expandedPlaylist = null;
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    }
                    // Checked after building because a cancel can reach the builder while it
                    // works; the built result is then discarded.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the shared playlist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // so receivers see EXPANDED before the save outcome.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    playlistId = null;
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads through a new loader kept in loadTask, so it can be cancelled from the main thread.
     * Returns the playlist only when the load finished, was not cancelled and is fresh enough;
     * otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is taken before loading, so a slow read does not count against the age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A cancelled load leaves the status at LOADING; a failed one is ERROR_LOADING.
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long age = now - loadTask.timestamp;
                    // Age counts from the loader's timestamp, and a future timestamp gives a
                    // negative age, which is stale. Example: a limit of 86,400,000 ms and an age
                    // of 90,000,000 ms give STALE and null.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loadTask.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any path that does not reach the PLAYLIST_SAVED broadcast falls through to ERROR_SAVING: a
     * null playlist, a null or empty filename, or a failed write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loadTask with the writer is why onDestroy leaves loadTask alone while
            // status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null)
                return;
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first for this instance's broadcasts, then the value is written to disk for
     * readers in other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(final String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD request with max age 0, which loadPlaylist treats as no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio492422_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Sends the generic error broadcast with the current status as the reason. The filename and
     * playlist id extras are added only when non-null, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
