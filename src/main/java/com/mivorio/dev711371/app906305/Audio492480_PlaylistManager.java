/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome through local broadcasts and records the current phase in shared preferences.
 * onHandleIntent dispatches on the intent action: LOAD reads a file through a PlaylistLoader and
 * checks its age, EXPAND rebuilds the current playlist with tracks taken from four string-array
 * resources, and SAVE writes the current playlist to a file. A loaded or expanded playlist is
 * stored in a static field, so receivers fetch it by reference while the broadcast carries only
 * its id. Cancel requests are handled in onStartCommand on the main thread, which sets volatile
 * flags and cancels the loader or builder in progress; the worker checks these after each long
 * step. setStatus copies every phase into preferences so other components can query it through the
 * static readers.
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

public class Audio492480_PlaylistManager extends IntentService
{
    // region Fields/Properties
    private static Playlist currentPlaylist = null;
    /**
     * These package-level accessors expose the playlist published by the last successful load or
     * expand. EXPAND and SAVE requests both read this field, so callers can also set it before
     * sending one of those requests.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; its name is also copied into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and builder in progress are kept in fields so onStartCommand and onDestroy,
     * running on the main thread, can reach them and cancel them while the worker thread is busy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * Set only by a CANCEL request, and nothing shown here clears it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcaster = null;
    // endregion Fields/Properties

    // region Constructor, Create/Destroy/StartCommand, IntentHandler
    public Audio492480_PlaylistManager()
    {
        // The name given to the superclass labels the worker thread that runs onHandleIntent.
        super("Audio492480_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fetched here because it needs a Context; every broadcast method below depends on it
        // being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, playlistLoader is the loader that is writing the file, so it is left
        // running when the service is destroyed; the expander is still cancelled in every status.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL can interrupt a
        // request that is still inside onHandleIntent. The CANCEL intent itself is still queued
        // afterwards, and onHandleIntent ignores it.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                this.stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is 86,400,000 ms (24 hours); createLoadIntent
                // sends 0, which loadPlaylist treats as no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty name is reported as ERROR_LOADING, and the broadcast then has no
                // filename extra when the name is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist returns a playlist only after setting FRESH; for STALE, NOT_FOUND,
                // ERROR_LOADING or a cancelled load it returns null.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load because a cancel can arrive while it runs; a cancel wins
                // even when a playlist was read, and that playlist is then thrown away.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before sendBroadcast because LocalBroadcastManager delivers to
                        // receivers on the main thread after this call, and they read the playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;   // so that broadcast recipient can access it

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }

                    return;

                }

                // EXTRA_STATUS tells receivers why loading failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The name is read here, so it is whatever loadPlaylist set last.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the shared field, so a successful LOAD or a
                // setCurrentPlaylist call must come first.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = originalPlaylist.id;

                // All four ids must be supplied, because 0 is not a valid resource id and
                // getStringArray throws Resources.NotFoundException for an id it cannot resolve.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test, since "".equals(null) is false; savePlaylist
                // then rejects it and broadcasts ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                // Cancellation is checked before any resources are read, so a pending cancel skips
                // the build entirely.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if (originalPlaylist != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // The builder keeps the original id and title; the other metadata is
                        // copied below, and the tracks from the four arrays are added before
                        // build.
                        playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                        if (playlistExpander != null)
                        {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // copy the existing playlist properties
                            playlistExpander.description = originalPlaylist.description;
                            playlistExpander.imageUrl = originalPlaylist.imageUrl;
                            playlistExpander.author = originalPlaylist.author;
                            playlistExpander.category = originalPlaylist.category;
                            playlistExpander.activityClassName = originalPlaylist.activityClassName;

                            playlist = playlistExpander
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that reached the builder during addTracks or build is reported as
                // CANCELLED_EXPANDING, and any playlist that was produced is discarded.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the new playlist before any receiver hears of the
                    // expansion.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // As with a load, the field must hold the new playlist before the
                        // broadcast is posted.
                        currentPlaylist = playlist;   // so that broadcast recipient can access it

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }

                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save)
                    {
                        // save the expanded playlist if requested
                        savePlaylist(playlist, filename);
                    }
                    return;
                }

                // This is reached when getResources returned null or the builder produced no
                // playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, but only after it checks its inputs; a null
                // playlist or empty name goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

                return;
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
                return;
            }
        }
    }
// endregion Constructor, Create/Destroy/StartCommand, IntentHandler


    // region Load/Save
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The result is non-null only on the FRESH path. The start time is taken before load so
        // the age is measured from the request. For example, with a limit of 86,400,000 and a file
        // timestamp 90,000,000 ms earlier, the age exceeds the limit and the status becomes STALE.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader is cancelled or failed, the result is null. A cancel leaves the
                // status LOADING; a failure makes it ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long age = now - playlistLoader.timestamp;
                    // A timestamp later than now gives a negative age, which counts as STALE
                    // unless the limit is 0 or negative.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Any failed check or IOException falls through to the ERROR_SAVING broadcast at the end
        // of the method.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so that onDestroy, which sees SAVING, leaves this saving
            // loader alone instead of cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    // endregion Load/Save


    // region Broadcast
    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status name tells receivers which phase failed; the filename and id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }
    // endregion Broadcast


    // region Shared Prefs
    private void setStatus(PlaylistStatus status)
    {
        // Every phase change updates both the volatile field used inside this service and the
        // preferences entry used by the static readers.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so other components see the new status as soon as
                // this returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet; valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            statusValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return statusValue;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // These checks read the stored status, which keeps its last value until the next
        // setStatus, even after this service has stopped.
        return Audio492480_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus currentStatus = Audio492480_PlaylistManager.readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus currentStatus = Audio492480_PlaylistManager.readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
    // endregion Shared Prefs


    // region Intents
    public static final String BROADCAST_STATUS_PREFIX = getActionPrefix() + "broadcast.";

    public static final String BROADCAST_ERROR = BROADCAST_STATUS_PREFIX + "ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_STATUS_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_STATUS_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_STATUS_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_STATUS_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String EXTRA_PREFIX = "com.mivorio.dev711371.app906305.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * The writer and the static readers must use this same file name for status lookups to work.
     */
    static private final String SHARED_PREFS = "com.mivorio.dev711371.app906305.Audio492480.PlaylistManager";

    public static String getActionPrefix()
    {
        return "com.mivorio.dev711371.app906305.Audio492480.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // endregion Intents

    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit class targets this service directly, and the 0 maximum age below makes
        // loadPlaylist accept the file whatever its timestamp.
        final Intent loadIntent = new Intent(
                Audio492480_PlaylistManager.ACTION_LOAD,
                null,             // no Uri
                context,   // context
                Audio492480_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
}
