/*
 * Tests the playlist manager service behind Audio492477 and the Playlist model it builds. The
 * manager reports every outcome as a local broadcast. setUp records each one as its result name
 * plus any STATUS extra, so a test can compare the exact order of outcomes as a single string such
 * as "[PLAYLIST_LOADED, PLAYLIST_SAVED]". The manager is reached by opening the screen, by
 * startService with LOAD, EXPAND and CANCEL intents, or by calling onStartCommand on a manager
 * built directly. The last two tests exercise Playlist.next and previous on a three-track list and
 * use no service at all.
 */
package com.mivorio.dev711371.app906305;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.support.v4.content.LocalBroadcastManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix shared by the manager's actions and its broadcasts; the receiver strips it and
     * "broadcast." off each action to leave only the result name.
     */
    private static final String MANAGER = "com.mivorio.dev711371.app906305.Audio492477.PlaylistManager.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + result);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.STATUS");
                // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS STALE is recorded as
                // "PLAYLIST_NOT_LOADED STALE", while a missing status adds nothing after the name.
                heard.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Reads the adapter's item count rather than laid-out child views, so no measure or layout
     * pass is needed.
     */
    private static int rows(Audio492477 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void refreshExpandsTheFeedAndSavesWhatALoadReturnsFresh() {
        Audio492477 screen = Robolectric.buildActivity(Audio492477.class).setup().get();
        host.run();
        // Discards what opening the screen reported, so only the broadcasts caused by the refresh
        // are compared.
        heard.clear();

        // Refresh expands the feed and then saves it, in that order, and the list shows the feed's
        // two items with its title, author and year.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(2, rows(screen));
        Playlist expanded = Audio492477_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tone Podcast", expanded.title);
        assertEquals("Mivorio", expanded.author);
        assertEquals("2025", expanded.getItem(0).year);

        heard.clear();
        // A direct LOAD of the file that was just saved reports LOADED and then SAVED, and the
        // loaded playlist matches the expanded one under isSamePlaylist.
        app.startService(new Intent(MANAGER + "action.LOAD", null, app, Audio492477_PlaylistManager.class)
                .putExtra("com.mivorio.dev711371.app906305.PlaylistManager.extra.FILENAME", "Audio492477_playlist.json"));
        host.run();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
        Playlist loaded = Audio492477_PlaylistManager.getCurrentPlaylist();
        assertEquals("High Tone", loaded.getItem(1).title);
        assertEquals("high.wav", loaded.getItem(1).source);
        assertTrue(loaded.isSamePlaylist(expanded));
    }

    @Test
    public void aStaleOrMissingFileIsExpandedAgain() throws Exception {
        ActivityController<Audio492477> controller = Robolectric.buildActivity(Audio492477.class).setup();
        host.run();
        // Pausing and stopping first lets restart() run the start path again; the broadcasts show
        // that it asks the manager to load the saved file.
        controller.pause().stop();
        host.run();
        File file = app.getFileStreamPath("Audio492477_playlist.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moving the saved timestamp two days back (2 × 86,400,000 ms) gets the load rejected as
        // STALE, after which the manager falls back to expanding and saving the feed.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        heard.clear();
        controller.restart();
        host.run();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(2, rows(controller.get()));

        controller.pause().stop();
        host.run();
        // With no file at all the status becomes NOT_FOUND, but the recovery is the same expand
        // and save.
        assertTrue(file.delete());
        heard.clear();
        controller.restart();
        host.run();
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());

        controller.pause().stop();
        host.run();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A truncated JSON body cannot be parsed; that is reported as ERROR_LOADING and is
            // again followed by an expansion and a save.
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        heard.clear();
        controller.restart();
        host.run();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
    }

    /**
     * Builds an EXPAND intent whose files array is chosen by the caller; the title, description
     * and type arrays are fixed, and SAVE_AFTER_EXPANDING asks for the result to be written to the
     * file after a successful expansion.
     */
    private Intent expand(int filesResId) {
        String extra = "com.mivorio.dev711371.app906305.PlaylistManager.extra.";
        return new Intent(MANAGER + "action.EXPAND", null, app, Audio492477_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", filesResId)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio492477_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio492477_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio492477_track_types)
                .putExtra(extra + "FILENAME", "Audio492477_playlist.json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void anExpansionReachesThePlayerAndOneAfterACancelEndsAtTheCancel() {
        ActivityController<Audio492477> controller = Robolectric.buildActivity(Audio492477.class).setup();
        host.run();
        controller.pause().stop();
        host.run();
        AudioService player = host.service(AudioService.class);
        Playlist playing = player.getPlaylist();

        // The expansion hands the new Playlist object itself to the player, which is why the check
        // uses assertSame and not a comparison of ids.
        app.startService(expand(R.array.Audio492477_track_files));
        host.run();
        Playlist expanded = Audio492477_PlaylistManager.getCurrentPlaylist();
        assertNotSame(playing, expanded);
        assertSame(expanded, player.getPlaylist());

        // A cancel and an expansion that reach one manager in turn.
        heard.clear();
        // A separately built manager receives CANCEL and then EXPAND before its worker looper
        // runs. Idling that looper, read from the private mServiceLooper field, handles both, and
        // the only broadcast heard is the cancellation error.
        Audio492477_PlaylistManager manager = Robolectric.buildService(Audio492477_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, app, Audio492477_PlaylistManager.class), 0, 1);
        manager.onStartCommand(expand(R.array.Audio492477_track_files), 0, 2);
        shadowOf(ReflectionHelpers.<Looper>getField(manager, "mServiceLooper")).idle();
        host.run();
        assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());
    }

    @Test
    public void anUnreadableFeedIsAnExpansionErrorThatKeepsTheRowsAndTheSavedPlaylist() throws Exception {
        Audio492477 screen = Robolectric.buildActivity(Audio492477.class).setup().get();
        host.run();
        File file = app.getFileStreamPath("Audio492477_playlist.json");
        byte[] saved = Files.readAllBytes(file.toPath());
        heard.clear();
        // The feed's title names no asset, so the feed cannot be read.
        app.startService(expand(R.array.Audio492477_track_titles));
        host.run();
        assertEquals("[ERROR ERROR_EXPANDING]", heard.toString());
        assertEquals(2, rows(screen));
        assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
    }

    /**
     * Builds a three-track playlist, A, B and C at indexes 0 to 2, made of asset tracks with empty
     * descriptions and using the given repeat and shuffle modes.
     */
    private static Playlist tones(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.repeatMode = repeatMode;
        builder.shuffleMode = shuffleMode;
        return builder.addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = tones(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        off.setCurrentIndex(2);
        // With repeat off, an automatic advance from the last index returns false, while a manual
        // next wraps round to 0; previous from 0 then wraps back to 2.
        assertFalse(off.next(Playlist.Advance.AUTOMATIC));
        assertTrue(off.next(Playlist.Advance.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(2, off.getCurrentIndex());

        Playlist one = tones(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // With repeat one, an automatic advance stays on index 1, yet a manual next still moves on
        // to 2.
        assertTrue(one.next(Playlist.Advance.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.Advance.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = tones(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // With repeat all, an automatic advance from index 2 wraps round to 0.
        assertTrue(all.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceBeforeTheEnd() {
        Playlist shuffled = tones(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        List<Integer> visited = new ArrayList<>();
        while (shuffled.next(Playlist.Advance.AUTOMATIC)) visited.add(shuffled.getCurrentIndex());
        assertEquals(3, visited.size());
        assertTrue(visited.containsAll(java.util.Arrays.asList(0, 1, 2)));
        // After the false return the current index is still the last track visited, so previous
        // steps back along the shuffled order to visited.get(1).
        shuffled.previous();
        assertEquals((int) visited.get(1), shuffled.getCurrentIndex());
    }
}
