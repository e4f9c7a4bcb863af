/*
 * Shows the track info dialog for an item without any lookup. It resets the activity's track info
 * state and fills only what the item itself carries.
 */
package com.mivorio.dev711371.app906305;

/**
 * Opens the same dialog as a lookup result would, with only title and description from item and
 * the other fields empty.
 */
final class Audio492430_TrackInfoEmptyRunnable implements Runnable {
    final Audio492430 audio;
    final AudioItem item;

    Audio492430_TrackInfoEmptyRunnable(Audio492430 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and drops any running lookup first, so a late result cannot overwrite
        // the fields set below.
        audio.removeDialog(3);
        Audio492430.clearTrackInfoTask(audio);
        Audio492430.resetTrackInfoScroll(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Text is rebuilt only after every field is set, so the dialog never shows a mix of old
        // and new values.
        Audio492430.refreshTrackInfoText(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
