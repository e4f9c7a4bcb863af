/*
 * Shows one playlist of audio tracks taken from resource arrays in a scrolling list, with play,
 * pause, previous, next, seek, shuffle and repeat controls, and row menus for track info, sharing,
 * setting a track as a ringtone, notification or alarm sound, and cache downloads or deletes. The
 * activity binds to AudioService for playback and to AudioCacheService for cached files in
 * onStart, and unbinds from both in onStop; it registers three local broadcast receivers over the
 * same span. A playlist is either built at once from the arrays or, when expandable, loaded or
 * expanded by Audio492430_PlaylistManager, whose broadcasts hand the result back. Whenever the
 * service connects or a new playlist arrives, the activity and the service agree on a single
 * playlist object, and a one-shot auto-play request is used up. Service broadcasts keep the seek
 * bar, times and title current, and PlaylistCacheTask brings the cache records of each row in line
 * with the files on disk and with the playback state.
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
import android.media.RingtoneManager;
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

/**
 * The activity is its own click listener for the control buttons, and the listener for row taps
 * and row context menus of the TrackListAdapter it creates in refreshPlaylistView.
 */
public class Audio492430 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener,
        TrackListAdapter.OnTrackContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it this
     * activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();
    /**
     * Holds the swatch color last received in onToolbarSwatchReady, which also paints the
     * background of the music controls bar.
     */
    private int swatchColor;
    /**
     * Holds the last text given to setTrackTitle, even when the title view could not be found. It
     * is saved under "StatusText", and refreshPlaybackUi and the Stopped case compare it against
     * the no_track string to decide whether to replace it.
     */
    private String statusText;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource, so they can be changed without
        // touching code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492430_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main. onCreate relies on views from this layout, such as the recycler,
        // the music_controls stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods test it for
     * null because binding is asynchronous and may not have finished.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the moment the bind request is accepted in onStart, not only once the service
     * connects, so onStop can unbind a connection that is still pending.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2); updateTrackInfoText and
     * onSaveInstanceState read through it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved on rotation and reset to 0 whenever new
     * track info is composed, so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts the track info dialog shows. They are saved in the instance state so a recreated
     * dialog shows the same content without repeating the lookup.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * The row whose track info is being fetched while progress dialog 3 is showing. It is saved as
     * a parcelable under "GettingTrackInfo", and when restored it makes onCreate treat the launch
     * as a start-over.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup task that is running, if any. Cancelling progress dialog 3 and onDestroy both
     * cancel it, and every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Source of the last live stream whose lookup produced ShoutcastInfo.empty(). hasNewHtml
     * compares against it so that stream is not queried again; it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet resolved. onCreate fills it from AppIdentity, and the share paths use it to
     * get the app label when no track text is available.
     */
    int appIconRes = -1;
    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) and the row index held across a
     * permission dialog or the system settings screen; -1 means nothing is pending. The group also
     * serves as the permission request code.
     */
    private int pendingPermissionType = -1, pendingItemId = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Icon and text colors for the control bar, set by applyToolbarColors; the shuffle and repeat
     * indicators use activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    /**
     * audioServiceBound is true only between onServiceConnected and an unbind; bindRequested marks
     * a bind call that onStop still has to undo. The menu flags gate the row menu entries.
     * playlistExpandable routes the playlist through PlaylistManager. startFirstTrack and
     * autoPlayTrackIndex are one-shot auto-play requests. startProgressWhenReady defers the
     * refresh animation until the menu item exists.
     */
    private boolean audioServiceBound = false,
            bindRequested = false,
            ringtoneMenuEnabled = true,
            notificationMenuEnabled = true,
            alarmMenuEnabled = true,
            shareMenuEnabled = true,
            showShareAction = true,
            playlistExpandable, startFirstTrack, retainingConfig,
            startProgressWhenReady, needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be visible. The dialog's OK and cancel clear it,
     * and it is saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It may be replaced by the service's own object when both hold the
     * same playlist, or by PlaylistManager's copy after a load or an expand.
     */
    private Playlist playlist;
    /**
     * Created when the cache service connects and handed to it so rows are redrawn on cache
     * changes; onStop removes it from the service before unbinding.
     */
    private CacheListener cacheListener;
    /**
     * Non-null only while the options menu kept the refresh item, which happens when
     * needRefreshAction is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    /**
     * Looked up lazily by the setters. onStop clears trackTitleView and seekBar so the next use
     * finds them again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Phase of the blinking current-time view, flipped on each tick of timeBlinker.
     */
    private boolean timeBlinkVisible = false;
    /**
     * At most one cache task runs at a time; startCacheTask starts a new one only after the
     * previous one has finished, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    private int lastDisplayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used up
     * once, by onServiceConnected or refreshPlaylistView, whichever runs first while both a
     * playlist and the service exist.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Local broadcasts only reach receivers registered through this same manager within the app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cast the IBinder to ServiceBinder and pull the AudioService object out of it
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Redraws the controls first, so they reflect the newly connected service before the
            // playlists are reconciled.
            refreshPlaybackUi();

            if (audioService != null) {
                // A paused track of this playlist is shown by flashing the current time.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // The service may have a playlist already loaded.
                final Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist, it is adopted only when it is
                // the same playlist, so the activity shares the service's current index and state;
                // a different playlist in the service is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes made by either are seen by both.
                        playlist = servicePlaylist;

                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        // update the UI
                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Load the activity's playlist into the service.
                    audioService.setPlaylist(playlist);

                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index from the launching intent takes precedence over
                // startFirstTrack. Both are cleared after use so a later reconnect, such as after
                // onStop and onStart, does not start playback again. As in refreshPlaylistView,
                // they play only while the service is stopped, or paused on another playlist.
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: autoPlayTrackIndex 3 with the service stopped plays row 3 and clears
                // both requests; with the service paused on this same playlist nothing plays, but
                // both requests are still cleared.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist);
                if (autoPlayTrackIndex >= 0) {
                    if (idle) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startFirstTrack = false;
                } else if (startFirstTrack) {
                    if (idle) playTrack(0);
                    startFirstTrack = false;
                }
            }

            // The indicators read the stored modes first, so they show the user's saved choice,
            // not only the service's.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference, and
            // bindRequested stays set until onStop unbinds.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // cast the IBinder to ServiceBinder and get the AudioCacheService from it
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheServiceBound = true;

                    // ready the cache service
                    audioCacheService.selectFile("audio_cache.dat");
                    // The cache service is set to use the shared "audio_cache.dat" file and is
                    // given "Audio492430_cache.dat" to merge in and delete, before any listener or
                    // cache task uses it.
                    audioCacheService.mergeAndDelete("Audio492430_cache.dat");

                    // Redraw the rows on every change of the cache, and bring the cache records
                    // of this playlist in line with the files.
                    cacheListener = new CacheListener(recyclerView);
                    audioCacheService.setExternalListener(cacheListener);
                    // startCacheTask returns early while audioCacheService is null, so this is the
                    // first point at which the task can run.
                    startCacheTask();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheServiceBound = false;

                    // Without a live service the listener has nothing to listen to, so the
                    // reference is dropped.
                    cacheListener = null;
                }
            };

    /**
     * Each tick flips the current-time view between visible and invisible, so while the blinker
     * runs the time flashes. It is started for a paused track, and resetTimeBlink and onDestroy
     * stop it.
     */
    private Blinker timeBlinker =
            new Blinker(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (currentTimeView != null) {
                                if (timeBlinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                                else currentTimeView.setVisibility(View.INVISIBLE);

                                timeBlinkVisible = !timeBlinkVisible;
                            }
                        }
                    }
            );

    /**
     * Moves the seek bar and current time to the service's position, then posts itself again after
     * 1000 ms while the service is playing. The chain ends once playback stops or onStop clears
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int currentPosition = audioService.getCurrentPosition();

                // -1 is the service's value for having no position; the time text then shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // Example: started at a position of 12000 it updates at about 12 s, 13 s and 14 s;
                // after a pause the next run does not post again, so updates stop until
                // refreshPlaybackUi posts the runnable anew.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int swatch, int actionbarBackColor) {
        // -1 means no swatch was found, so the control bar keeps its layout background.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) controlLayout.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(actionbarBackColor);
    }

    /**
     * activeColor is the given toolbar color or, for -1, the text color of the toolbar theme;
     * inactiveColor is a dimmed form of activeColor from the same theme. Example: with no
     * toolbar_theme attribute (resolved id 0) and -1 passed, activeColor keeps its previous value
     * and inactiveColor equals it.
     */
    private void applyToolbarColors(int actionbarBackColor) {
        // -1 means: take the color from the toolbar theme.
        if (actionbarBackColor == -1) {
            int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) activeColor = ThemeUtils.getTextColor(
                    ThemeUtils.obtainTheme(this, theme));
        } else activeColor = actionbarBackColor;
        inactiveColor = activeColor;
        final int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) inactiveColor = ThemeUtils.getDimmedColor(
                ThemeUtils.obtainTheme(this, theme), activeColor);

        // The buttons, title and times take activeColor, while the shuffle and repeat indicators
        // start at inactiveColor; updateShuffleIndicator and updateRepeatIndicator then recolor
        // them by mode.
        ImageView playButtonIcon = findViewById(R.id.play);
        if (playButtonIcon != null)
            playButtonIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonIcon = findViewById(R.id.pause);
        if (pauseButtonIcon != null)
            pauseButtonIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) timeCurrentText.setTextColor(activeColor);
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) timeTotalText.setTextColor(activeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The body is empty and does not call super, so nothing runs here when the user leaves the
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the controls, the list and the layout manager before the playlist, because
     * refreshPlaylistView needs recyclerView and layoutManager. It then restores the saved state,
     * reads the launch extras, and either builds the playlist or asks PlaylistManager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup the toolbar title and menu.
        setToolbarTitle(R.string.Audio492430_activity_title);

        // Setup the music controls.
        final ViewStub musicControlsStub =
                findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) musicControlsStub.setVisibility(View.GONE);
        }

        // The lazy lookup matches updatePlayPauseButtons, which may find the buttons first.
        if (playButton == null)
            playButton =
                    findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton =
                    findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton =
                findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton =
                findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // Setup the recycler view.
        recyclerView =
                findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip a full relayout when
        // the adapter changes.
        recyclerView.setHasFixedSize(true);

        // Setup the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) appIconRes = AppIdentity.getIconResId(this);

        // Retrieve saved state.
        boolean startOver = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startOver = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the AudioItem that was being checked for metadata when
            // the activity was recreated, or null if none.
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) startOver = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view at once, before any service
            // broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from the launcher sets this to true; a rotation (saved state present)
        // or a launch whose intent has "fromNotification" set to true leaves it false, so playback
        // is not restarted.
        startFirstTrack = savedInstanceState == null
                && !fromNotification;

        // Get playlist information.
        if (!Audio492430_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492430_track_types,
                    R.array.Audio492430_track_files);

            if (!playlistExpandable) {
                // Build the playlist to be used with the AudioService and eventually saved.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                // The same id is used by the builder in expandPlaylist, so both ways of getting
                // the playlist describe one playlist.
                playlistBuilder.id = "Audio492430/playlist_1";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio492430_track_files,
                        R.array.Audio492430_track_titles,
                        R.array.Audio492430_track_descriptions,
                        R.array.Audio492430_track_types);
                playlistBuilder.loadMode =
                        Playlist.LoadMode.AUTOMATIC;
                // Modes come from the stored preferences first, so a rebuilt playlist keeps the
                // user's last shuffle and repeat choice.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();

                playlist = playlistBuilder.build();

                // Update the UI.
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                // Example: a fresh start with no dialog asks for a saved copy at most 86400000 ms,
                // one day, old; with the dialog showing or a lookup pending the maximum age is 0.
                requestPlaylistLoad(!showingTrackInfo && !startOver ? 86400000L : 0L);
            }
        } else {
            // While the manager is busy, a fresh launch derives the expandable and refresh-action
            // flags from the resources, while a recreation keeps the saved flags; during an expand
            // the refresh animation is started, or deferred until the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492430_track_types,
                        R.array.Audio492430_track_files);
            }

            if (Audio492430_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Ensure the volume control applies to the audio streams.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this,
                findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // Stores the rotation of the default display at creation time.
        if (display != null) lastDisplayRotation = display.getRotation();

        // Takes the colors from the toolbar theme until onToolbarSwatchReady supplies an action
        // bar color.
        applyToolbarColors(-1);
    }

    /**
     * Binds both services and registers the receivers that onStop later removes, then redraws the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // Bind to the AudioService.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            final Intent audioServiceIntent = new Intent("com.mivorio.dev711371.app906305.audio.action.START",
                    null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev711371.app906305.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the AudioCacheService.
        if (!cacheServiceBound) {
            // bindService returns true when the request is accepted, so the flag is set even
            // though the connection arrives later.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for AudioService PlaybackState broadcasts.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev711371.app906305.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev711371.app906305.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev711371.app906305.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev711371.app906305.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev711371.app906305.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                //noinspection ConstantConditions
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register a receiver for SetRingtoneService broadcasts.
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev711371.app906305.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev711371.app906305.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                //noinspection ConstantConditions
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Register a receiver for PlaylistManager broadcasts.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                //noinspection ConstantConditions
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The service may not be connected yet, in which case the controls show the no-track state
        // until onServiceConnected redraws them.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists go through PlaylistManager: after an expand the list is
        // expanded again, after a save it is loaded again with a maximum age of one day; other
        // statuses do nothing here.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio492430_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) requestPlaylistLoad(86400000L);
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

        // Save the current state of the list and playlist so initial values can be restored
        // when activity is recreated and redisplayed.
        saveListPosition();

        // A retain that set this flag ends with this pause, so the flag no longer applies.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads when requested.
        AdManager.loadAds(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases in the reverse order of onStart: saves the playlist, cancels the cache task,
     * unbinds both services, unregisters the receivers, drops the cached views and stops the
     * refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Request a save of the playlist we have, unless the PlaylistManager is
        // saving or expanding it.
        if (playlistExpandable) {
            // While the manager is saving or expanding, its own result will be saved, so a second
            // save request is not sent.
            if (!Audio492430_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }

        if (cacheTask != null) {
            // Cancelling makes the task's loop stop early and its onPostExecute skip the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect the activity from the AudioService, also when a bind is still connecting or
        // the service has disconnected.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Disconnect the activity from the AudioCacheService.
        if (cacheServiceBound) {
            // The listener is removed before unbinding so the service no longer calls into a
            // listener that holds this activity's list.
            if (audioCacheService != null) audioCacheService.clearExternalListener(cacheListener);
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheListener = null;
        }

        // Unregister the receiver for AudioService PlaybackState broadcasts.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the receiver for SetRingtoneService broadcasts.
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the receiver for PlaylistManager broadcasts.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next setTrackTitle and refreshPlaybackUi look the views up
        // again, and makes progressUpdater stop once it sees seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a deferred animation does not start after the
        // next menu creation.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a lookup still running so its callbacks stop updating the fields below.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The blinker would go on ticking, and holding this activity, after it is gone.
        if (timeBlinker != null) timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only while the instance is retained for a configuration change; onPause clears it
        // again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads back; "GettingTrackInfo" is written only when a lookup
     * is pending, so a missing key restores null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pending AudioItem whose metadata is being gotten.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        // Flag indicating the track info dialog is showing.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored field value is kept in memory but not written.
        if (showingTrackInfo && trackInfoView != null) {
            // Scroll view's ScrollY.
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Flag so the refresh animation can be started if the action is displayed after
        // the activity is recreated with a redisplay.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks PlaylistManager to rebuild the playlist from the four resource arrays and save it to
     * "Audio492430_playlist.json". The builder passed to setCurrentPlaylist carries only the id,
     * modes and activity name, while the tracks come from the arrays in the extras; the result
     * arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio492430_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio492430/playlist_1";
        builder.loadMode =
                Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // Tell PlaylistManager about the playlist we have.
        Audio492430_PlaylistManager.setCurrentPlaylist(
                builder.build());

        expandIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio492430_track_files);
        expandIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio492430_track_titles);
        expandIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492430_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio492430_track_types);

        // Set the filename we want to save the playlist to.
        expandIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME",
                "Audio492430_playlist.json");

        // Set flag to have it saved.
        expandIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Start the refresh progress bar if there is a refresh action in the ActionBar.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, restores the saved
     * scroll position, then uses up any one-shot auto-play request once the service is connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // Start or tell the RecyclerView's Adapter about the new playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio492430));
        else {
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: an explicit index wins over startFirstTrack,
            // playback starts only while the service is stopped or paused on another playlist, and
            // both requests are cleared either way.
            if (autoPlayTrackIndex >= 0) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                startFirstTrack = false;
            } else if (startFirstTrack) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
                startFirstTrack = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first so the list shows the choice, then hands the
     * playlist to the service and starts the track with a play intent carrying TRACK_INDEX.
     * Without a service only the index moves; a row that has no item ends the call after the index
     * is set.
     */
    private void playTrack(int position) {
        // Update the UI in case we are called from the context menu.
        if (playlist != null) playlist.setCurrentIndex(position);
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem == null) return;

        if (audioService != null) {
            // Tell the playBackService which playlist to play from.
            audioService.setPlaylist(playlist);

            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev711371.app906305.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next setTrackTitle finds the title view again and shows the new
            // track's text.
            trackTitleView = null;

            // If the service is not bound, the play intent itself is used to bind, so the UI is
            // connected when the service comes up; otherwise the controls are redrawn at once.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * One named preference file holds the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE". It is separate from getPreferences, which holds the list position for this
     * activity class.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev711371.app906305.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, stores it with a
     * synchronous commit, and shows msg; the options menu passes null, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // Commit the edits!
                editor.commit();
            }
        }

        showToast(msg);
    }

    /**
     * Shuffles the activity's playlist, then the service's playlist, unless hasSameShuffleOrder
     * reports that its order already matches the activity's. Stores the mode and shows msg as a
     * toast when it is not null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameShuffleOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // Commit the edits!
                editor.commit();
            }
        }

        showToast(msg);
    }

    /**
     * The stored mode wins. Because loadRepeatMode supplies OFF as the default, the fallbacks to
     * the playlist and the service run only when no preference file is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Example: with nothing stored the default name "OFF" gives RepeatMode.OFF; a stored name that
     * is not in the enum makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex", default 0, from this activity's own preferences, where saveListPosition
     * wrote it, and scrolls that row into view.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index. Example: when no row is fully visible, for instance in an empty list, the layout
     * manager returns -1 and row 0 is stored.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Update the index in the list of the first visible row.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced into the action bar. The refresh item is kept only when
     * needRefreshAction is set, and an animation requested before the menu existed is started now
     * that the item does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        if (needRefreshAction) {
            // Save the refresh menu item so can turn on its progress indicator if needed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the refresh animation if activity is being recreated and the refresh
            // menu item is visible or will be when actionbar is initialized.
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current modes: any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuId =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(menuId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(menuId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the menu item selected.
        int itemId = item.getItemId();

        boolean handled = false;

        if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat changes count as handled only when a playlist exists; otherwise the item is
            // passed on to the superclass.
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.refresh) {
            handled = true;

            // Save the current state of the list and playlist so initial values can be restored
            // after refresh, if needed.
            saveListPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.stop) {
            handled = true;

            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.share) {
            handled = true;

            // Prefers what the service has loaded: the now-playing text (unless it is the no_track
            // string) plus the item's shareable source. Example: text "Song A" with a shareable
            // item gives the listening_to string for "Song A", then a space and the item's source.
            String msg = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                final String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                        getString(R.string.no_track)))
                    msg = getString(R.string.listening_to, trackTitle);

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl()) {
                    if (msg.length() > 0) msg += " ";
                    msg += audioItem.source;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = getNowPlayingDescription(playlist.getCurrentItem());
            }
            if (msg.length() == 0) msg =
                    getString(R.string.listening_to, AppIdentity.getLabel(this, appIconRes));

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);

            startActivity(intent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service exists and holds the same playlist as this activity, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row index, which
     * onContextItemSelected reads back. Track info is offered only for a row with an item, and the
     * ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;

        // Get the AudioItem for the current list row.
        AudioItem audioItem = playlist.getItem(index);

        // Title the context menu with the AudioItem's title.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the AudioItem for the selected row index.
        int index = item.getItemId();

        // Invalid index, so return.
        if (index == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // For groups 1 to 3, permission to write system settings comes first; without it the
            // settings screen opens and onActivityResult then continues with the storage
            // permission check.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) checkStoragePermission(1, index);
                    else checkWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) checkStoragePermission(2, index);
                    else checkWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) checkStoragePermission(3, index);
                    else checkWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String msg = getNowPlayingDescription(audioItem);
                            if (msg.length() == 0) msg = getString(R.string.listening_to,
                                    AppIdentity.getLabel(this, appIconRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            // The progress dialog is shown first; onPrepareDialog(3) then starts the lookup for
            // pendingTrackInfoItem.
            case 6:
                // Get the AudioItem for the selected row index.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and has AudioService play it when the download
            // is done. The play intent carries the row, playlist id, manager prefix, title and a
            // pending load intent for the saved playlist.
            case 11: { //download
                // Do not do anything if there is no playlist
                if (playlist == null) return true;

                // Get the AudioItem for the current list row.
                final AudioItem audioItem = playlist.getItem(index);

                // Do not do anything if there is no item for the row.
                if (audioItem == null) return true;

                // Do not do anything if the audio is not cacheable or is a live stream.
                if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) return true;

                // PendingIntent matching ignores extras, so a fresh request code from RequestCodes
                // keeps each pending intent separate from the others.
                final int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String trackTitle = audioItem.title;

                // Intent for the audio service to start playing the track once downloaded.
                final Intent audioServiceIntent = new Intent("com.mivorio.dev711371.app906305.audio.action.PLAY",
                        null, this, AudioService.class);
                audioServiceIntent.putExtra("com.mivorio.dev711371.app906305.extra.TRACK_INDEX", index);
                audioServiceIntent.putExtra("com.mivorio.dev711371.app906305.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                    audioServiceIntent.putExtra("com.mivorio.dev711371.app906305.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                audioServiceIntent.putExtra("com.mivorio.dev711371.app906305.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio492430_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty())
                    audioServiceIntent.putExtra("com.mivorio.dev711371.app906305.extra.TITLE", trackTitle);

                Intent loadIntent = Audio492430_PlaylistManager.createLoadIntent(
                        this, "Audio492430_playlist.json");
                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                        loadIntent, 0);
                audioServiceIntent.putExtra("com.mivorio.dev711371.app906305.extra.PLAYLIST_LOAD_INTENT",
                        loadPendingIntent);

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                        audioServiceIntent, 0);
                // With the cache service bound the download is queued directly; otherwise the
                // service is started with a DOWNLOAD intent that carries the same autoplay pending
                // intent.
                if (pendingIntent != null) {
                    if (audioCacheService != null) {
                        // Call cache service to download the file now.
                        audioCacheService.enqueueDownload(audioItem.source, false, true,
                                pendingIntent);
                    } else {
                        // Start the cache service with an intent to download the track.
                        final Intent intent = new Intent(
                                "com.mivorio.dev711371.app906305.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI",
                                audioItem.source);
                        intent.putExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }

                break;
            }
            // Same checks as a download with play, but the track is only cached, with AUTOPLAY
            // false when the service must be started by intent.
            case 12: {
                // Do not do anything if there is no playlist.
                if (playlist == null) return true;

                // Get the AudioItem for the current list row.
                AudioItem audioItem = playlist.getItem(index);

                // Do not do anything if there is no item for the row.
                if (audioItem == null) return true;

                // Do not do anything if the audio is not cacheable or is a live stream.
                if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) return true;

                if (audioCacheService != null) {
                    // Queue for caching later.
                    audioCacheService.download(audioItem.source);
                } else {
                    // Start the cache service with an intent to download the track.
                    final Intent intent = new Intent("com.mivorio.dev711371.app906305.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI",
                            audioItem.source);
                    intent.putExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY", false);
                    startService(intent);
                }

                break;
            }
            // Deletes the cached file only while the cache service is bound; unlike group 19 there
            // is no intent fallback.
            case 13: { //delete
                if (playlist != null && audioCacheService != null) {
                    // Get the AudioItem for the current list row.
                    final AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Ask the Cache service to delete the file now.
                        audioCacheService.deleteCachedFile(audioItem.source);
                    }
                }
                break;
            }
            case 14:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the row is the current track of the playlist the service holds;
            // otherwise nothing happens.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (currentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            // Stops only when the row is the current track of the playlist the service holds.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (currentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            case 18: //reset position
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean needDbUpdate = false;

                    // Only the track loaded in the service is rewound with seekTo(0); the stored
                    // progress of any row is reset through the cache service.
                    if (currentPlaylist && playlist.isCurrentIndex(index)) {
                        // Rewind the track that is currently loaded in the service.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        needDbUpdate = true;
                    }

                    if (audioCacheService != null) {
                        // Reset the stored playback position.
                        audioCacheService.setProgress(playlist.getItemKey(index), 0);

                        needDbUpdate = true;
                    }

                    // The rows are redrawn only when either step above ran, so their shown
                    // position follows the reset.
                    if (needDbUpdate) {
                        // Tell the RecyclerView's adapter to update everything.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    // Get the AudioItem for the current list row.
                    final AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Any download of the source is cancelled before its cached file is
                        // deleted.
                        if (audioCacheService != null) {
                            audioCacheService.cancelDownload(audioItem.source);
                            audioCacheService.deleteCachedFile(audioItem.source);
                        } else {
                            // Ask the cache service to delete the track with an intent.
                            final Intent intent = new Intent("com.mivorio.dev711371.app906305.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI",
                                    audioItem.source);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Remembers the request, then either asks for the storage permission, first with an
     * explanation when Android says one is due, or acts at once when it is already granted. The
     * ringtone type doubles as the request code that onRequestPermissionsResult switches on.
     */
    private void checkStoragePermission(int ringtoneType, int itemId) {
        pendingPermissionType = ringtoneType;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(
                                R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is used as the request code, so
                                        // the answer maps back to the same sound type.
                                        ActivityCompat.requestPermissions(Audio492430.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // A negative answer, or any other button, drops the
                                        // pending request.
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Example: type 2 maps to RingtoneManager.TYPE_NOTIFICATION; the pending request is
            // cleared after acting.
            switch (ringtoneType) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button id it gets, while
     * cancelListener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        //noinspection deprecation
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermission and map to ringtone, notification and
     * alarm; setAsSound reads pendingItemId before the pending request is cleared at the end,
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Explains the need, then on OK opens the system screen for this package's permission to
     * modify system settings with request code 50; onActivityResult picks up the answer. Cancel or
     * back drops the pending request.
     */
    private void checkWriteSettingsPermission(int ringtoneType, int itemId) {
        pendingPermissionType = ringtoneType;
        pendingItemId = itemId;

        showConfirmDialog(
                getString(
                        R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev711371.app906305"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) this permission needs no runtime grant, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * May be reached from a lookup callback, so the dialog work is posted to the main-thread
     * handler: the progress dialog is removed, the texts are composed, and track info dialog 2 is
     * shown.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;

        // Clear the AudioItem for which metadata is being gotten.
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            final String lineSeparator =
                                    System.getProperty("line.separator");

                            // info is compared by reference with ShoutcastInfo.empty(). Example:
                            // song title "Now" appends two line separators and "Now" to the item's
                            // title; a non-zero status uses the online text, followed by listener
                            // counts, peak, maximum and bitrate, one per line.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                if (info.getSongTitle().length() > 0)
                                    trackInfoTitle = audioItem.title
                                            + (lineSeparator + lineSeparator + info.getSongTitle());
                                else trackInfoTitle = audioItem.title;

                                trackInfoShoutcast =
                                        getString(info.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline)
                                                + lineSeparator +
                                                getString(R.string.metadata_current_listeners,
                                                        info.currentListeners, info.uniqueListeners)
                                                + lineSeparator +
                                                getString(R.string.metadata_peak_listeners,
                                                        info.peakListeners)
                                                + lineSeparator +
                                                getString(R.string.metadata_max_listeners,
                                                        info.maxListeners)
                                                + lineSeparator +
                                                getString(R.string.metadata_bitrate,
                                                        info.bitrate);
                            } else {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }

                            // Live streams carry no artist, album or year here, so those sections
                            // are hidden in the dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            // A stream with no status is not asked again.
                            if (info == ShoutcastInfo.empty() && hasNewHtml(audioItem.source))
                                lastBadHtml = audioItem.source;
                        }
                    }
            );
        }
    }

    // Hooks of the track info callbacks (Audio492430_ShoutcastInfoListener, _TrackInfoListener,
    // _TrackInfoEmptyRunnable and _TrackInfoErrorRunnable), each doing what the lookup above does
    // at that step.

    static void showStreamTrackInfo(Audio492430 activity, AudioItem audioItem, ShoutcastInfo info) {
        // Forwards a Shoutcast result to showTrackInfoDialog.
        activity.showTrackInfoDialog(audioItem, info);
    }

    static void clearTrackInfoTask(Audio492430 activity) {
        // Clears the running lookup and its pending row, just as a cancelled lookup does above.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    static void refreshTrackInfoText(Audio492430 activity) {
        activity.updateTrackInfoText();
    }

    static void resetTrackInfoScroll(Audio492430 activity) {
        // Makes the next dialog open at the top.
        activity.trackInfoScrollY = 0;
    }

    /**
     * Example: with lastBadHtml null any non-null source is new; once a stream gave empty info,
     * its source is no longer new until another source gives empty info.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: Activity creates each id once and reuses it, calling onPrepareDialog before
     * each showing; removeDialog discards it so the next showDialog creates it again. Id 2 is
     * track info and id 3 is the lookup progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Replaced on each creation, so updateTrackInfoText always fills the current
                // dialog's view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                // Create the AlertDialog with the track information view.
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                // Add the OK button.
                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .create();

                break;
            case 3:
                // Build a progress dialog to be displayed while metadata is being retrieved.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Backing out of the progress dialog cancels the lookup and
                                // discards the dialog so the next lookup starts fresh.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the open track info view from the trackInfo fields.
     */
    void updateTrackInfoText() {
        // Does nothing until dialog 2 has been created.
        if (trackInfoView == null) return;

        // Get and set the current values of the AudioItem's ...

        // title.
        TextView textView =
                trackInfoView.findViewById(R.id.title_text);
        // An empty title falls back to the track_has_no_title string, while each optional section
        // below, with its heading and divider, is hidden when its text is null or empty.
        if (textView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                textView.setText(trackInfoTitle);
            else
                textView.setText(getString(R.string.track_has_no_title));
        }

        // artist.
        View labelView =
                trackInfoView.findViewById(R.id.artist_heading);
        View lineView =
                trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (labelView != null) labelView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (labelView != null) labelView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // album.
        labelView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (labelView != null) labelView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (labelView != null) labelView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // year.
        labelView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (labelView != null) labelView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (labelView != null) labelView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // shoutcast values.
        labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (labelView != null) labelView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (labelView != null) labelView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // description.
        labelView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (labelView != null) labelView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // Scroll the view to the last scrolled position once it has been laid out.
                final ScrollView scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so it runs after layout, when the scroll view knows its content
                    // height and can reach trackInfoScrollY.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (labelView != null) labelView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled only while it is meant to be showing; dialog 3 starts the lookup
        // for pendingTrackInfoItem.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) return;

            updateTrackInfoText();
        } else if (id == 3) {
            // Get the AudioItem for which the metadata is to be gotten.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                // Live streams are asked for Shoutcast status unless the source already gave empty
                // info, in which case the dialog opens with empty info and no request is made.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.source)) {
                        // Save the AudioItem in case the activity is recreated.
                        pendingTrackInfoItem = audioItem;

                        ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onPostExecute(String html) {
                                trackInfoTask = null;

                                // Show the dialog with the new metadata.
                                ShoutcastInfo result =
                                        html != null ? ShoutcastInfo.parse(html) : ShoutcastInfo.empty();
                                showTrackInfoDialog(audioItem, result);
                            }

                            @Override
                            public void onCancelled() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                            }
                        };

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.source);
                    } else showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                } else {
                    // Save the AudioItem for which metadata is being gotten in case
                    // the activity is recreated.
                    pendingTrackInfoItem = audioItem;

                    TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                                public void onPreExecute() {
                                }

                                public void onPostExecute(MetaData metaData) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    if (handler != null)
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);
                                                    }
                                                }
                                        );

                                    // The file's own title, or the playlist's when it has none.
                                    trackInfoTitle = metaData != null && metaData.title.length() > 0 ?
                                            metaData.title : audioItem.title;
                                    trackInfoArtist = metaData != null ? metaData.artist : "";
                                    trackInfoAlbum = metaData != null ? metaData.album : "";
                                    trackInfoYear = metaData != null ? metaData.year : "";
                                    trackInfoShoutcast = "";

                                    trackInfoDescription = audioItem.description;
                                    if (metaData != null &&
                                            metaData.comment.length() > 0 &&
                                            !metaData.comment.equals(trackInfoDescription)) {
                                        if (trackInfoDescription.length() != 0)
                                            trackInfoDescription +=
                                                    System.getProperty("line.separator");
                                        trackInfoDescription += metaData.comment;
                                    }
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                                public void onCancelled() {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                }
                            };
                    // Assets are read through a file descriptor, with the playlist's folder, when
                    // set, put in front of the path; any other source is read as a stream by
                    // StreamTrackInfoTask.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String assetPath = audioItem.source;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // openFd throws for missing assets and for assets stored compressed;
                            // the lookup then ends with a "no info" toast.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio492430.this,
                                                getString(R.string.track_has_no_info),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(audioItem.source);
                    }
                }
            } else {
                // No pending row, for example a dialog shown again without a lookup, closes the
                // progress dialog and reports that there is no info.
                if (handler != null) handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                // Tell the user there is no metadata.
                                Toast.makeText(Audio492430.this, R.string.track_has_no_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the settings screen opened by checkWriteSettingsPermission; a refusal
        // drops the pending request, while a grant continues with the storage permission for the
        // same row and type.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingPermissionType = -1;
                pendingItemId = -1;
            } else if (pendingPermissionType != -1 && pendingItemId != -1) {
                checkStoragePermission(pendingPermissionType, pendingItemId);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE,
        // as on devices without a phone radio, counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * row has an item, the item is not a live stream, and a ringtone has a phone radio to ring;
     * only then does SetRingtoneService get the item, folder and type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            // Get the AudioItem for the selected row index.
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Call the service to set the audio resource as a sound.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev711371.app906305.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.mivorio.dev711371.app906305.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev711371.app906305.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }

                } else Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(
                            ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Callers pass only the three RingtoneManager types; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                //noinspection deprecation
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", artist "Band" and album "Live" give "Song (Band, Live)", and a
     * shareable item then gets a space and its source appended. An untitled item uses its source
     * or "", and the result is always wrapped in the listening_to string.
     */
    private String getNowPlayingDescription(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            msg = audioItem.title;
            if (msg != null && msg.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";

                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) msg += ", " + album;
                        if (hasYear) msg += ", " + year;
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasYear) msg += ", " + year;
                    } else if (hasYear) {
                        msg += year;
                    }

                    msg += ")";
                }

                if (audioItem.hasShareableUrl()) {
                    if (msg.length() > 0) msg += " ";
                    msg += audioItem.source;
                }
            } else {
                msg = audioItem.source;
                if (msg != null && msg.length() > 0) msg = audioItem.source;
                else msg = "";
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Play starts the playlist's current row, or row 0 without a playlist. Previous and next go to
     * the service only when it holds this playlist; otherwise they only move the list's index and
     * redraw it.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        // Get the view's id.
        int viewId = v.getId();

        // Check for start button.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Tell the AudioService which playlist to use.
                audioService.setPlaylist(playlist);

                // The playlist handed over here keeps its current index, which the play intent
                // below sends as TRACK_INDEX.
                audioService.resumePosition = 0;

                // Tell the service to start playing.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev711371.app906305.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev711371.app906305.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Check for pause button.
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            // Check for stop button.
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Check for previous button.
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            // Check for next button.
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            // Check for shuffle indicator.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast naming
            // the new mode.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Check for repeat indicator.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Without a refresh item yet, the request is remembered, and onCreateOptionsMenu starts the
     * animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            RefreshIndicator.start(refreshMenuItem);

            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) RefreshIndicator.stop(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and draws one of two states: a reset no-track state when the
     * service does not hold this playlist, or the service's track, position, duration and play
     * state.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The rows are redrawn too, so no row keeps showing a playing state from another
            // playlist.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                // When the service holds this playlist but no track is loaded, the bar is enabled
                // but left at 0.
                seekBar.setEnabled(true);

                // Check for audio loaded.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // Use the service's status text if the activity doesn't have any or is showing no track.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Setup the progress bar.
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Setup the total time.
                    final int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else setTotalTimeText("0:00");

                    // Keep the progress updated while playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else seekBar.setProgress(0);

                // Set up the seek bar listener.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying())
                                        audioService.seekTo(progress);

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // Set or remove the pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks PlaylistManager to load the saved playlist file if it is no older than ageMilliseconds.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long ageMilliseconds) {
        // Start the service to load the playlist.
        final Intent loadIntent = new Intent("com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.action.LOAD",
                null, this, Audio492430_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME",
                "Audio492430_playlist.json");
        loadIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageMilliseconds);
        startService(loadIntent);
    }

    /**
     * Hands this activity's playlist to the manager through setCurrentPlaylist before starting the
     * SAVE action for the same file name that load and expand use.
     */
    private void requestPlaylistSave() {
        // Call the service to save the playlist.
        final Intent saveIntent = new Intent("com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.action.SAVE",
                null, this, Audio492430_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME",
                "Audio492430_playlist.json");

        // Tell PlaylistManager about the playlist we have.
        Audio492430_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Makes the given playlist the service's playlist, taking over the current track
    // and playback state from the service's playlist when both are the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // The comparison uses the playlist field, so
                // callers set that field to newPlaylist before calling.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // A different playlist leaves the service's playlist as it is; nothing below
                    // runs, not even setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index is -1, so its current item is searched in
                    // newPlaylist, first as an item and then by source; found at row 5,
                    // newPlaylist's current index becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfSource(currentAudioItem.source);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so the rows show the
                // right play or pause mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Runs a PlaylistCacheTask unless one is running or the cache service is not bound.
     */
    private void startCacheTask() {
        // Runs when the cache service connects and after every STATE_CHANGED broadcast; a task
        // still pending or running makes the call a no-op.
        if (audioCacheService == null
                || (cacheTask != null && cacheTask.getStatus() != AsyncTask.Status.FINISHED)) return;
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Null or empty names count as absent; otherwise the cache service maps the name to a path
     * that is checked on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only while the service is
     * playing this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Don't show the pause button if the current playlist isn't playing.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        // Hide the play button if playing, otherwise show it.
        if (playButton == null)
            playButton =
                    findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Show the pause button if playing, otherwise hide it.
        if (pauseButton == null)
            pauseButton =
                    findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and only recolors it, while SEQUENTIAL and any other mode
     * reset the icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorImg =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImg != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicatorImg.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImg.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorImg.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorImg.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImg.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS shows the plain repeat icon in
     * activeColor, so it differs from OFF only by color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorImg =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImg != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorImg.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImg.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorImg.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImg.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorImg.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImg.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatIndicatorImg.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorImg.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImg.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        // Null or empty messages show nothing, which is how the menu paths avoid a toast.
        if (msg == null || msg.length() <= 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void setTrackTitle(String title) {
        // Stored before the lookup, so the text survives in statusText and the saved state even if
        // the title view is missing.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void resetTimeBlink() {
        // Stops the blinker and leaves the time visible, whatever phase the last tick ended in.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev711371.app906305.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev711371.app906305.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives PlaylistManager results: a loaded or expanded playlist replaces the activity's own,
     * a playlist that could not be loaded is expanded instead, and an expand error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean pushToService;
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's playlist
                // with the old one. Example: the service holds none, or this same playlist, and
                // gets the loaded one; a service playing another playlist is left alone.
                pushToService = Audio492430.this.audioService != null
                        && (Audio492430.this.audioService.getPlaylist() == null
                        || Audio492430.this.audioService.getPlaylist().isSamePlaylist(Audio492430.this.playlist));
                // Read before the swap so the user's modes carry over to the manager's copy.
                Playlist.RepeatMode repeatMode = Audio492430.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio492430.this.getShuffleMode();
                Playlist mgrPlaylist = Audio492430_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    Audio492430.this.playlist = mgrPlaylist;
                    Audio492430.this.playlist.repeatMode = repeatMode;
                    Audio492430.this.playlist.shuffleMode = shuffleMode;

                    Audio492430.this.syncServicePlaylist(Audio492430.this.playlist);

                    Audio492430.this.refreshPlaylistView();

                    // Update the shuffle and repeat indicators.
                    Audio492430.this.updateShuffleIndicator(Audio492430.this.getShuffleMode());
                    Audio492430.this.updateRepeatIndicator(Audio492430.this.getRepeatMode());

                    // Tell PlaylistManager to save it.
                    Audio492430.this.requestPlaylistSave();

                    if (pushToService) {
                        // Tell the playback service to use the loaded playlist.
                        Audio492430.this.audioService.setPlaylist(Audio492430.this.playlist);

                        Audio492430.this.audioService.resumePosition = 0;
                    }

                    Audio492430.this.refreshPlaybackUi();

                    if (Audio492430.this.audioService != null) {
                        if (Audio492430.this.isCurrentPlaylistPlaying()) {
                            if (Audio492430.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (Audio492430.this.timeBlinker != null) Audio492430.this.timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved copy could be loaded, so the playlist is built anew from the resource
                // arrays.
                Audio492430.this.expandPlaylist();
            } else if ("com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                pushToService = Audio492430.this.audioService != null
                        && (Audio492430.this.audioService.getPlaylist() == null
                        || Audio492430.this.audioService.getPlaylist().isSamePlaylist(Audio492430.this.playlist));
                Playlist.RepeatMode repeatMode = Audio492430.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio492430.this.getShuffleMode();
                // Handled like a loaded playlist except for the save, because expandPlaylist
                // already asked the manager to save after expanding.
                Playlist mgrPlaylist = Audio492430_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    Audio492430.this.playlist = mgrPlaylist;
                    Audio492430.this.playlist.repeatMode = repeatMode;
                    Audio492430.this.playlist.shuffleMode = shuffleMode;

                    Audio492430.this.syncServicePlaylist(Audio492430.this.playlist);

                    Audio492430.this.refreshPlaylistView();

                    // Update the shuffle and repeat indicators.
                    Audio492430.this.updateShuffleIndicator(Audio492430.this.getShuffleMode());
                    Audio492430.this.updateRepeatIndicator(Audio492430.this.getRepeatMode());

                    if (pushToService) {
                        // Tell the playback service to use the expanded playlist.
                        Audio492430.this.audioService.setPlaylist(Audio492430.this.playlist);

                        Audio492430.this.audioService.resumePosition = 0;
                    }
                }

                // Runs even when the manager has no playlist, so the animation never outlives the
                // expand.
                Audio492430.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev711371.app906305.Audio492430.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; a name not in the enum makes
                // valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS");
                if (status != null)
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio492430.this.stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * activity's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("com.mivorio.dev711371.app906305.broadcast.STATE_CHANGED".equals(action)) {
                final String value = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.STATE");
                final int player = intent.getIntExtra("com.mivorio.dev711371.app906305.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, and resets the time to
                    // 0:00 before any position is known.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.start();
                        break;
                    // Stopped resets the bar and time to zero and blanks the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Tell the RecyclerView's adapter to update everything.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

                // Record the new state of the track in the cache.
                startCacheTask();
            } else if ("com.mivorio.dev711371.app906305.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev711371.app906305.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev711371.app906305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows the no_track string; a non-empty text while the
                // service is stopped and the title is something other than no_track blanks the
                // title instead.
                if (title == null || title.length() == 0) title = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";
                setTrackTitle(title);
            } else if (!"com.mivorio.dev711371.app906305.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev711371.app906305.broadcast.ERROR".equals(action)) {
                final String value = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.ERROR_MESSAGE");
                if (value != null) setTrackTitle(value);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings each row's cache record in line with the files on disk and the service's playback
     * state on a worker thread, and redraws the rows if anything changed. The activity field must
     * be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio492430 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a playlist or a bound cache service there is nothing to reconcile, and no
            // redraw follows.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return Boolean.FALSE;
            }

            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean processChanged = false;
            boolean downloadAllowed = CacheSettings.isDownloadAllowed();

            if (activity.audioService != null) {
                final boolean isCurrentPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                final AudioItem currentItem = isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();
                // The loop checks for cancellation on each row, so onStop's cancel ends it early.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    final AudioItem item = activity.playlist.getItem(i);
                    // Ignore nonexistent items.
                    if (item == null) continue;

                    String key = item.source;
                    final boolean isCurrentItem = item.isSameAs(currentItem);

                    // Only rows with a record are reconciled. Example: a record marked cached
                    // whose file is gone is unpinned; a DOWNLOADED record whose file exists is
                    // pinned, and one whose file is missing is reset to NONE.
                    if (activity.audioCacheService.hasEntry(key)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(key);

                        if (cacheItem.cached) {
                            boolean fileExists =
                                    cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                            if (!fileExists) {
                                processChanged = true;
                                // Mark the item as not cached.
                                activity.audioCacheService.setPinned(key, false);
                            }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            boolean fileExists =
                                    cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                            if (fileExists) {
                                processChanged = true;
                                // Mark the item as cached.
                                activity.audioCacheService.setPinned(key, true);
                            } else {
                                // Reset the item's state if the media file is not found.
                                activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);

                                processChanged = true;
                            }
                        }

                        CacheItem.Status cacheState = cacheItem.status;

                        // Queued records are downloaded only when downloads are allowed and the
                        // item can be cached; PLAYING or STREAMING records for anything other than
                        // the service's current track are marked STOPPED.
                        if (downloadAllowed &&
                                cacheState == CacheItem.Status.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                // Queue the file for download.
                                activity.audioCacheService.download(item.source);
                            }

                        } else if ((cacheState == CacheItem.Status.PLAYING
                                || cacheState == CacheItem.Status.STREAMING)
                                && (!isCurrentPlaylist || !isCurrentItem)) {
                            // The item is no longer playing, so mark it as stopped.
                            activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);

                            processChanged = true;
                        }
                    }

                    // Record the playback state of the service's current track.
                    if (isCurrentPlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                activity.audioCacheService.setStatus(key, CacheItem.Status.STREAMING);
                            else
                                activity.audioCacheService.setStatus(key, CacheItem.Status.PLAYING);
                        } else {
                            if (!activity.audioService.isPaused()) continue;
                            activity.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                        }
                        processChanged = true;
                    }
                }
            } else {
                // Without a playback service only the files are checked: pins and DOWNLOADED
                // records are fixed, and playback states are left as they are.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    final AudioItem item = activity.playlist.getItem(i);
                    // Ignore nonexistent items.
                    if (item == null) continue;

                    String key = item.source;

                    if (activity.audioCacheService.hasEntry(key)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(key);

                        if (cacheItem.cached) {
                            boolean fileExists =
                                    cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                            if (!fileExists) {
                                processChanged = true;
                                // Mark the item as not cached.
                                activity.audioCacheService.setPinned(key, false);
                            }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            boolean fileExists =
                                    cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                            if (fileExists) {
                                processChanged = true;
                                // Mark the item as cached.
                                activity.audioCacheService.setPinned(key, true);
                            } else {
                                // Reset the item's state if the media file is not found.
                                activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);

                                processChanged = true;
                            }
                        }
                    }
                }
            }

            return processChanged;
        }

        @Override
        protected void onPostExecute(Boolean processChanged) {
            // The rows are redrawn only for a task that was not cancelled and that changed at
            // least one record.
            if (!isCancelled()) {
                if (processChanged && activity.recyclerView != null) {
                    // Tell the RecyclerView's adapter to update everything.
                    final RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
