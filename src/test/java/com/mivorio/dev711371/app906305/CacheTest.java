/*
 * Robolectric tests of the audio cache as a user drives it through the Beep row's context menu on
 * the Audio492430 screen. They cover downloading, playing from the cache, deleting, surviving a
 * restart, changing during a save, failing a download, and keeping entries that existed before the
 * screen started. Host plays the system's part. start builds the screen and collects the file
 * names from cache ERROR broadcasts. beepMenuItem picks an action by the group ids
 * TrackListAdapter assigns: 11 is download and 13 is delete. Each test calls start before touching
 * screen or cache.
 */
package com.mivorio.dev711371.app906305;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.support.v4.content.LocalBroadcastManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The third row's track. Downloads of it run inside a ToneServer block when they must succeed,
     * and the error test leaves that block out.
     */
    private static final String BEEP = "http://localhost:18471/tones/beep.wav";
    /**
     * File names carried by cache ERROR broadcasts, in the order they arrive.
     */
    private final List<String> errors = new ArrayList<>();
    private Host host;
    private ActivityController<Audio492430> controller;
    private Audio492430 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // A fresh Host per test resets the statics a previous test left behind.
        host = new Host();
    }

    private void start() {
        start(new Intent());
    }

    private void start(Intent launch) {
        controller = Robolectric.buildActivity(Audio492430.class, launch).setup();
        screen = controller.get();
        // host.run delivers the service starts made during setup, so the cache service exists
        // before the test reads it.
        host.run();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app906305.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver goes on the screen's LocalBroadcastManager, which Host cleared, so only
        // this run's errors are collected.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FILE"));
            }
        }, filter);
    }

    /**
     * The item of the given group in the context menu of the Beep row, or null when it has none.
     */
    private MenuItem beepMenuItem(int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row builds its menu through the adapter, so the menu holds the screen's items
        // followed by the cache actions.
        beepRow().createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        // Returning null lets tests assert that an action is absent.
        return null;
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheUntilDeleted() throws Exception {
        start();
        String path;
        try (ToneServer server = new ToneServer()) {
            // Group 11 is Download. The server stays open until host.run has finished the
            // download.
            screen.onContextItemSelected(beepMenuItem(11));
            host.run();
            assertTrue(cache.isInCache(BEEP));
            path = cache.getFilePath(BEEP);
            // The cached file holds exactly the bytes of the chime.wav asset the server answered
            // with.
            assertArrayEquals(ToneServer.asset("chime.wav"), Files.readAllBytes(new File(path).toPath()));
        }
        AudioService player = host.service(AudioService.class);
        // The download also plays Beep, and the last data source the player was given is the
        // cached file rather than the URL.
        assertEquals("Beep", player.getCurrentItem().title);
        assertEquals(DataSource.toDataSource(path), host.played.get(host.played.size() - 1));
        assertFalse(player.isStreaming());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A download of a cached track ends at once, and leaves the service out of the foreground.
        assertTrue(cache.enqueueDownload(BEEP, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Group 13 is Delete. Once it runs, the file and the entry are gone and Download (11) is
        // offered again.
        screen.onContextItemSelected(beepMenuItem(13));
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(BEEP));
        assertNotNull(beepMenuItem(11));
    }

    private View beepRow() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out the list makes it create row holders; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Position 2 is the Beep row.
        return list.findViewHolderForAdapterPosition(2).itemView;
    }

    @Test
    public void aDownloadSurvivesARestartThatPlaysItOnOpening() throws Exception {
        start();
        try (ToneServer server = new ToneServer()) {
            screen.onContextItemSelected(beepMenuItem(11));
            host.run();
        }
        String path = cache.getFilePath(BEEP);
        // Ends the first screen's lifecycle, and host.run then carries out whatever service work
        // that causes.
        controller.pause().stop().destroy();
        host.run();

        // A new process: the cache is read from its file while the screen plays the Beep row.
        host = new Host();
        // AutoPlayTrack 2 makes the new screen play the Beep row as it opens.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Beep", host.service(AudioService.class).getCurrentItem().title);
        assertTrue(cache.isInCache(BEEP));
        assertEquals(path, cache.getFilePath(BEEP));
        // Under Host each track plays for 1000 ms, so 1100 ms lets the autoplay finish before the
        // row is tapped.
        host.pass(1100);
        beepRow().performClick();
        host.run();
        // The tap plays the file that the new process found on disk.
        assertEquals(DataSource.toDataSource(path), host.played.get(host.played.size() - 1));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNext() throws InterruptedException {
        start();
        Intent save = new Intent("com.mivorio.dev711371.app906305.AudioCache.action.SAVE_CACHE", null, screen,
                AudioCacheService.class);
        // Starts a save directly on the service. The sleeps give its background work time to
        // begin, so the status change lands while that save is running.
        cache.onStartCommand(save, 0, 1);
        Thread.sleep(10);
        cache.setStatus(BEEP, CacheItem.Status.CANCELLED);
        Thread.sleep(10);
        host.run();
        // With ONLY_IF_CHANGED set, a save starts only if a change is pending. The change made
        // during the first save must still count, so the next started service must be
        // AudioCacheSaver.
        cache.onStartCommand(save.putExtra("com.mivorio.dev711371.app906305.extra.ONLY_IF_CHANGED", true), 0, 2);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void anUnreachableDownloadEndsInAnErrorWithTheNotificationGone() {
        start();
        // No ToneServer is open, so this download fails.
        screen.onContextItemSelected(beepMenuItem(11));
        host.run();
        assertEquals(1, errors.size());
        // Exactly one ERROR broadcast arrives, and its FILE extra contains the track URL.
        assertTrue(errors.get(0), errors.get(0).contains(BEEP));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(BEEP).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The service has left the foreground and removed its notification.
        assertTrue(shadowOf(cache).getNotificationShouldRemoved());
        // A failed download offers no Delete action.
        assertNull(beepMenuItem(13));
    }

    @Test
    public void entriesGatheredBeforeTheFirstSelectionAreKept() throws Exception {
        String older = "http://localhost:18471/tones/older.wav";
        // A map saved to the shared file before start, and a status set on the service before the
        // screen exists, must both survive the screen loading the cache.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        saved.setStatus(older, CacheItem.Status.DOWNLOADED);
        saved.write(RuntimeEnvironment.getApplication(), AudioCacheService.SHARED_CACHE_FILE);
        // host.service creates the cache service early, so it holds an entry before the screen
        // binds.
        host.service(AudioCacheService.class).setStatus(BEEP, CacheItem.Status.CANCELLED);

        start();
        assertTrue(cache.hasEntry(older));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(BEEP).status);
    }
}
