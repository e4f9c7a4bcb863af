/*
 * Checks what Audio492430 shows and how taps on it reach the playback service: the list and its
 * divider, row taps, the shuffle and repeat buttons and the share action. start() builds and sets
 * up a new activity and runs the host, so the service is already playing by the time a test looks
 * at it. Calling start() a second time opens the screen again while that service keeps running.
 * The state of the shuffle and repeat buttons is read back through the drawable's resource id and
 * the button's color filter.
 */
package com.mivorio.dev711371.app906305;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    private ActivityController<Audio492430> start() {
        ActivityController<Audio492430> controller = Robolectric.buildActivity(Audio492430.class).setup();
        host.run();
        return controller;
    }

    private static View row(Audio492430 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at 1000 by 2000 pixels before a holder is looked up; without this
        // findViewHolderForAdapterPosition can return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsItsPlaylistAndPlaysATappedRow() {
        Audio492430 screen = start().get();
        assertEquals("Chimes", screen.getTitle().toString());
        assertEquals("Bell", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());

        // Tapping row 1 plays Bell, updates the title and the buttons and marks that row as
        // selected.
        row(screen, 1).performClick();
        host.run();

        AudioService service = host.service(AudioService.class);
        assertEquals("Bell", service.getCurrentItem().title);
        assertSame(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Bell", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(true, row(screen, 1).isSelected());

        // Opened again from the launcher, the screen leaves the playing track alone.
        start();
        assertEquals("Bell", service.getCurrentItem().title);
    }

    @Test
    public void aRowsDividerIsDrawnInTheGapAboveIt() {
        Audio492430 screen = start().get();
        View last = row(screen, 3);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The divider is the list's first item decoration; onDraw sets its drawable's bounds,
        // which the test reads back through the private divider field.
        RecyclerView.ItemDecoration decoration = list.getItemDecorationAt(0);
        decoration.onDraw(new Canvas(), list, null);
        Drawable divider = ReflectionHelpers.getField(decoration, "divider");
        // The divider's bottom edge equals the top of row 3, so it fills the gap above that row.
        assertEquals(last.getTop(), divider.getBounds().bottom);
    }

    @Test
    public void shuffleAndRepeatTapsCycleAndStickAcrossARestart() {
        ActivityController<Audio492430> controller = start();
        Audio492430 screen = controller.get();
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // Each tap moves repeat on one step: the first shows the repeat-one icon and the second
        // moves to repeat all, as checked after the restart.
        repeat.performClick();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ColorFilter shuffleOff = shuffle.getColorFilter();
        shuffle.performClick();
        // Shuffle being on shows only as a changed color filter.
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        // Destroying the activity and opening a new one shows that both modes are kept apart from
        // the old views.
        controller.pause().stop().destroy();

        Audio492430 again = start().get();
        ImageButton repeatAgain = again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeatAgain.getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.next).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertSame(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // A third tap from repeat all turns repeat off, which completes the cycle.
        repeatAgain.performClick();
        assertSame(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shareSendsTheTracksLine() {
        Audio492430 screen = start().get();
        // Item id 2 selects the third row, Beep, whose shared line is "Listening to" followed by
        // its title and the track's URL.
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Beep http://localhost:18471/tones/beep.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        Audio492477 podcast = Robolectric.buildActivity(Audio492477.class).setup().get();
        host.run();
        // For a podcast episode the shared line ends with the playlist title, author and year in
        // brackets instead of a URL.
        RoboMenuItem shareEpisode = new RoboMenuItem(0);
        shareEpisode.setGroupId(4);
        podcast.onContextItemSelected(shareEpisode);
        assertEquals("Listening to Low Tone (Tone Podcast, Mivorio, 2025)",
                shadowOf(podcast).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
