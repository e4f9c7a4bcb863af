/*
 * Runs playlist jobs one at a time on a background thread: loading a saved playlist, expanding the
 * current playlist with tracks taken from string-array resources, and saving it to a file. A
 * cancel request is handled as soon as it arrives, outside that queue. Finished loads, expansions
 * and saves, and most failures, are sent out as local broadcasts. Each step's status is kept in a
 * field and also written to private shared preferences, so other components can poll it through
 * readStatus and the isX helpers. The static currentPlaylist carries the latest loaded or expanded
 * playlist between jobs, and EXPAND and SAVE read it.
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

public class Audio492442_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance; it is replaced only after a fresh load or a
   * successful expansion.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; it is
   * never cleared, so later LOAD or EXPAND jobs in the same instance also end as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager mBroadcaster;
  /**
   * Volatile so a cancel on the main thread reaches the builder that the worker thread is using.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Used for both loading and saving; each load or save stores a new loader here so a cancel
   * targets the one that is running.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * The in-memory copy checked by onDestroy and sent in broadcasts; setStatus keeps it in step
   * with the preference copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio492442_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audio492442_PlaylistManager");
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
    // Set before any job runs, since every broadcast method uses it.
    this.mBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // stop unfinished work, but let a running save complete
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    // The builder is cancelled whatever the status is; only the loader is spared during SAVING.
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here rather than in onHandleIntent, because queued intents wait until the running
    // job ends, and a cancel must reach the job that is running now.
    if ((intent != null) && ("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed to the superclass and queued; onHandleIntent does nothing
    // with it when it comes up.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME");
      // Without the extra, the limit is 86400000 ms, one day; createLoadIntent always sends 0,
      // which turns the age check off.
      long maxAge = intent.getLongExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A missing or empty name skips loading and reports ERROR_LOADING; a null name leaves the
      // FILENAME extra out of the error broadcast.
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Cancellation is checked only after loading returns, so a load cancelled midway is
        // reported as CANCELLED_LOADING and its result is discarded.
        if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The status stays FRESH here, as loadPlaylist set it; no separate loaded status is
            // written.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.mBroadcaster.sendBroadcast(loadedIntent);
            return;
          }
          // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
          // so receivers can tell why nothing was loaded.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", fileName);
          this.mBroadcaster.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Read once into a local, so the whole expansion works on one playlist even if the static
      // field is replaced meanwhile.
      Playlist current = currentPlaylist;
      if (current != null)
      {
        String playlistId = current.id;
        boolean saveAfterExpanding = false;
        // Each missing id defaults to 0, so callers must supply all four ids for the
        // getStringArray calls below.
        int filesResId = intent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME");
        // A null name passes this check; savePlaylist then rejects it and reports ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist playlist = null;
        // Checked once before building; a cancel that arrives during the build is caught
        // afterwards through the builder.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field before use, so a cancel from the main thread can reach it while
            // addTracks and build run.
            this.playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder expander = this.playlistExpander;
              expander.author = current.author;
              expander.genre = current.genre;
              expander.album = current.album;
              expander.imageUrl = current.imageUrl;
              expander.activityClassName = current.activityClassName;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A build cancelled by onStartCommand or onDestroy is discarded even if it returned a
        // playlist.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first, then currentPlaylist is replaced and receivers are
          // notified.
          AudioService.onPlaylistExpanded(playlist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          expandedIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.mBroadcaster.sendBroadcast(expandedIntent);
          if (saveAfterExpanding) {
            // Saving runs after the expanded broadcast, so status goes on to SAVING and then SAVED
            // or ERROR_SAVING, and a second broadcast follows.
            savePlaylist(playlist, fileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // With no current playlist, the error broadcast carries neither a file name nor a playlist
      // id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds; a null playlist or a null or empty name ends in
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancel requests are handled in onStartCommand
    "com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.action.CANCEL".equals(action);
  }
  
  /**
   * Returns a playlist only when the file is fresh, and null otherwise. In that case the status
   * gives the reason. A cancelled loader leaves the status at LOADING, a failed one sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      try
      {
        // Taken before loading, so the time spent reading the file does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is 90000000,
          // which is larger, so the playlist is STALE; a timestamp after now gives a negative age
          // and is also STALE.
          long age = now - this.playlistLoader.timestamp;
          // a non-positive maximum age accepts any saved playlist
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // Must come before the IOException handler, since FileNotFoundException is a subclass and
        // would otherwise be caught there.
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
  
  /**
   * Wraps the playlist in a new loader and stores it in playlistLoader; the SAVING status lets
   * onDestroy leave this save running.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached through invalid arguments or through the IOException handler.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    // The field is updated first; commit writes the preference synchronously, so a reader in
    // another component sees the new value once this returns.
    this.status = status;
    saveStatusPreference("STATUS", status);
  }
  
  private void saveStatusPreference(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no status has been written yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Only the latest status is stored, so after a load finishes, a FRESH or STALE result makes this
   * false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True through both the expand and the save phases of an expand-then-save job, but false once
   * SAVED is written.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // Passing the class makes this an explicit intent for this service.
    Intent intent = new Intent("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.action.LOAD", null, context, Audio492442_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 makes loadPlaylist accept any saved playlist, however old.
    intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", filename);
    this.mBroadcaster.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Sends the status set just before this call, which tells receivers which step failed.
    intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.mBroadcaster.sendBroadcast(intent);
  }
  
  public static String getActionPrefix()
  {
    // Every action and broadcast action in this class begins with this prefix; the extra keys use
    // a different one.
    return "com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.";
  }
}
