/*
 * Plays one MediaPlayer at a time, made afresh for each track by playItem. State moves Preparing,
 * Playing, Paused or Stopped through setPlaybackState, which copies it to the playlist and
 * broadcasts it. Start-command actions and bound callers drive it. Playlists arrive from playlist
 * managers through static calls, which post takePlaylist onto the main thread of every live
 * instance. A one-second ticker broadcasts the position while playing. Audio focus is requested on
 * start and given up on a lasting pause, a stop or the last track's end.
 */
package com.mivorio.dev711371.app906305;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.CacheSettings;
import unnamed.PlayerControl;
import unnamed.ServiceBinder;

/**
 * Plays the tracks of the current playlist with a MediaPlayer: assets from the playlist's
 * folder, files, downloads and live streams, and a track's cached copy when the audio cache holds
 * one. The screens bind to it, start it with its actions and follow it through the broadcasts it
 * sends on the in-process bus. While a track plays it holds the audio focus and shows an ongoing
 * notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    enum FocusState {
        Focused, NoFocus
    }

    private static final String PREFIX = "com.mivorio.dev711371.app906305.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The running services, which the playlist managers' statics hand new playlists to.
     */
    private static final List<AudioService> instances = new ArrayList<>();

    /**
     * Changed only through setPlaybackState, so screens and the playlist always hear about each
     * change.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControl playerControl;
    FocusState focusState = FocusState.NoFocus;
    /**
     * Set in onCreate; requestFocus and abandonFocus do nothing while it is null.
     */
    AudioFocusHelper focusListener;
    /**
     * Where the next track started begins, in milliseconds. It is used once, then reset to 0.
     */
    int resumePosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private AudioFocusRequest focusRequest;
    private Playlist playlist;
    /**
     * Used only while no playlist is set; once a playlist is set, its own repeat mode wins.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    /**
     * Set by the prepared callback and cleared on release; position, duration and seek need it.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Starts the current track as soon as a playlist is handed over.
     */
    private boolean autoPlay;
    /**
     * Marks a pause made for a transient focus loss, so only that pause is undone when focus
     * returns.
     */
    private boolean pausedByFocusLoss;
    /**
     * The id of the playlist a PLAY intent waits for; takePlaylist accepts that playlist without
     * its usual checks.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver playlistLoadedReceiver;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker keeps itself going only while playing, so it ends by itself after a pause
            // or a stop.
            if (player != null && isPlaying()) {
                onPositionUpdate(currentItem.source, player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Requests and gives up the audio focus, and pauses, ducks or resumes the player as other
     * apps take and return it.
     */
    final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.Focused;
                    // Restores full volume after a duck to 0.2.
                    if (player != null) player.setVolume(1f, 1f);
                    // A track paused by the user stays paused, because only a pause from focus
                    // loss sets the flag.
                    if (pausedByFocusLoss && isPaused()) resume();
                    pausedByFocusLoss = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player != null) player.setVolume(0.2f, 0.2f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()) {
                        pausedByFocusLoss = true;
                        // false keeps the focus claim, so focusState stays Focused and a later
                        // start does not request focus again.
                        pause(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // The state is set to NoFocus before pause(true), so the abandon call inside
                    // pause returns early and focus is not released twice.
                    focusState = FocusState.NoFocus;
                    pause(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instances.add(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusHelper((AudioManager) getSystemService(AUDIO_SERVICE));
        // Notification channels exist only from Android O; the channel must exist before
        // updateNotification posts on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player goes first so no callback arrives after the service leaves instances; any
        // wait for a playlist is dropped too.
        releasePlayer();
        abandonFocus();
        stopWaitingForPlaylist();
        instances.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if (getNextAction().equals(action)) {
                skip();
            }
        }
        // A service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /**
     * Plays TRACK_INDEX of the current playlist, or its current track. Playing the paused track
     * resumes it and playing the track that plays changes nothing. An intent for another playlist,
     * as the audio cache sends after a download, first has that playlist loaded by its manager.
     */
    void startPlayback(Intent intent) {
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        // A PLAY intent for a different playlist defers the play until that playlist arrives.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null) return;
        // With no index given, the current track plays, or track 0 when the current index is -1.
        if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        playlist.setCurrentIndex(index);
        // For the same track, a paused player resumes and a Playing or Preparing one is left
        // alone. Only a Stopped player falls through to playItem and is reloaded.
        if (item.isSameAs(currentItem) && player != null) {
            if (isPaused()) resume();
            if (playbackState != PlaybackState.Stopped) return;
        }
        playItem(item);
    }

    /**
     * Fires the load intent of the playlist's manager and plays the track once the manager has
     * loaded the playlist and handed it over. A manager that cannot load it ends the wait.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        String managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        // Without both the load intent and the manager prefix, the wait cannot be set up, so the
        // request is dropped.
        if (loadIntent == null || managerPrefix == null) return;
        // Only one wait exists at a time; a newer request replaces the older one.
        stopWaitingForPlaylist();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                // A NOT_LOADED or ERROR broadcast from the manager ends the wait without playing.
                if (!loaded.getAction().endsWith("PLAYLIST_LOADED")) {
                    stopWaitingForPlaylist();
                    return;
                }
                String id = loaded.getStringExtra(PREFIX + "PlaylistManager.extra.PLAYLIST_ID");
                // Plays only once takePlaylist has already installed the awaited playlist; a
                // LOADED broadcast seen before that leaves the wait open.
                if (playlist != null && playlist.id != null && playlist.id.equals(id)
                        && id.equals(pendingPlaylistId)) {
                    // The index is copied first because stopWaitingForPlaylist resets it to -1.
                    int track = pendingTrackIndex;
                    stopWaitingForPlaylist();
                    // The new intent has no playlist id, so startPlayback plays from the installed
                    // playlist instead of waiting again.
                    Intent play = new Intent(getPlayAction());
                    play.putExtra(PREFIX + "extra.TRACK_INDEX", track);
                    startPlayback(play);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaitingForPlaylist();
        }
    }

    private void stopWaitingForPlaylist() {
        if (playlistLoadedReceiver != null) broadcaster.unregisterReceiver(playlistLoadedReceiver);
        playlistLoadedReceiver = null;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
    }

    /**
     * A playlist manager loaded a playlist: the service takes it when it waits for it, or when it
     * is a new copy of the playlist it plays from.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A playlist manager expanded a playlist and hands over the playlist as it was before: the
     * service takes it only when it is another copy, with tracks, of the playlist it plays from.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null) return;
        for (final AudioService service : instances) {
            // Posting runs takePlaylist on the main thread whatever thread the manager calls from.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    private void takePlaylist(Playlist newPlaylist) {
        boolean awaited = newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId);
        // An awaited playlist is always taken. Otherwise the same object, an empty list or a
        // different playlist is ignored.
        if (!awaited && (newPlaylist == playlist || newPlaylist.size() == 0
                || !newPlaylist.isSamePlaylist(playlist))) return;
        if (currentItem != null) {
            // Keeps the playing track selected in the new copy by finding its source there. For
            // example, if it sits at index 3 in the new list, the current index becomes 3.
            int index = newPlaylist.indexOfSource(currentItem.source);
            if (index != -1) newPlaylist.setCurrentIndex(index);
        }
        setPlaylist(newPlaylist);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist == null) return;
        playlist.playerState = playbackState;
        // Auto-play fires once, for the first playlist set after it was turned on.
        if (autoPlay) {
            autoPlay = false;
            AudioItem item = playlist.getCurrentItem();
            if (item != null) playItem(item);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    private void playItem(AudioItem item) {
        // The old player is released before the new one is made, so only one player exists at a
        // time.
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The ticker is stopped and the state set to Stopped before onPlaybackCompleted,
                // which may start the next track.
                handler.removeCallbacks(positionTicker);
                setPlaybackState(PlaybackState.Stopped);
                onPlaybackCompleted();
                // If the next track started, player now holds a new MediaPlayer and is kept. Only
                // after the last track are the player, focus and foreground given up.
                if (player == mp) {
                    releasePlayer();
                    abandonFocus();
                    stopForeground(true);
                    onPlaybackReleased();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            String source = item.source;
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Assets are opened relative to the playlist's folder. For example, folder "songs"
                // and source "a.mp3" open "songs/a.mp3".
                if (folder != null && !folder.isEmpty()) source = folder + "/" + source;
                // The descriptor comes with an offset and length into the app's package, and it is
                // closed once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(source)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                String cachedPath = getCachedPath(source);
                // Only a network source with no cached copy counts as streaming. A plain file
                // path, or a URL with a cached file, does not.
                streaming = cachedPath == null && source.contains("://");
                player.setDataSource(cachedPath != null ? cachedPath : source);
            }
            playerControl = new PlayerControl(player);
            onSourceChanged(item.source);
            setPlaybackState(PlaybackState.Preparing);
            // Preparation runs asynchronously; the prepared listener then sets prepared and starts
            // playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * The file of the track's download, when the shared audio cache holds it.
     */
    private static String getCachedPath(String source) {
        AudioCacheMap cache = AudioCacheService.findMap(AudioCacheService.SHARED_CACHE_FILE);
        // Needs the shared map registered, caching turned on in settings and the key pinned with a
        // file name. Even then, a file that is missing on disk gives null, so the source plays
        // from the network.
        if (cache == null || !CacheSettings.isCacheEnabled() || !cache.isInCache(source)) return null;
        String path = cache.getFilePath(source);
        return new File(path).exists() ? path : null;
    }

    private void fail() {
        // The title is read first and put into the error message sent on the broadcast.
        String title = getCurrentTitle();
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        onPlaybackReleased();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayer();
    }

    /**
     * Starts the prepared player from the resume position, with the audio focus.
     */
    void startPlayer() {
        // A call before preparation has finished does nothing.
        if (player == null || !prepared) return;
        requestFocus();
        // The resume position is used once. For example, 30000 seeks to 30 s, then becomes 0 so
        // the next track starts at its beginning.
        if (resumePosition > 0) player.seekTo(resumePosition);
        resumePosition = 0;
        player.start();
        // Any earlier ticker is removed before posting, so only one position chain ever runs.
        handler.removeCallbacks(positionTicker);
        handler.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
    }

    private void resume() {
        setPlaybackState(PlaybackState.Playing);
        startPlayer();
        onPlaybackResumed();
    }

    /**
     * Pauses a playing track. A pause that lasts gives the audio focus back; one for a moment's
     * focus loss keeps the claim so the track resumes when the focus returns.
     */
    void pause(boolean abandon) {
        if (!isPlaying()) return;
        player.pause();
        handler.removeCallbacks(positionTicker);
        setPlaybackState(PlaybackState.Paused);
        if (abandon) abandonFocus();
        // false keeps the notification on screen while the service leaves the foreground.
        stopForeground(false);
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        if (isPlaying()) pause(true);
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) startPlayback(intent);
    }

    void stop() {
        // With no player there is nothing to release, so no Stopped broadcast is sent.
        if (player == null) return;
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        onPlaybackReleased();
    }

    void skip() {
        // next returns false when nothing follows, and the current track then keeps playing.
        if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) playItem(playlist.getCurrentItem());
    }

    void rewind() {
        if (playlist == null || playlist.size() == 0) return;
        // Unlike skip, the result of previous is not checked; the current track is always played
        // again from the start.
        playlist.previous();
        playItem(playlist.getCurrentItem());
    }

    /**
     * Plays the URL in the intent's data on its own, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) return;
        String title = intent.getStringExtra(PREFIX + "extra.TITLE");
        // The URL stands in as the title when none is given; the playlist's current index is not
        // changed.
        playItem(new AudioItem(title != null ? title : url, url, "", AudioItem.Type.URL));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        playerControl = null;
        // Clearing prepared makes isTrackLoaded false until the next player is prepared.
        prepared = false;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) playlist.playerState = state;
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
        // Entering Preparing also announces the new track's text, before the player is ready.
        if (state == PlaybackState.Preparing) {
            Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            text.addCategory(Intent.CATEGORY_DEFAULT);
            text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
            broadcaster.sendBroadcast(text);
        }
    }

    /**
     * Shows the ongoing notification with the text. A tap on it reopens the playlist's screen,
     * which knows from "fromNotification" not to start a track of its own.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null && playlist.title != null ? playlist.title
                        : getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true)
                    .putExtra("AutoPlayTrack", -1)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of the earlier PendingIntent with these.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // Every call replaces the notification under the same id and keeps the service in the
        // foreground.
        startForeground(R.id.audio_playback_notification, notification);
    }

    String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null && !currentItem.title.isEmpty() ?
                currentItem.title : getString(R.string.no_track);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getPrimaryStreamType()).build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    AudioFocusRequest buildAudioFocusRequest() {
        if (focusRequest == null) {
            // Built once and cached, so the same request object is used to request focus and later
            // to abandon it.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // No request is made while focus is held, which is why a transient pause that keeps the
        // claim resumes without asking again.
        if (focusState == FocusState.Focused || focusListener == null) return;
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.requestFocus(buildAudioFocusRequest())
                : focusListener.requestFocus(getPrimaryStreamType());
        if (granted) focusState = FocusState.Focused;
    }

    void abandonFocus() {
        if (focusState != FocusState.Focused || focusListener == null) return;
        boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.abandonFocus(buildAudioFocusRequest())
                : focusListener.abandonFocus();
        // The state stays Focused if the system refuses to abandon focus.
        if (abandoned) focusState = FocusState.NoFocus;
    }

    /**
     * The stream the tracks play on.
     */
    int getPrimaryStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * The stream of sounds played beside the tracks; this service plays none beside them.
     */
    int getSecondaryStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * Called every second while a track plays; tells the screens where it is.
     */
    protected void onPositionUpdate(String source, long position) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The position is cut to an int; in milliseconds that holds roughly 24 days.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", (int) position);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Called when a new track is loaded; tells the screens the track changed.
     */
    protected void onSourceChanged(String source) {
        Intent intent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Called when a track pauses; the service has left the foreground and its notification stays.
     */
    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
        updateNotification(getNowPlayingText());
    }

    /**
     * Moves on by the repeat and shuffle modes when a track ends: the same track again, the next
     * one, or nothing after the last. A track that no other follows is then released.
     */
    protected void onPlaybackCompleted() {
        // Whether anything follows, the same track or the next one, is decided by next(AUTOMATIC).
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Called when the player, the focus and the foreground have been given up.
     */
    protected void onPlaybackReleased() {
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * The track plays from the network rather than from a local or cached file.
     */
    public boolean isStreaming() {
        // False once the player is released, even though the streaming flag may still be set.
        return streaming && player != null;
    }

    public boolean isTrackLoaded() {
        return player != null && prepared;
    }

    public int getCurrentPosition() {
        // -1 means no prepared track, not a position.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) player.seekTo(position);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // Written to both places, so the value holds even before a playlist is set.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
