/*
 * Checks the track information dialog that a row's context action opens on Audio492430. For an
 * asset the tags come from the media metadata retriever, and for a live stream the details come
 * from a server. The retriever's fake metadata is keyed by a data source, so tearDown resets
 * DataSource to keep one test's keys and transform from reaching the next.
 */
package com.mivorio.dev711371.app906305;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio492430 screen;

    @Before
    public void setUp() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio492430.class).setup().get();
        host.run();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private void showInfo(int row) {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        host.run();
    }

    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void anAssetsTagsShowInTheDialog() throws Exception {
        // Asset file descriptors are turned into keys of the form asset@offset, and the offset of
        // chime.wav is read the same way, so the metadata added below matches the key produced
        // when the asset is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        try (AssetFileDescriptor fd = screen.getAssets().openFd("chime.wav")) {
            offset = fd.getStartOffset();
        }
        DataSource chime = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Chime");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Works");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        showInfo(0);
        assertEquals("Morning Chime", shown(R.id.title_text));
        assertEquals("Bell Works", shown(R.id.artist_text));
        assertEquals("2024", shown(R.id.year_text));
        // No description was added to the retriever, so this text comes from the playlist rather
        // than from the tags.
        assertEquals("A short chime.", shown(R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws Exception {
        try (ToneServer server = new ToneServer()) {
            // Row 3's lookup runs while the server is open; the dialog is read after the server
            // has closed, so the lookup has already finished inside showInfo.
            showInfo(3);
        }

        String lines = System.getProperty("line.separator");
        // The title field holds the stream name, a blank line and then the current song, and the
        // status lines are joined with the platform's line separator.
        assertEquals("Tone Radio" + lines + lines + "Test Card - Tone Radio", shown(R.id.title_text));
        assertEquals("Stream is online" + lines + "Listeners: 12 (9 unique)" + lines + "Peak listeners: 30"
                        + lines + "Maximum listeners: 100" + lines + "Bitrate: 128 kbps",
                shown(R.id.shoutcast_text));
    }

    @Test
    public void aFailedLookupClosesTheProgressDialog() {
        // With no server running the lookup fails, yet the progress dialog with id 3 is gone and
        // the information dialog still shows the stream's name.
        showInfo(3);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Tone Radio", shown(R.id.title_text));
    }
}
