/*
 * An Android activity that lists the tracks of one playlist above a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar. Playback runs through a bound AudioService, and
 * per-track cache state comes from a bound AudioCacheService. The playlist is built at once from
 * array resources, or, when it is expandable, loaded or expanded by Audio492477_PlaylistManager,
 * which reports back by local broadcast. Service broadcasts drive the title, time labels, buttons
 * and the blinking of the current time while paused, and each state change starts a CacheSyncTask
 * that brings cache records in line with the files on disk. Binds and receivers are set up in
 * onStart and torn down in onStop, and the shuffle and repeat modes are stored in shared
 * preferences.
 */
package com.mivorio.dev711371.app906305;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.AdManager;
import unnamed.AppIdentity;
import unnamed.AssetTrackInfoTask;
import unnamed.Blinker;
import unnamed.CacheListener;
import unnamed.CacheSettings;
import unnamed.PlaylistStatus;
import unnamed.RefreshIndicator;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.ShoutcastInfo;
import unnamed.ShoutcastInfoTask;
import unnamed.StreamTrackInfoTask;
import unnamed.StreamType;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;
import unnamed.TrackInfoTask;
import unnamed.TrackListAdapter;

public class Audio492477 extends MivorioActivity
    implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackContextMenuListener {
  /**
   * Icon resource used for the app label in share text. The value -1 means not yet resolved, and
   * onCreate fills it once through AppIdentity.
   */
  int appIconResId = -1;

  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
   * across recreation, and compared with the no_track string to decide whether a service title may
   * replace it.
   */
  private String statusText;
  private TextView titleView;
  private SeekBar seekBar;
  private ImageButton playButton, pauseButton;
  private TextView currentTimeView, totalTimeView;
  private View trackInfoView;
  /**
   * Contents of the track info dialog, filled by setStreamInfo or by the metadata listener in
   * onPrepareDialog and carried through the saved instance state.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info lookup is in progress. A non-null value also counts as a restored dialog in
   * onCreate, which then asks for a playlist load with a zero max age.
   */
  AudioItem pendingItem;
  /**
   * Lookup task in flight. It is cancelled in onDestroy, or when the progress dialog is cancelled,
   * and cleared when its result arrives.
   */
  TrackInfoTask infoTask;
  /**
   * Source of the last live stream whose status lookup gave an empty result. isNewHtml turns down
   * a second lookup for that same source, so the dialog opens at once with the plain track data.
   */
  volatile String lastFailedHtml;
  boolean showingTrackInfo;
  /**
   * Set when the refresh spinner is asked for before the refresh menu item exists.
   * onCreateOptionsMenu starts the spinner once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu. It is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  private boolean retainingInstance;
  /**
   * Start tint for the controls, used until applyToolbarTheme replaces it with a theme text colour
   * or a toolbar swatch colour.
   */
  private int controlTint = -536870913;
  /**
   * Tint for shuffle and repeat in their off state. The update methods switch an indicator to
   * controlTint when its mode is on.
   */
  private int indicatorTint = -536870913;
  /**
   * Holds the result of bindService, so onStop unbinds only a bind that was accepted.
   */
  private boolean cacheBound;
  private CacheListener cacheListener;
  /**
   * At most one sync runs at a time. startCacheSync skips while this task is unfinished, and
   * onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Action and track index held across the permission dialogs and the system settings screen. Type
   * 1 is ringtone, 2 is notification and 3 is alarm, and -1 in either field means nothing is
   * pending.
   */
  private int pendingType = -1, pendingIndex = -1;
  /**
   * Track index from the launch intent, or -1. It is played once, by onServiceConnected or
   * refreshPlaylistView, whichever first sees both a playlist and a service, and is then reset.
   */
  private int autoPlayTrack = -1;
  private MenuItem refreshItem;
  /**
   * startPlaybackPending asks for track 0 to start once service and playlist are both ready. It is
   * set only on a fresh launch that did not come from the notification.
   */
  private boolean playlistExpandable, startPlaybackPending;
  private StreamType playbackMode = StreamType.STREAM;
  /**
   * A single toast is reused, so quick mode changes replace the shown text instead of queueing
   * more toasts.
   */
  private Toast toast = null;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private Playlist playlist;
  /**
   * bindRequested covers a bind still waiting for its connection, and serviceBound is true after
   * onServiceConnected. Together they stop onStart and playTrack from binding twice.
   */
  private boolean bindRequested = false;
  private boolean serviceBound = false;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private static boolean featureEnabled = true;
  private LocalBroadcastManager broadcastManager;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flips on each blinker tick. A tick shows the current time when this is true and hides it when
   * it is false, so the label flashes.
   */
  private boolean blinkVisible = false;
  /**
   * The handler is created with the activity on the main thread, so runnables posted from lookup
   * callbacks touch dialogs and fields on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Flashes the current time label while playback is paused. startBlinking starts it, and
   * stopBlinking and onDestroy stop it.
   */
  private Blinker blinker =
      new Blinker(
          new Runnable() {
            @Override
            public final void run() {
              // With no label yet there is nothing to flash, and the flag is left unchanged.
              if (currentTimeView != null) {
                if (blinkVisible) {
                  currentTimeView.setVisibility(View.VISIBLE);
                } else {
                  currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
              }
            }
          });
  /**
   * Polls the service once a second for the playback position. It posts itself again only while
   * the service reports playing, so a pause or stop ends the loop without an explicit cancel.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int seekPosition = audioService.getCurrentPosition();
              // A position of -1 means the service has none. The bar still gets the value, but the
              // label shows 0:00 instead of a formatted time.
              if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(formatTime(seekPosition));
              } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
              }
              // The next poll is queued on the seek bar, one second later.
              if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
              }
              return;
            }
            debugSeekBar();
          }
        }
      };
  private int lastRotation = -1;
  private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

  /**
   * Reachability of the parent screen is left to a checker shared by all instances, with the
   * "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return reachability.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of parent activities come from an array resource, not from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio492477_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base onCreate runs first, since it calls setContentView and the lookups below need the
    // layout.
    super.onCreate(savedInstanceState);

    // The broadcast manager must exist before onStart registers the three receivers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio492477_activity_title);

    // The control bar is a stub inflated here with the music_controls layout. NO_ID keeps the id
    // of the layout's own root view rather than giving it the stub's id.
    ViewStub musicControlsStub = findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons may already be cached by updatePlayControls. Every button here
    // routes clicks to onClick, which tells them apart by view id.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The layout must contain the recycler, because this code and many later methods use it
    // without a null check.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The icon is resolved once per instance, on the first onCreate.
    if (appIconResId == -1) {
      appIconResId = AppIdentity.getIconResId(this);
    }

    boolean restoredTrackInfo;
    // On recreation the dialog and playlist flags come back from the bundle. restoredTrackInfo
    // becomes true when the info dialog was showing or a lookup was pending, and the load below
    // then passes a zero max age.
    if (savedInstanceState != null) {
      restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoredTrackInfo;
      // The key strings here must match those written in onSaveInstanceState, or the values come
      // back as null, false or 0.
      lastFailedHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoredTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved title is shown at once, before the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoredTrackInfo = false;
    }

    boolean fromNotification = false;
    final Intent intent = getIntent();
    if (intent != null) {
      // Both extras are optional. With no intent, autoplay stays at -1 and fromNotification stays
      // false.
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    // Playback starts by itself only on a first launch that did not come from the notification.
    // For example, a rotation passes a bundle, so startPlaybackPending is false and nothing
    // restarts.
    startPlaybackPending = savedInstanceState == null && !fromNotification;

    // When the manager is idle, the activity decides here how to get its playlist. When the
    // manager is already loading or expanding, the result arrives later through
    // PlaylistManagerReceiver.
    if (!Audio492477_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio492477_track_types, R.array.Audio492477_track_files);
      if (!playlistExpandable) {
        // A playlist that is not expandable is built at once from the files, titles, descriptions
        // and types arrays. It uses the same id that expandPlaylist gives the manager.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio492477/playlist_5";
        Playlist.PlaylistBuilder tracksBuilder =
            playlistBuilder.addTracks(
                this,
                R.array.Audio492477_track_files,
                R.array.Audio492477_track_titles,
                R.array.Audio492477_track_descriptions,
                R.array.Audio492477_track_types);
        // Shuffle and repeat come from preferences, so a rebuilt playlist keeps the user's last
        // choice.
        tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.activityClassName = getClass().getName();
        playlist = tracksBuilder.build();
        // This attaches the adapter now. Autoplay waits for onServiceConnected if the service is
        // not bound yet.
        refreshPlaylistView();
      } else {
        // An expandable playlist is loaded from its JSON file. The max age is 0 ms when a track
        // info dialog is being restored and 86400000 ms, or 24 hours, otherwise.
        needRefreshAction = true;
        loadPlaylist(restoredTrackInfo || showingTrackInfo ? 0L : TWENTY_FOUR_HOURS_MILLISECS);
      }
    } else {
      // Only a fresh start recomputes expandability here. After a recreation the saved flags
      // stand, and the refresh action follows them.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio492477_track_types, R.array.Audio492477_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The spinner starts at once, or is deferred through startProgressWhenReady until the menu
      // exists.
      if (Audio492477_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // The hardware volume keys then adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadAds(this, adLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Passing -1 takes the control tint from the toolbar theme. onToolbarSwatchReady calls this
    // again with a real colour.
    applyToolbarTheme(-1);
  }

  private void applyToolbarTheme(int color) {
    // With -1, controlTint is replaced only if the toolbar theme attribute resolves to a non-zero
    // resource. Otherwise it keeps its start value or the last colour given.
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        controlTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
      }
    } else {
      controlTint = color;
    }
    // indicatorTint starts equal to controlTint and is then derived from it by
    // ThemeUtils.getDimmedColor when a toolbar theme exists.
    indicatorTint = controlTint;
    int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      indicatorTint =
          ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, toolbarTheme), controlTint);
    }
    // Play, pause, previous, next and the two time labels and title use controlTint. Shuffle and
    // repeat use indicatorTint until their update methods change them.
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(controlTint);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(controlTint);
    }
    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(controlTint);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
    // A swatch of -1 means none is available. The bar background is then left as is, but the
    // control colour is still applied.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(controlColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onStart() {
    super.onStart();

    // The stream type preference is read again on each start, so a change made elsewhere takes
    // effect on return.
    playbackMode = PodcastPreferences.getStreamType(this);

    // Binds the player service once per start. bindRequested blocks a second bind while the first
    // is still waiting for onServiceConnected.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent intent =
          new Intent("com.mivorio.dev711371.app906305.audio.action.START", null, this, AudioService.class);
      // Player type 0 is also sent in the play intents of onClick and the download-then-play menu
      // action.
      intent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound keeps the result of bindService, so a refused bind is not unbound later.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when the field is null. onStop nulls the
    // fields, so every start registers each receiver exactly once.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter =
          new IntentFilter("com.mivorio.dev711371.app906305.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev711371.app906305.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev711371.app906305.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev711371.app906305.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev711371.app906305.broadcast.ERROR");
      // The filter requires the default category, so a broadcast must carry it to match.
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.mivorio.dev711371.app906305.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev711371.app906305.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter =
          new IntentFilter(
              "com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
          "com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction(
          "com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    // Before the service connects, this shows a disabled seek bar, 0:00 times and the no_track
    // title. onServiceConnected calls it again with real state.
    updatePlayerState();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable playlist is refreshed on return. EXPANDED in the manager's stored status
    // leads to a fresh expansion, SAVED leads to a load with a 24 hour max age, and any other
    // status does nothing.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      final PlaylistStatus status = Audio492477_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(TWENTY_FOUR_HOURS_MILLISECS);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stores the first fully visible row and the playlist's current track, so restoreListPosition
    // can scroll back later.
    saveListState();
    retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadAds(this, adLayout);
  }

  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      // No save while the manager is expanding or saving, so the write does not race that
      // work.
      if (!Audio492477_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // The sync task reads the service fields of this activity, which are released just below, so
    // it is cancelled first.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bind still connecting, or one whose service disconnected, is undone too.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      // The listener is removed before unbinding, so the cache service no longer notifies rows of
      // a stopped screen.
      if (cacheService != null) {
        cacheService.clearExternalListener(cacheListener);
      }
      unbindService(cacheConnection);
      cacheBound = false;
      cacheListener = null;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped, so updatePlayerState and setTrackTitle look them up again after a
    // restart.
    titleView = null;
    seekBar = null;
    // The spinner stops, and startProgressWhenReady is cleared so it is not resumed by a later
    // menu creation.
    stopRefreshAnimation();
  }

  @Override
  public void onDestroy() {
    // A lookup still running would later post dialog work to a destroyed activity, so it is
    // cancelled first.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    // The blinker would go on ticking, and holding this activity, after it is gone.
    if (blinker != null) {
      blinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated with retained state. onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending lookup item is saved only when present, so onCreate reads null otherwise.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastFailedHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is captured only while the dialog shows and its scroll view
    // exists. Otherwise the key is left out and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  /**
   * Asks the manager to rebuild the playlist from the four array resources and save it to the JSON
   * file when it is done. The result comes back as PLAYLIST_EXPANDED or ERROR, each of which stops
   * the spinner started here.
   */
  private void expandPlaylist() {
    final Intent intent =
        new Intent(
            "com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio492477_PlaylistManager.class);
    // The manager receives a track-less playlist that carries only the id and the current modes.
    // The tracks come from the resource ids passed as extras.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio492477/playlist_5";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    Audio492477_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra(
        "com.mivorio.dev711371.app906305.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio492477_track_files);
    intent.putExtra(
        "com.mivorio.dev711371.app906305.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio492477_track_titles);
    intent.putExtra(
        "com.mivorio.dev711371.app906305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio492477_track_descriptions);
    intent.putExtra(
        "com.mivorio.dev711371.app906305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio492477_track_types);
    intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST_JSON);
    intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private ServiceConnection playerConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
          // The service object is taken from the binder's reference, which can yield null. Every
          // later use checks audioService for null.
          audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
          serviceBound = true;
          updatePlayerState();
          debugSeekBar();
          // Playback paused on this playlist is shown by flashing the time, as it would be after a
          // PAUSED broadcast.
          if (audioService != null
              && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
          // A service that already holds a non-empty playlist with the same identity wins: the
          // activity adopts that object, so rows show the service's current track. An empty or
          // missing service playlist is replaced by the activity's. A different non-empty playlist
          // is left alone.
          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
              if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.resumePosition = 0;
                audioService.setAutoPlay(getPrefsDefault());
                getPrefsDefault();
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
                }
              }
            } else {
              audioService.setPlaylist(playlist);
              audioService.resumePosition = 0;
              audioService.setAutoPlay(getPrefsDefault());
            }
            getPrefsDefault();
            // A track index from the launch intent wins over default autoplay. Both are one-shot:
            // they are cleared here so a later rebind does not restart playback. As in
            // refreshPlaylistView, they play only while the service is stopped, or paused on
            // another playlist.
            boolean mirrorPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // The service counts as idle when it is stopped, or when it is paused on some other
            // playlist. For example, paused on this same playlist is not idle, so nothing
            // restarts.
            boolean idle = audioService.isStopped() || (audioService.isPaused() && !mirrorPlaying);
            if (autoPlayTrack >= 0) {
              if (idle) playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              startPlaybackPending = false;
            } else if (startPlaybackPending) {
              if (idle) playTrack(0);
              startPlaybackPending = false;
            }
          }
          // Indicators are redrawn because getShuffleMode and getRepeatMode can fall back to
          // service values once it is bound.
          updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
          // Only the flag is cleared; audioService keeps its last reference.
          serviceBound = false;
        }
      };

  /**
   * True only when both objects exist and the service plays this same playlist. Most UI updates
   * and receiver handling check this first.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null
        && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  public final void onTrackSelected(final int index) {
    // A negative index from the adapter means no row, and it is ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"com.mivorio.dev711371.app906305.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev711371.app906305.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // Broadcasts about any other playlist are dropped whole, so a second player's state never
      // reaches this screen.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev711371.app906305.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.STATE");
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // Enum.valueOf throws on a null or unknown state name, so the STATE extra must hold one of
        // the PlaybackState names.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the new title and the pause button at once, and resets the bar and
          // label to zero until position updates arrive.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayControls(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          // Stopped blanks the title, except when it already shows the no_track message, which
          // stays.
          case Stopped: {
            resetProgress();
            updatePlayControls(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          // updatePlayerState sets the bar's max and position and restarts the one-second poll.
          case Playing: {
            debugStateChanges();
            updatePlayerState();
            updatePlayControls(true);
            stopBlinking();
            break;
          }
          // Paused shows the play button and starts flashing the time.
          case Paused: {
            updatePlayControls(false);
            startBlinking();
            break;
          }
          default:
            break;
        }
        // Rows are redrawn for every state change, so row highlights follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        // The cache records the track's new state.
        startCacheSync();
      } else if ("com.mivorio.dev711371.app906305.broadcast.POSITION_CHANGED".equals(action)) {
        // Without a cached seek bar, position broadcasts are ignored until updatePlayerState finds
        // the bar again.
        if (seekBar != null) {
          final int seekPosition =
              intent.getIntExtra("com.mivorio.dev711371.app906305.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(formatTime(seekPosition));
        } else {
          debugSeekBar();
        }
      } else if ("com.mivorio.dev711371.app906305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        debugNowPlaying();
        String nowPlayingText =
            intent.getStringExtra("com.mivorio.dev711371.app906305.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track message. A non-empty text is blanked while the
        // service is stopped and the title is not the no_track message, which matches the Stopped
        // case above.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if (!"com.mivorio.dev711371.app906305.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev711371.app906305.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.mivorio.dev711371.app906305.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      getPrefsDefault();
    }
  }

  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
          // The cache service is taken from the binder's reference, the same way the player
          // service is.
          cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
          cacheBound = true;
          cacheService.selectFile("audio_cache.dat");
          cacheService.mergeAndDelete("Audio492477_cache.dat");
          // The rows follow every change of the cache, whose records of this playlist are first
          // brought in line with the files.
          cacheListener = new CacheListener(recyclerView);
          cacheService.setExternalListener(cacheListener);
          startCacheSync();
          getPrefsDefault();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
          // Only local state is cleared; cacheService keeps its last reference.
          cacheBound = false;
          cacheListener = null;
          getPrefsDefault();
        }
      };

  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Set by startCacheSync before execute. The background work reads the playlist and both
     * services through this reference.
     */
    Audio492477 activity;

    @Override
    protected final void onCancelled() {
    }

    /**
     * Walks the playlist once and returns true when any cache record changed. A pinned entry whose
     * file is gone, or whose cache is disabled, is unpinned. An unpinned DOWNLOADED entry is
     * pinned if its file exists, or else reset to NONE. With a player service, queued downloads
     * are started, stale PLAYING or STREAMING marks become STOPPED, and the current track gets the
     * service's state.
     */
    @Override
    protected final Boolean doInBackground(final Void... params) {
      boolean playlistChanged = false;
      if (activity.playlist != null && activity.cacheService != null) {
        AudioItem playingItem;
        boolean playingThisPlaylist = false;
        final boolean cacheEnabled = CacheSettings.isCacheEnabled();
        final boolean autoDownload = CacheSettings.isDownloadAllowed();
        if (activity.audioService != null) {
          playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, an empty item is compared against, so no row
          // counts as the current track.
          playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int playlistSize = activity.playlist.size();
          for (int index = 0; index < playlistSize; ++index) {
            // Cancellation is checked before each track, so onStop ends the walk within one item.
            if (isCancelled()) {
              break;
            }
            final AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              final String uri = audioItem.source;
              final boolean curTrack = audioItem.isSameAs(playingItem);
              if (activity.cacheService.hasEntry(uri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setPinned(uri, false);
                    playlistChanged = true;
                  }
                } else {
                  if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                    // Check if file was deleted
                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                      activity.cacheService.setPinned(uri, true);
                    } else {
                      activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                    }
                    playlistChanged = true;
                  }
                }
                final CacheItem.Status state = cacheItem.status;
                // Queued entries are downloaded only when automatic download is allowed and the
                // item is cacheable and not a live stream.
                if (autoDownload && state == CacheItem.Status.QUEUED) {
                  if (audioItem.isCacheable()) {
                    if (!audioItem.type.isLiveStream()) {
                      activity.cacheService.download(audioItem.source);
                    }
                  }
                } else if (state == CacheItem.Status.PLAYING
                    || state == CacheItem.Status.STREAMING) {
                  // Example: the cache says track 2 is PLAYING, but the service has moved to track
                  // 3. Track 2 is set to STOPPED here, and track 3 is marked below.
                  if (!playingThisPlaylist || !curTrack) {
                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                    playlistChanged = true;
                  }
                }
              }
              // The current track's mark follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused, and no change otherwise.
              if (playingThisPlaylist && curTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                  }
                  playlistChanged = true;
                } else {
                  if (activity.audioService.isPaused()) {
                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                    playlistChanged = true;
                  }
                }
              }
            }
          }
        } else {
          // Without a player service only the file checks run, and no status is marked as playing
          // or stopped.
          final int playlistSize = activity.playlist.size();
          for (int index = 0; index < playlistSize; ++index) {
            if (isCancelled()) {
              break;
            }
            final AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              final String uri = audioItem.source;
              if (activity.cacheService.hasEntry(uri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setPinned(uri, false);
                    playlistChanged = true;
                  }
                } else {
                  if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                    // Check if file was deleted
                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                      activity.cacheService.setPinned(uri, true);
                    } else {
                      activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                    }
                    playlistChanged = true;
                  }
                }
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          final AudioCacheService cacheService = activity.cacheService;
        }
      }
      return playlistChanged;
    }

    @Override
    protected final void onPostExecute(final Boolean result) {
      final boolean playlistChanged = result;
      // Rows are redrawn only when a record changed and the task was not cancelled.
      if (!isCancelled() && playlistChanged) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * The playlist's current index is set first, so the service receives a playlist that already
   * points at the chosen track. Nothing else happens when the adapter has no item at that index or
   * the service is not connected.
   */
  private void playTrack(final int audioItemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(audioItemIndex);
    }
    final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    final AudioItem audioItem = adapter != null ? adapter.getItem(audioItemIndex) : null;
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        // Default autoplay is turned off, so only the explicit track index in the start intent
        // chooses what plays.
        audioService.setAutoPlay(false);
        final Intent startIntent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra(EXTRA_TRACK_INDEX, audioItemIndex);
        startService(startIntent);
        // titleView is dropped so the next title update looks the view up again.
        titleView = null;
        // When the service was unbound, the start intent also serves as the bind intent, and the
        // state is refreshed in onServiceConnected.
        if (!serviceBound) {
          bindRequested = true;
          bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlayerState();
        }
      }
    }
  }

  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share action is always shown in the toolbar when sharing is enabled, and removed from
    // the menu otherwise.
    if (shareMenuEnabled) {

      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when a refresh is possible. A spinner asked for before now is
    // started once the item exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Any shuffle mode other than SEQUENTIAL checks the on item. Any repeat mode not matched below
    // checks the off item.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        final MenuItem shuffleModeItem =
            subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int resId;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            resId = R.id.repeat_mode_off;
            break;
        }
        final MenuItem repeatModeItem = subMenu.findItem(resId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    final int itemId = item.getItemId();
    switch (itemId) {
      case R.id.goto_current_track:
        // This item always shows the no_current_track message, whatever is playing.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before the rebuild, so the new list can scroll back to it.
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // Share text is taken from the first source that has one. A loaded service track gives
      // listening_to with the now playing text, plus its source when shareable. Otherwise the
      // playlist's current item is used, and last the app label. For example, now playing text
      // "Song A" with a shareable source gives the listening_to text for "Song A", a space, then
      // the source.
      case R.id.share:
        String shareText = "";
        if (audioService != null && audioService.isTrackLoaded()) {
          final String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null) {
            if (nowPlayingText.length() > 0 &&
                !nowPlayingText.equals(getString(R.string.no_track))) {
              shareText = getString(R.string.listening_to, nowPlayingText);
            }
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (audioItem.hasShareableUrl()) {
              if (shareText.length() > 0) {
                shareText = shareText + " ";
              }
              shareText = shareText + audioItem.source;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildShareText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppIdentity.getLabel(this, appIconResId));
        }
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
        handled = true;
        break;

      // The shuffle items leave handled false, so the base class also sees them after the mode
      // changes.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Repeat changes count as handled only when a playlist exists.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(
              new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Keeps the action and track for the permission callbacks. Without storage permission it shows a
   * rationale dialog when the system advises one, or asks directly, with the action type as the
   * request code. With permission it sets the sound at once. Types 1, 2 and 3 map to sound types
   * 1, 2 and 4.
   */
  private void requestPermissionForAction(final int type, final int contextItemIndex) {
    pendingType = type;
    pendingIndex = contextItemIndex;
    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is the pending type, so onRequestPermissionsResult can tell
                    // which sound to set.
                    ActivityCompat.requestPermissions(
                        Audio492477.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    // Declining or dismissing the dialog drops the pending action.
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      switch (type) {
        case 1:
          setSystemSound(contextItemIndex, SOUND_TYPE_RINGTONE);
          break;
        case 2:
          setSystemSound(contextItemIndex, SOUND_TYPE_NOTIFICATION);
          break;
        case 3:
          setSystemSound(contextItemIndex, SOUND_TYPE_ALARM);
          break;
        default:
          break;
      }
      // The pending action is cleared once it has been carried out.
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the action types from requestPermissionForAction. An empty or
    // denied result sets nothing. Any other code goes to the base class.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingIndex, SOUND_TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingIndex, SOUND_TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingIndex, SOUND_TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending action is cleared for every request code, granted or not.
    pendingType = -1;
    pendingIndex = -1;
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no separate system settings permission, so this returns true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Opens the system screen for changing system settings for this package. The outcome arrives in
   * onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(final int type, final int contextItemIndex) {
    pendingType = type;
    pendingIndex = contextItemIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialogInterface, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev711371.app906305"));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingType = -1;
                pendingIndex = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialogInterface) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
  }

  private void showConfirmDialog(
      final String message,
      final DialogInterface.OnClickListener onClickListener,
      final DialogInterface.OnCancelListener onCancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument.
    final AlertDialog alertDialog =
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
    alertDialog.show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // On return from the settings screen, a granted permission resumes the pending action with
      // the storage permission step. Otherwise the action is dropped.
      case REQUEST_CODE_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingIndex != -1) {
            requestPermissionForAction(pendingType, pendingIndex);
          }
        } else {
          pendingType = -1;
          pendingIndex = -1;
        }
        break;
      }
    }
    // Every result, including this one, is still passed to the base class.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onCreateTrackContextMenu(final ContextMenu menu, final int audioItemIndex) {
    // The group id of each item names the action, and the item id carries the track index for
    // onContextItemSelected. An invalid index leaves the menu empty.
    if (playlist != null && playlist.isValidIndex(audioItemIndex)) {
      AudioItem audioItem = playlist.getItem(audioItemIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, audioItemIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone item appears only on devices with phone service.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, audioItemIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, audioItemIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, audioItemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, audioItemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    // An item id of -1 carries no track, so the base class handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    final int groupId = item.getGroupId();
    switch (groupId) {
      // Each sound action needs the system settings permission first and storage permission
      // second. A missing settings permission routes through the settings screen, and
      // onActivityResult resumes from there.
      case 1: {
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestPermissionForAction(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      }
      case 2: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestPermissionForAction(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      }
      case 3: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestPermissionForAction(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      }
      case 4: {
        if (shareEnabled) {
          // A missing item or playlist gives an error toast and no share intent.
          Intent sendIntent = null;
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String shareText = buildShareText(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppIdentity.getLabel(this, appIconResId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      }
      case 6: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // The item is stored for onPrepareDialog, which starts the lookup when the progress
            // dialog is shown.
            pendingItem = audioItem;
            showDialog(DIALOG_PROGRESS_TRACK_INFO);
          }
        }
        break;
      }
      // Downloads a track and plays it once the download is done. The play request is wrapped as a
      // PendingIntent carrying the track index, playlist id, manager prefix, title and a nested
      // PendingIntent that reloads the playlist from its JSON file.
      case 11: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodes.next, so the play and
            // load intents do not take each other's place.
            final int playPendingIntentRequestCode = RequestCodes.next();
            final Playlist itemPlaylist = playlist;
            final String playPendingIntentTitle = audioItem.title;
            final Intent playIntent =
                new Intent("com.mivorio.dev711371.app906305.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            if (itemPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev711371.app906305.extra.PLAYLIST_ID", itemPlaylist.id);
            }
            playIntent.putExtra(
                "com.mivorio.dev711371.app906305.extra.PLAYLIST_MANAGER_PREFIX",
                Audio492477_PlaylistManager.getActionPrefix());
            if (playPendingIntentTitle != null && !playPendingIntentTitle.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev711371.app906305.extra.TITLE", playPendingIntentTitle);
            }
            final Intent loadIntent =
                Audio492477_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST_JSON);
            playIntent.putExtra(
                "com.mivorio.dev711371.app906305.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            final PendingIntent playPendingIntent =
                PendingIntent.getService(
                    this, playPendingIntentRequestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service gets the request directly. Otherwise the cache service is
              // started with a DOWNLOAD intent that carries the same play PendingIntent.
              if (cacheService != null) {
                cacheService.enqueueDownload(
                    audioItem.source, false, true, playPendingIntent);
              } else {
                final Intent startIntent =
                    new Intent(
                        "com.mivorio.dev711371.app906305.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                startIntent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI", audioItem.source);
                startIntent.putExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY", true);
                startIntent.putExtra(
                    "com.mivorio.dev711371.app906305.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(startIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(
                  this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Download without playing. With no bound service, a DOWNLOAD intent with autoplay
            // false is used.
            if (cacheService != null) {
              cacheService.download(audioItem.source);
            } else {
              final Intent startIntent =
                  new Intent(
                      "com.mivorio.dev711371.app906305.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              startIntent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI", audioItem.source);
              startIntent.putExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY", false);
              startService(startIntent);
            }
          }
        }
        break;
      }
      // Deletion needs a bound cache service. Without one this item does nothing.
      case 13: {
        if (playlist != null && cacheService != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.deleteCachedFile(audioItem.source);
          }
        }
        break;
      }
      case 14: {
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 15: {
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Pause and stop apply only when the chosen row is the current track of the playlist the
      // service is playing.
      case 16: {
        if (audioService != null && playlist != null) {
          final boolean isCurrentTrack =
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (isCurrentTrack) {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            startService(
                new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null) {
          final boolean isCurrentTrack =
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (isCurrentTrack) {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            startService(
                new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        break;
      }
      // Resets a track to its start. The current playing track seeks to 0 and its stored progress
      // is reset. Any other track only has its stored progress reset, which requires a bound cache
      // service. Rows are redrawn when something changed.
      case 18: {
        if (audioService != null && playlist != null) {
          boolean updated = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getItemKey(itemId), 0);
            }
            updated = true;
          } else {
            if (cacheService != null) {
              cacheService.setProgress(playlist.getItemKey(itemId), 0);
              updated = true;
            }
          }
          if (updated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // A bound service cancels the download and deletes the file. Otherwise a DELETE intent is
      // sent to the cache service.
      case 19: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.cancelDownload(audioItem.source);
              cacheService.deleteCachedFile(audioItem.source);
            } else {
              final Intent startIntent =
                  new Intent(
                      "com.mivorio.dev711371.app906305.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              startIntent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI", audioItem.source);
              startService(startIntent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group consumes the event, even when its checks meant nothing was done.
    return true;
  }

  /**
   * Called with a live stream lookup result. The dialog work is posted to the main thread handler,
   * which replaces the progress dialog with the info dialog.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_PROGRESS_TRACK_INFO);
              setStreamInfo(item, result);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
              // A stream with no status is not asked again.
              if (result == ShoutcastInfo.empty() && isNewHtml(item.source)) {
                lastFailedHtml = item.source;
              }
            }
          });
    }
  }

  // Hooks of the track info callbacks, each doing what the lookups here do at that step.

  void stopTrackInfoLookup() {
    // Clears the lookup state only; the dialogs are left as they are.
    infoTask = null;
    pendingItem = null;
  }

  void resetTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  private boolean isNewHtml(String uri) {
    // A null source is never new, so no lookup starts for it.
    return uri != null && !uri.equals(lastFailedHtml);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    switch (id) {
      // The inflated view is kept in trackInfoView, where updateTrackInfoText fills it and
      // onSaveInstanceState reads its scroll position. OK and cancel clear showingTrackInfo, so
      // the dialog is not reopened after a recreation.
      case DIALOG_TRACK_INFO: {
        final LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                .create();
        break;
      }
      case DIALOG_PROGRESS_TRACK_INFO: {
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        dialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              // Cancelling the progress dialog stops a running lookup and drops the pending item.
              // With no task running, the dialog simply closes.
              @Override
              public final void onCancel(final DialogInterface dialog) {
                if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                }
              }
            });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  /**
   * Fills the open track info view from the trackInfo fields.
   */
  void updateTrackInfoText() {
    // Artist, album, year, stream status and description each appear with their heading and
    // divider only when the text is non-empty. Otherwise all three views are hidden. An empty
    // title shows the track_has_no_title text.
    if (trackInfoView == null) {
      return;
    }
    TextView textView;
    textView = trackInfoView.findViewById(R.id.title_text);
    if (textView != null) {
      if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        textView.setText(trackInfoTitle);
      } else {
        textView.setText(getString(R.string.track_has_no_title));
      }
    }
    View heading = trackInfoView.findViewById(R.id.artist_heading);
    View line = trackInfoView.findViewById(R.id.artist_line);
    textView = trackInfoView.findViewById(R.id.artist_text);
    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(trackInfoArtist);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    heading = trackInfoView.findViewById(R.id.album_heading);
    line = trackInfoView.findViewById(R.id.album_line);
    textView = trackInfoView.findViewById(R.id.album_text);
    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(trackInfoAlbum);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    heading = trackInfoView.findViewById(R.id.year_heading);
    line = trackInfoView.findViewById(R.id.year_line);
    textView = trackInfoView.findViewById(R.id.year_text);
    if (trackInfoYear != null && trackInfoYear.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(trackInfoYear);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    line = trackInfoView.findViewById(R.id.shoutcast_line);
    textView = trackInfoView.findViewById(R.id.shoutcast_text);
    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(trackInfoShoutcast);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    heading = trackInfoView.findViewById(R.id.description_heading);
    line = trackInfoView.findViewById(R.id.description_line);
    textView = trackInfoView.findViewById(R.id.description_text);
    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(trackInfoDescription);
        textView.setVisibility(View.VISIBLE);
        // The scroll offset is restored only when a description is shown. The scroll is posted so
        // it runs after the dialog has been laid out.
        final ScrollView scrollView =
            trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          scrollView.post(
              new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
        }
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    // Managed dialogs call this on every show, so a progress dialog that comes back after
    // recreation starts the lookup again from the restored pendingItem.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // The info dialog is filled only while it should be showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
          updateTrackInfoText();
        }
        break;
      }
      case DIALOG_PROGRESS_TRACK_INFO: {
        final AudioItem item = pendingItem;
        if (item != null) {
          // Live streams get a status lookup on their source, unless that source last returned
          // nothing, in which case the dialog opens at once with the track's own data.
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.source)) {
              pendingItem = item;
              final ShoutcastInfoTask task =
                  new ShoutcastInfoTask(
                      new ShoutcastInfoTask.Listener() {
                        @Override
                        public void onPostExecute(final String html) {
                          showTrackInfo(item, html != null ? ShoutcastInfo.parse(html) : ShoutcastInfo.empty());
                        }
                      });
              infoTask = task;
              task.execute(item.source);
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            pendingItem = item;
            final TrackInfoTask.Listener listener =
                new TrackInfoTask.Listener() {
                  @Override
                  public void onPostExecute(final MetaData metaData) {
                    // Missing metadata fields become empty strings, and an empty title falls back
                    // to the track's title. Stream status is cleared, and the description always
                    // comes from the playlist item.
                    final String title = metaData != null ? metaData.title : "";
                    final String album = metaData != null ? metaData.album : "";
                    final String artist = metaData != null ? metaData.artist : "";
                    final String year = metaData != null ? metaData.year : "";
                    infoTask = null;
                    pendingItem = null;
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                };
            // Asset tracks are read through an asset file descriptor. The path is the playlist
            // folder plus the source when the folder is non-empty, for example folder "sounds" and
            // source "a.mp3" give "sounds/a.mp3", and the source alone otherwise.
            if (item.isAsset()) {
              final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
              infoTask = task;
              try {
                final String uri = item.source;
                final String folder = playlist.folder;
                final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                task.execute(getAssets().openFd(path));
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(
                      new Runnable() {
                        @Override
                        public final void run() {
                          removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                          setStreamInfo(item, null);
                          trackInfoScrollY = 0;
                          showingTrackInfo = true;
                          showDialog(DIALOG_TRACK_INFO);
                        }
                      });
                }
              }
            } else {
              // Other tracks are read from their source by a stream metadata task.
              final StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
              infoTask = task;
              task.execute(item.source);
            }
          }
        } else {
          // With no pending item there is nothing to look up. Removal is posted so it runs after
          // the current show has completed.
          if (handler != null) {
            handler.post(
                new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                  }
                });
          }
        }
        break;
      }
    }
  }

  /**
   * The text is the title, then album, artist and year in brackets separated by commas and
   * skipping empty ones, then the source when it is shareable. For example, title "Intro", no
   * album, artist "Band" and year "1999" give "Intro (Band, 1999)". An item without a title gives
   * its source alone. The result is always wrapped in listening_to.
   */
  private String buildShareText(final AudioItem audioItem) {
    String shareText = "";
    if (audioItem != null) {
      final String title = audioItem.title;
      if (title != null && title.length() > 0) {
        shareText = title;
        final String album = audioItem.album;
        final String artist = audioItem.artist;
        final String year = audioItem.year;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          shareText = shareText + " (";
          if (hasAlbum) {
            shareText = shareText + album;
            if (hasArtist) {
              shareText = shareText + ", " + artist;
            }
            if (hasYear) {
              shareText = shareText + ", " + year;
            }
          } else {
            if (hasArtist) {
              shareText = shareText + artist;
              if (hasYear) {
                shareText = shareText + ", " + year;
              }
            } else {
              if (hasYear) {
                shareText = shareText + year;
              }
            }
          }
          shareText = shareText + ")";
        }
        final String uri = audioItem.source;
        if (audioItem.hasShareableUrl()) {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + uri;
        }
      } else {
        final String uri = audioItem.source;
        if (uri != null && uri.length() > 0) {
          shareText = audioItem.source;
        }
      }
    }
    return getString(R.string.listening_to, shareText);
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist is replaced. It is true when the service has no playlist or
        // holds the one being replaced, and in that case the new playlist is handed to the service
        // as well.
        boolean mirrorPlaying = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));
        // The current modes are taken before the swap and applied to the loaded playlist, since
        // the file may hold other modes.
        final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio492477_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // A loaded playlist is saved again right away. An expanded one is not, because the
          // expand intent already asked the manager to save.
          savePlaylist();
          if (mirrorPlaying) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          debugStateChanges();
          updatePlayerState();
          debugSeekBar();
          // As in onServiceConnected, playback paused on this playlist makes the time flash.
          if (audioService != null
              && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
          getPrefsDefault();
        }
      } else if ("com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // When there is no usable saved playlist, it is rebuilt from the resources.
        expandPlaylist();
      } else if ("com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean mirrorPlaying = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio492477_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (mirrorPlaying) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          getPrefsDefault();
        }
        // The spinner stops whether or not a new playlist came back.
        stopRefreshAnimation();
      } else if (!"com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.broadcast.ERROR".equals(action)) {
        // PLAYLIST_SAVED reaches no branch. For ERROR, only a failed expansion needs action, which
        // is stopping the spinner. PlaylistStatus.valueOf throws on an unknown name.
        final String status =
            intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS");
        if (status != null) {
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Asks the manager to load the playlist from its JSON file. The max age in milliseconds goes to
   * the manager as an extra, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    final Intent intent =
        new Intent(
            "com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.action.LOAD",
            null,
            this,
            Audio492477_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST_JSON);
    intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist() {
    final Intent intent =
        new Intent(
            "com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.action.SAVE",
            null,
            this,
            Audio492477_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST_JSON);
    // The playlist is published through the manager's static holder before the service starts, and
    // the SAVE intent itself carries only the file name.
    Audio492477_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setTotalTime(final String time) {
    // Time and title views are looked up on first use and cached. onStop clears the cached title
    // view.
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(final String time) {
    if (currentTimeView == null) {
      currentTimeView =
          findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTrackTitle(final String text) {
    // The text is stored even when the view is missing, so it survives into the saved state.
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }


  private void startRefreshAnimation() {
    // Without the menu item yet, the request is stored, and onCreateOptionsMenu starts the spinner
    // when the item is created.
    if (refreshItem != null) {
      RefreshIndicator.start(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      RefreshIndicator.stop(refreshItem);
    }
    startProgressWhenReady = false;
  }

  private void stopBlinking() {
    if (blinker != null) {
      // With no label there is nothing to restore, and the blinker keeps running. Otherwise the
      // label is forced visible, because the last tick may have hidden it.
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void updatePlayerState() {
    // The bar is looked up again each time, because onStop drops the cached reference.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Only playback of this playlist enables the bar. Any other state gives a disabled bar, zero
      // times, the no_track title and redrawn rows.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the shown text only when there is no title view yet, no
          // text, or the no_track message, so an error message already shown is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          final int seekPosition = audioService.getCurrentPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          final int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // Starts the one-second poll only while playing. progressUpdater keeps itself going from
          // there.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {

              @Override
              public final void onProgressChanged(
                  final SeekBar seekBar, final int progress, boolean fromUser) {
                // Only drags by the user seek the service, and only for this playlist, so progress
                // set by code never loops back as a seek.
                if (fromUser) {
                  if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                      audioService.seekTo(progress);
                    }
                    setCurrentTime(formatTime(progress));
                  }
                }
              }

              @Override
              public final void onStartTrackingTouch(final SeekBar seekBar) {}

              @Override
              public final void onStopTrackingTouch(final SeekBar seekBar) {}
            });
        updatePlayControls(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayControls(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void updatePlayControls(final boolean playing) {
    // Pause shows only while this playlist is playing. Exactly one of the two buttons is visible
    // at a time.
    final boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();
      // Play hands the activity's playlist to the service and starts its current index, or 0 when
      // there is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          final Intent startIntent =
              new Intent(
                  audioService.getPlayAction(), null, this, audioService.getClass());
          startIntent.putExtra(
              EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
          startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
          startService(startIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(
              new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // While another playlist or nothing is playing, previous and next move only this
        // playlist's current index and redraw the rows, without starting playback.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(
                  new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.Advance.MANUAL);
            RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between the two modes and shows a toast for the new one.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(
                  Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(
                  Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        switch (mode) {
          case OFF:
            setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton =
        findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      // SHUFFLE keeps the current drawable and uses the control tint. Every other mode resets the
      // drawable and uses the indicator tint.
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
          break;
        default: {
          imageButton.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView =
        findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the control
      // tint. OFF and any other mode use the plain icon in the indicator tint.
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(
              ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
          break;
        default: {
          imageView.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }
      }
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void showToast(final String text) {
    // Null or empty text shows nothing. The one toast is created lazily and then reused.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void restoreListPosition() {
    // Activity-private preferences hold the list position written by saveListState. A missing
    // value scrolls to row 0.
    final SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
    if (activityPrefs != null) {
      int firstVisibleItem = activityPrefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisibleItem);
      }
    }
  }

  private Playlist.RepeatMode loadRepeatModePref() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A missing key gives OFF. A stored name that matches no mode makes Enum.valueOf throw. Null
      // is returned only when no preferences object exists.
      final String repeatModeName =
          prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(repeatModeName);
    }
    return mode;
  }

  private Playlist.ShuffleMode loadShuffleModePref() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A missing key gives SEQUENTIAL. The same valueOf rule applies as for repeat.
      final String shuffleModeName =
          prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }
    return mode;
  }

  private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // Choosing SHUFFLE reorders this playlist at once. SEQUENTIAL only changes the mode.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceCurrentPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (serviceCurrentPlaylist != null) {
      serviceCurrentPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // The service's playlist is reshuffled only when hasSameShuffleOrder reports that its
          // order differs from this playlist's, or when this activity has no playlist.
          if (!serviceCurrentPlaylist.hasSameShuffleOrder(playlist)) {
            serviceCurrentPlaylist.shuffle();
          }
        } else {
          serviceCurrentPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
        // commit writes synchronously, so the new mode is stored before any later read of the
        // preference.
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
    // Repeat goes to the service, to this playlist and to the stored preference, so all three
    // agree.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  private SharedPreferences getPrefs() {
    // Modes use this named preferences file, while the list position uses the activity's own
    // getPreferences file.
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // The stored preference wins. The playlist and then the service are consulted only when it
    // yields null, and OFF is the last fallback.
    Playlist.RepeatMode mode = loadRepeatModePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        } else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
    Playlist.ShuffleMode mode = loadShuffleModePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  private void saveListState() {
    if (layoutManager != null) {
      // NO_POSITION, for example an empty list, is stored as row 0.
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION) {
        firstVisibleItem = 0;
      }
      final SharedPreferences activityPrefs =
          getPreferences(Context.MODE_PRIVATE);
      if (activityPrefs != null) {
        final SharedPreferences.Editor editor = activityPrefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);
          if (playlist != null) {
            // Player state and current track are stored together with the scroll position.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once. Later playlists are swapped into it, so rows keep their click
    // and context menu listeners, which are this activity.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new TrackListAdapter(
              this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audio492477));
    } else {
      TrackListAdapter adapter =
          (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // Autoplay needs both a playlist and a service. If either is missing, both requests stay
    // pending for onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean mirrorPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !mirrorPlaying)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (startPlaybackPending) {
        boolean mirrorPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !mirrorPlaying)) {
          playTrack(0);
        }
      } else {
        // With neither request pending there is nothing to clear.
        return;
      }
      // Reached after either request was handled, so a start that was skipped because the service
      // was busy is not retried later.
      startPlaybackPending = false;
    }
  }

  // Hands the loaded playlist to the service, keeping its current track where possible.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Different contents with a different playlist identity end the method, and the service
        // keeps its own playlist. Same identity with changed contents keeps the service's current
        // track: its index is used if it still points at the playing item, or else the item is
        // searched for in the new list, first as an item and then by source.
        Playlist.beginSync();
        if (!servicePlaylist.contentEquals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // Example: the service was on index 4, and that track moved to index 3 in the
              // reloaded list. The item lookup, or the source lookup, gives 3, which becomes the
              // new current index.
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfSource(currentItem.source);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied into the new playlist before the handover.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  private void setStreamInfo(final AudioItem item, final ShoutcastInfo result) {
    // A real status result puts the stream's song title two lines below the track title and builds
    // the status block of online state, listeners, peak, maximum and bitrate, one per line.
    // Without one, only the track title is shown.
    if (result != null && result != ShoutcastInfo.empty()) {
      final String lns = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lns + lns + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast =
          new StringBuilder()
              .append(
                  getString(
                      result.status != 0
                          ? R.string.metadata_status_online
                          : R.string.metadata_status_offline))
              .append(lns)
              .append(
                  getString(
                      R.string.metadata_current_listeners,
                      result.currentListeners,
                      result.uniqueListeners))
              .append(lns)
              .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
              .append(lns)
              .append(getString(R.string.metadata_max_listeners, result.maxListeners))
              .append(lns)
              .append(getString(R.string.metadata_bitrate, result.bitrate))
              .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Streams have no tag metadata, so artist, album and year are cleared, and the description
    // comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Runs a CacheSyncTask unless one is running or the cache service is not bound.
   */
  private void startCacheSync() {
    if (cacheService == null || (cacheSyncTask != null && cacheSyncTask.getStatus() != AsyncTask.Status.FINISHED)) {
      return;
    }
    cacheSyncTask = new CacheSyncTask();
    // The activity reference must be set before execute, because doInBackground reads it.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  private boolean cachedFileExists(final String fileName) {
    // A null or empty file name, or an unbound cache service, counts as no file.
    return cacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  private static String formatTime(final int position) {
    return TimeFormatter.format(position);
  }

  // Diagnostic switches; their results are ignored except where passed to the service.
  private static boolean debugStateChanges() {
    return true;
  }

  private static boolean debugSeekBar() {
    return false;
  }

  private static boolean debugNowPlaying() {
    return true;
  }

  private static boolean getPrefsDefault() {
    return false;
  }

  private boolean hasPhoneService() {
    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Without a TelephonyManager the device is treated as having phone service.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void setSystemSound(final int contextItemIndex, final int type) {
    // Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
    // and phone service for ringtones. Each failure shows its own toast. On success
    // SetRingtoneService gets the item, the playlist folder and the sound type, and reports back
    // with a RINGTONE_SET or ERROR broadcast.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        final AudioItem audioItem =
            (playlist.isValidIndex(contextItemIndex)) ? playlist.getItem(contextItemIndex) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
          } else {
            if (!hasPhoneService() && type == SOUND_TYPE_RINGTONE) {
              Toast.makeText(
                      this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            } else {
              final Intent startIntent =
                  new Intent(
                      this, SetRingtoneService.class);
              startIntent.putExtra(
                  "com.mivorio.dev711371.app906305.SetRingtoneService.AUDIO_ITEM", audioItem);
              startIntent.putExtra(
                  "com.mivorio.dev711371.app906305.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              startIntent.putExtra(
                  "com.mivorio.dev711371.app906305.SetRingtoneService.RINGTONE_TYPE", type);
              startService(startIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  private String getSoundTypeName(final int type) {
    // Only the three SOUND_TYPE values are accepted, and any other value throws. The callers in
    // this class pass only those constants.
    switch (type) {
      case SOUND_TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case SOUND_TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case SOUND_TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  private static boolean isExternalStorageMounted() {
    final String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Sound type codes sent to SetRingtoneService. Alarm is 4, while its menu group and permission
   * request code are 3.
   */
  private static final int SOUND_TYPE_RINGTONE = 1;
  private static final int SOUND_TYPE_NOTIFICATION = 2;
  private static final int SOUND_TYPE_ALARM = 4;
  /**
   * Kept apart from the permission request codes 1 to 3, which share onRequestPermissionsResult.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
  private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev711371.app906305.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev711371.app906305.extra.PLAYER_TYPE";
  private static final String FILENAME_PLAYLIST_JSON = "Audio492477_playlist.json";
  private static final String PREFS_NAME = "com.mivorio.dev711371.app906305.AudioActivity";
  private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the max age sent with most playlist loads.
   */
  private static final long TWENTY_FOUR_HOURS_MILLISECS = 86400000L;
  /**
   * Ids of the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_PROGRESS_TRACK_INFO = 3;
}
