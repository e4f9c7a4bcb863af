/*
 * Runs playlist work on a background worker: each LOAD, EXPAND or SAVE intent handled by
 * onHandleIntent reads a playlist file, rebuilds the current playlist from string-array resources,
 * or writes it out. Each outcome is announced through local broadcasts. The playlist just loaded
 * or expanded is kept in a static field, so other code in the package can read it through
 * getCurrentPlaylist. Every phase change goes through setStatus, which updates the volatile status
 * field and also persists its name to shared preferences, so the static readStatus helpers can
 * report progress from any context. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags the running loader or builder before the queued work checks for it.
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

public class Audio492433_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and thread. It is written after a successful load or expand, and
     * EXPAND and SAVE read it as their input, so EXPAND needs an earlier LOAD or
     * setCurrentPlaylist call, or it ends in ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. Nothing resets it, so after a CANCEL this instance reports any later LOAD or
     * EXPAND as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The last phase recorded by setStatus. Its name is what the error and not-loaded broadcasts
     * carry in the STATUS extra, and onDestroy reads it to leave the loader alone during a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save, so that cancellation and onDestroy can reach it
     * from the main thread. savePlaylist replaces it with a loader wrapping the playlist being
     * written.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder of the latest expansion, kept in a field for the same cross-thread cancellation. It
     * is not cleared after build, so later checks see its final state.
     */
    private volatile Playlist.PlaylistBuilder builder;

    public Audio492433_PlaylistManager()
    {
        // IntentService uses this name to label its worker thread.
        super("Audio492433_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set up once here because onHandleIntent and both broadcast helpers send through it, so
        // it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        boolean isLoading;
        boolean isExpanding;

        // While status is SAVING the loader is not marked cancelled, since savePlaylist reuses the
        // loader field for writing. Cancelling a load only sets the loader's state.
        if (status != PlaylistStatus.SAVING)
        {
            isLoading = loader != null && (loader.isPending() || loader.isRunning());
            if (isLoading)
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // Expansion is cancelled whatever the status.
        isExpanding = (builder != null && (builder.isPending() || builder.isRunning()));
        if (isExpanding)
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent may still be busy with an earlier intent. The CANCEL intent
        // is still passed on to super and later reaches onHandleIntent, which does nothing with
        // it.
        if (intent != null
                && "com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (builder != null)
            {
                builder.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        Intent broadcastIntent;
        String filename = "";

        // IntentService can hand over a null intent when a stopped service is restarted; there is
        // nothing to do then.
        if (intent == null) { return; }

        final String action = intent.getAction();

        if ("com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms, one day. createLoadIntent sends 0 instead, so that no age
            // limit applies.
            final long maxAge =
                    intent.getLongExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);

            // A missing or empty name fails at once with ERROR_LOADING. The error broadcast then
            // carries the filename only when it is non-null.
            if (filename == null || "".equals(filename))
            {
                // Nothing to load!
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked only after loadPlaylist returns. A cancelled load therefore
            // reports CANCELLED_LOADING even if it produced a playlist, and setCurrentPlaylist is
            // skipped.
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder
                    .isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null)
            {
                // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null)
            {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // The playlist is stored before the broadcast goes out, so receivers calling
                // getCurrentPlaylist see the new one; the intent itself carries only its id and
                // filename.
                Audio492433_PlaylistManager.setCurrentPlaylist(playlist);
                broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }

        if ("com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works on whatever a LOAD or a previous EXPAND left in the static field.
            Playlist currentPlaylist = Audio492433_PlaylistManager
                    .getCurrentPlaylist();
            if (currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = currentPlaylist.id;

            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            Resources resources;
            boolean save = false;

            // Each extra is a string-array resource id. The four arrays are read below and handed
            // together to addTracks.
            filesResId = intent.getIntExtra(
                    "com.mivorio.dev711371.app906305.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra(
                    "com.mivorio.dev711371.app906305.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra(
                    "com.mivorio.dev711371.app906305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra(
                    "com.mivorio.dev711371.app906305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME");
            // A save after expansion needs both the SAVE_AFTER_EXPANDING flag and a filename other
            // than the empty string.
            save =
                    !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.mivorio.dev711371.app906305.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                playlist = null;
                return;
            }
            else if ((resources = getResources()) == null)
            {
                playlist = null;
            }
            else
            {
                // The new builder starts from the current playlist's id and title, and the
                // metadata copied below keeps the rest of its details. Only the tracks come from
                // resources.
                builder =
                        new Playlist.PlaylistBuilder(currentPlaylist.id,
                                currentPlaylist.title);

                if (builder == null)
                {
                    playlist = null;
                }
                else
                {
                    String[] filenames = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                    String[] trackTypes =
                            resources.getStringArray(trackTypesResId);

                    builder.description = currentPlaylist.description;
                    builder.author = currentPlaylist.author;
                    builder.imageUrl = currentPlaylist.imageUrl;
                    builder.source = currentPlaylist.source;
                    builder.activityClassName = currentPlaylist.activityClassName;

                    playlist =
                            builder
                                    .addTracks(filenames, titles, descriptions,
                                            trackTypes).build();
                }
            }

            // Checked after build because a CANCEL arriving mid-expansion only marks the builder.
            // The result is then dropped, neither published nor saved, and the error carries the
            // id captured before expansion.
            if (builder != null && builder.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the static field and the broadcast are updated.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    Audio492433_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(
                            "com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (save)
                {
                    // The save runs on the same worker thread after the EXPANDED broadcast, and
                    // ends with its own SAVED or error broadcast.
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }

        if ("com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.action.SAVE".equals(action))
        {
            // Status becomes SAVING before the write so onDestroy leaves the loader alone.
            // savePlaylist reports ERROR_SAVING when there is no current playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
            String filenameStr =
                    intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME");
            savePlaylist(Audio492433_PlaylistManager.getCurrentPlaylist(),
                    filenameStr);
            return;
        }

        if ("com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.action.CANCEL".equals(action))
        {
            // Nothing to do here - cancellation is handled in onStartCommand().
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;

        // Stored in the field before loading, so a CANCEL or onDestroy on the main thread can mark
        // this loader cancelled while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so age is measured from the start of the load
                // back to the stored timestamp.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A loader that was cancelled without failing matches neither branch. Status then
                // stays LOADING and the result is null, and the caller's cancellation check
                // handles it.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example with the default maxAge of 86400000: a file stamped 3600000 ms
                    // before now is FRESH, and one stamped 90000000 ms before is STALE and yields
                    // null. A timestamp later than now gives a negative age, which is STALE unless
                    // maxAge is 0 or less.
                    long age = now - loader.timestamp;

                    // A max age of 0 or less disables the staleness check.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before its parent IOException, so a missing file reports NOT_FOUND
                // instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            if (filename != null && !"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);
                // The loader field now points at this writer, which onDestroy does not cancel
                // while status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader == null) { return; }
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Fall through to error block below.
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write. The error
        // broadcast includes the filename only when it is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // Persisting each change lets other components read progress through readStatus without a
        // reference to this service.
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev711371.app906305.Audio492433.PlaylistManager",
                        MODE_PRIVATE);

        if (prefs == null) { return; }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) { return; }

        editor.putString(key, value.name());
        // commit writes before returning. Every setStatus call comes from onHandleIntent and its
        // helpers on the worker thread.
        editor.commit();
    }

    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                ctx.getSharedPreferences("com.mivorio.dev711371.app906305.Audio492433.PlaylistManager",
                        MODE_PRIVATE);

        if (prefs == null) { return result; }

        // Without a stored value the result stays UNKNOWN, as before the first setStatus call.
        if (prefs.contains("STATUS"))
        {
            result =
                    PlaylistStatus.valueOf(prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        // This check and the two below read the persisted status rather than the live field, so
        // they work from any ContextWrapper without the service instance.
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an Intent for this service that loads the playlist stored in
     * the given file, without checking its age.
     */
    static Intent createLoadIntent(Context ctx, String filenameStr)
    {
        Intent result =
                new Intent("com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.action.LOAD", null, ctx,
                        Audio492433_PlaylistManager.class);
        result.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", filenameStr);

        // Zero takes the maxAge <= 0 branch in loadPlaylist, so even a timestamp later than now
        // counts as fresh.
        result.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return result;
    }

    private void broadcastSaved(String filenameStr)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(
                "com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME",
                filenameStr);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for every failure and cancellation, and receivers tell them apart by the STATUS extra.
     * That extra is the status field at the time of the call, so setStatus must run first.
     */
    private void broadcastError(String filenameStr, String playlistIdStr)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS",
                status.name());

        if (filenameStr != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME",
                    filenameStr);
        }

        if (playlistIdStr != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID",
                    playlistIdStr);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix()
    {
        // Every action and broadcast name in this class starts with this string, but the extra
        // keys do not.
        return "com.mivorio.dev711371.app906305.Audio492433.PlaylistManager.";
    }
}
