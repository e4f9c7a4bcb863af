/*
 * Drives the playlist screen, the playback service and the soundboard service together under
 * Robolectric. It checks that buttons, menu choices, track ends and system broadcasts change the
 * service's state, the shown title and the foreground notification. setUp builds the screen first,
 * lets the host run pending work and only then asks the host for the AudioService. Every test
 * therefore starts with a service that the screen has already set playing on its first track,
 * Chime. Each action is followed by host.run() before anything is asserted, and host.pass is used
 * wherever a track has to reach its end.
 */
package com.mivorio.dev711371.app906305;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio492430 screen;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio492430.class).setup().get();
        host.run();
        // Fetched only after host.run(), so the service already holds the screen's playlist and is
        // playing; the first assertions of the first test depend on that.
        service = host.service(AudioService.class);
    }

    /**
     * Runs the host after the click so the service has acted on it and the screen has been redrawn
     * before the caller asserts anything.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private String shownTitle() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void theControlsReachThePlayerAndTheScreenFollowsIt() {
        assertEquals("Chime", service.getCurrentItem().title);
        assertSame(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Chime", shownTitle());
        // The notification's content intent has to reopen Audio492430 and carry fromNotification
        // set to true, so a tap returns to the screen that owns the playing playlist.
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chime", shadowOf(playing).getContentText());
        Intent tap = shadowOf(playing.contentIntent).getSavedIntent();
        assertEquals(Audio492430.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // Pausing swaps the two buttons: play becomes visible and pause is gone, and the next
        // assertions pin both halves of that pair.
        click(R.id.pause);
        assertSame(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // Next from Paused moves to the following track and also resumes, so the state goes from
        // Paused back to Playing along with the new title.
        click(R.id.next);
        assertEquals("Bell", service.getCurrentItem().title);
        assertSame(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Bell", shownTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Stop comes through the options menu rather than a button; afterwards the title is
        // blanked to an empty string and the play button is shown again.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertSame(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", shownTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Plays the row from its menu and lets it end.
     */
    private void playToTheEnd(int row) {
        // The row is passed as the menu item's id, and host.pass then lets the track run out so
        // the end-of-track handling picks what plays next.
        RoboMenuItem play = new RoboMenuItem(row);
        play.setGroupId(14);
        screen.onContextItemSelected(play);
        host.run();
        host.pass(1100);
    }

    @Test
    public void anEndedTrackMovesOnByTheRepeatMode() {
        // Chime, at index 0, ends with repeat still off; it is not the last track, so playback
        // moves on to Bell.
        host.pass(1100);
        assertEquals("Bell", service.getCurrentItem().title);

        // One tap sets repeat to one track, so when Bell ends it starts again and the state stays
        // Playing.
        click(R.id.indicator_repeat);
        host.pass(1100);
        assertEquals("Bell", service.getCurrentItem().title);
        assertSame(AudioService.PlaybackState.Playing, service.getState());

        // A second tap repeats all tracks: row 3, the last one, ends and playback wraps round to
        // row 0, Chime.
        click(R.id.indicator_repeat);
        playToTheEnd(3);
        assertEquals("Chime", service.getCurrentItem().title);

        // A third tap turns repeat off, so when the last row ends there is no next track and
        // playback stops.
        click(R.id.indicator_repeat);
        playToTheEnd(3);
        assertSame(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aPlayForAnotherPlaylistHasItLoadedFirst() {
        // A running soundboard does not take the playlists that the screens' service waits for.
        host.service(SoundboardService.class);
        // Opening Audio492477 leaves the screen service on Audio492430's playlist, which is what
        // makes the PLAY below a request for a playlist the service does not hold.
        Robolectric.buildActivity(Audio492477.class).setup();
        host.run();
        assertEquals("Audio492430/playlist_1", service.getPlaylist().id);

        Context app = RuntimeEnvironment.getApplication();
        Intent load = Audio492477_PlaylistManager.createLoadIntent(app, "Audio492477_playlist.json");
        // The PLAY intent names track 1 of a playlist id the service does not hold, together with
        // the manager's action prefix and a PendingIntent that starts the load; the assertions
        // expect the playlist to be loaded first and High Tone to play.
        app.startService(new Intent("com.mivorio.dev711371.app906305.audio.action.PLAY", null, app,
                AudioService.class)
                .putExtra("com.mivorio.dev711371.app906305.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev711371.app906305.extra.PLAYLIST_ID", "Audio492477/playlist_5")
                .putExtra("com.mivorio.dev711371.app906305.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio492477_PlaylistManager.getActionPrefix())
                .putExtra("com.mivorio.dev711371.app906305.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.run();
        assertEquals("Audio492477/playlist_5", service.getPlaylist().id);
        assertEquals("High Tone", service.getCurrentItem().title);
        assertSame(AudioService.PlaybackState.Playing, service.getState());
        // The notification now opens Audio492477, the screen of the playlist that is playing, and
        // not the screen that first started the service.
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(Audio492477.class.getName(),
                shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theSoundboardPlaysPausesAndPausesWhenTheHeadphonesGo() {
        // The soundboard is driven directly through onStartCommand with its own action strings and
        // no screen; it is given the screen service's playlist to play from.
        SoundboardService soundboard = host.service(SoundboardService.class);
        soundboard.setPlaylist(service.getPlaylist());
        Intent play = new Intent(soundboard.getPlayAction());
        play.putExtra("com.mivorio.dev711371.app906305.extra.TRACK_INDEX", 1);
        soundboard.onStartCommand(play, 0, 1);
        host.run();
        assertSame(AudioService.PlaybackState.Playing, soundboard.getState());
        assertEquals("Bell", soundboard.getCurrentItem().title);
        AudioManager audio = (AudioManager) soundboard.getSystemService(Context.AUDIO_SERVICE);
        // Playing asks for full audio focus, AUDIOFOCUS_GAIN, rather than a transient or ducking
        // request.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());

        soundboard.onStartCommand(new Intent(soundboard.getPauseAction()), 0, 2);
        host.run();
        assertSame(AudioService.PlaybackState.Paused, soundboard.getState());

        // The same play intent for index 1 resumes after a pause; the startId argument simply
        // counts up with each command.
        soundboard.onStartCommand(play, 0, 3);
        host.run();
        assertSame(AudioService.PlaybackState.Playing, soundboard.getState());
        // The becoming-noisy broadcast, which Android sends when output such as headphones is
        // removed, has to pause playback rather than stop it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run();
        assertSame(AudioService.PlaybackState.Paused, soundboard.getState());

        soundboard.onStartCommand(play, 0, 4);
        host.run();
        Notification playing = shadowOf(soundboard).getLastForegroundNotification();
        // Unlike the screen service's notification, which shows only the title, the soundboard
        // adds the state in brackets after it.
        assertEquals("Bell (playing)", shadowOf(playing).getContentText());
        soundboard.onStartCommand(new Intent(soundboard.getStopAction()), 0, 5);
        host.run();
        // An explicit stop both leaves the foreground and removes the notification.
        assertTrue(shadowOf(soundboard).isForegroundStopped());
        assertTrue(shadowOf(soundboard).getNotificationShouldRemoved());

        soundboard.onStartCommand(play, 0, 6);
        host.run();
        assertSame(AudioService.FocusState.Focused, soundboard.focusState);
        // Letting the track end by itself stops playback, gives up audio focus and removes the
        // notification, the same as an explicit stop.
        host.pass(1100);
        assertSame(AudioService.PlaybackState.Stopped, soundboard.getState());
        assertSame(AudioService.FocusState.NoFocus, soundboard.focusState);
        assertTrue(shadowOf(soundboard).getNotificationShouldRemoved());
    }
}
