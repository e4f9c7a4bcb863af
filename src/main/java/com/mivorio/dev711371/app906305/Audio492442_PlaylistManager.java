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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, which runs on the main thread, so it can reach work already in progress.
 */
public class Audio492442_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the loaded or expanded playlist outlives each service instance. It is replaced only
   * after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * The fields below are volatile because the main thread writes them in onStartCommand and
   * onDestroy while the worker thread reads them.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager mBroadcaster;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio492442_PlaylistManager()
  {
    super("Audio492442_PlaylistManager");
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.mBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // stop unfinished work, but let a running save complete
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // This runs before the intent is queued, so a cancel takes effect even while onHandleIntent is
    // busy with an earlier request.
    if ((paramIntent != null) && ("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // Stopping the service leads to onDestroy, which cancels any loader or expander still
      // pending or running.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String action = paramIntent.getAction();
    if ("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = paramIntent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME");
      // The default is 86400000 ms, which is 24 hours. createLoadIntent passes 0, which turns off
      // the age check.
      long maxAge = paramIntent.getLongExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // This is checked after the load, because a cancel can arrive while it runs. Any one of
        // the three signals turns the result into CANCELLED_LOADING.
        if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.mBroadcaster.sendBroadcast(loadedIntent);
            return;
          }
          // The status comes from loadPlaylist, such as STALE or NOT_FOUND. That lets receivers
          // tell why nothing was loaded.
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
      // Take a local copy so that a concurrent setCurrentPlaylist cannot change the playlist
      // partway through the expansion.
      Playlist current = currentPlaylist;
      if (current != null)
      {
        String playlistId = current.id;
        boolean saveAfterExpanding = false;
        // All four ids must name string-array resources. 0 is not a valid resource id, so
        // getStringArray would throw.
        int filesResId = paramIntent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = paramIntent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = paramIntent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = paramIntent.getIntExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = paramIntent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME");
        // A null file name passes this test. savePlaylist then rejects it and reports
        // ERROR_SAVING.
        if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist playlist = null;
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
        // A cancel during the build wins over a playlist that was built anyway.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          expandedIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.mBroadcaster.sendBroadcast(expandedIntent);
          // The save comes after the broadcast, so listeners learn of the expansion even if the
          // save fails. The save moves the status from EXPANDED to SAVING.
          if (saveAfterExpanding) {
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
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.action.SAVE".equals(action))
    {
      // Set SAVING first so that onDestroy leaves the save running. A null currentPlaylist ends in
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME"));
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
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.playlistLoader != null)
    {
      try
      {
        // The time is taken before the load, so the age is measured from the start of the request.
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // Example: a file written one hour ago gives 3600000, which is within the 86400000
          // default, so it is FRESH. A timestamp in the future gives a negative age and counts as
          // STALE.
          long l2 = l1 - this.playlistLoader.timestamp;
          // a non-positive maximum age accepts any saved playlist
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
        else if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  /**
   * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an error
   * broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Every change is written with commit(), which finishes before returning. This lets readStatus
   * in other components see it at once. The stored value outlives the service.
   */
  private void setStatus(PlaylistStatus paramStatus)
  {
    this.status = paramStatus;
    saveStatusPreference("STATUS", paramStatus);
  }
  
  private void saveStatusPreference(String paramString, PlaylistStatus paramStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      android.content.SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramStatus.name());
        localEditor.commit();
      }
    }
  }
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    // Returns UNKNOWN when no status has ever been stored.
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localStatus;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * The maximum age is 0, so a saved file is accepted however old it is.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.action.LOAD", null, paramContext, Audio492442_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", paramString);
    this.mBroadcaster.sendBroadcast(localIntent);
  }
  
  /**
   * The status is always sent. The file name and playlist id are sent only when non-null, so
   * receivers must check whether they are present.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.mBroadcaster.sendBroadcast(localIntent);
  }
  
  /**
   * Every action and broadcast string above starts with this prefix. The extras use a different
   * prefix, without Audio492442.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev711371.app906305.Audio492442.PlaylistManager.";
  }
}
