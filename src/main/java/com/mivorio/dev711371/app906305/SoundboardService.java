/*
 * Plays soundboard sounds on top of AudioService, mapping action-string intents to playback calls,
 * managing audio focus per SDK level and pausing when output becomes noisy. onStartCommand is the
 * single dispatch point, and the noisy-audio receiver also goes through it with a PAUSE intent.
 * Focus is tracked in focusState, shared with the base class. On Android O and later, one cached
 * AudioFocusRequest is used both to request and to abandon focus. onPrepared marks the state as
 * Playing, updates the notification and then starts the player.
 */
package com.mivorio.dev711371.app906305;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;

import unnamed.PlayerControl;
import unnamed.ServiceBinder;

/**
 * Service used to handle all the events and manipulations of playing sound through the Android player.
 */
public class SoundboardService extends AudioService {

    /**
     * Built lazily by buildAudioFocusRequest and kept, so abandonFocus passes the same request
     * object that requestFocus used.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    /**
     * Registered on the application context in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Audio output is about to become noisy (e.g. headset unplugged), so pause
                Intent pauseIntent = new Intent("com.mivorio.dev711371.app906305.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev711371.app906305.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calls onStartCommand directly, so the pause runs at once in this service
                // instance instead of going through startService.
                onStartCommand(pauseIntent, 0, 0);
            }
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A failed registration is swallowed, so service creation still completes.
        try {
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action matching none of the strings below does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app906305.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev711371.app906305.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev711371.app906305.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev711371.app906305.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev711371.app906305.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev711371.app906305.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev711371.app906305.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev711371.app906305.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder wrapping this service instance.
        return(new ServiceBinder<SoundboardService>(this));
    }

    @Override
    final void startPlayback(Intent intent) {
        // The seek happens only when a player exists and reports SEEK_TO support; the base
        // startPlayback runs in every case.
        if (playbackState == PlaybackState.Playing && playerControl != null && playerControl.isSupported(PlayerControl.Command.SEEK_TO)) {
            // Pressing play while already playing restarts the current track
            playerControl.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // The first call fixes the attributes and listener; later calls return the cached request
        // unchanged.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestFocus() {
        // Request audio focus for playback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asks only when not already focused, and sets Focused only if the request succeeds;
            // otherwise focusState is left as it was. Before O, focus is requested for
            // STREAM_MUSIC.
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(buildAudioFocusRequest()))
                focusState = FocusState.Focused;
        } else {
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC))
                focusState = FocusState.Focused;
        }
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Gives up focus only when currently focused, and moves to NoFocus only if abandoning
            // succeeds.
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(buildAudioFocusRequest()))
                focusState = FocusState.NoFocus;
        } else {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus())
                focusState = FocusState.NoFocus;
        }
    }

    /**
     * Position updates are ignored here.
     */
    @Override
    protected final void onPositionUpdate(String source, long position) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state becomes Playing before the player starts; the notification shows the current
        // title with the playing label.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    final int getPrimaryStreamType() {
        // The system stream is returned as primary and the ring stream as secondary.
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getSecondaryStreamType() {
        return AudioManager.STREAM_RING;
    }

    @Override
    protected final void onSourceChanged(String source) {

    }

    @Override
    public final String getPlayAction() {
        // These getters return the same strings onStartCommand matches, so intents built from them
        // reach the right branch; the previous action maps to REWIND.
        return "com.mivorio.dev711371.app906305.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev711371.app906305.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev711371.app906305.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev711371.app906305.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev711371.app906305.soundboard.action.REWIND";
    }

    /**
     * The pause, resume, completion and release hooks do nothing in this service.
     */
    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackResumed() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onPlaybackReleased() {

    }
}
