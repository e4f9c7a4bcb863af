/*
 * Ends a MetaData lookup on the activity. It fills the shared track info fields and switches from
 * dialog 3 to dialog 2.
 */
package com.mivorio.dev711371.app906305;

import unnamed.TrackInfoTask;

/**
 * Ends a track info lookup for item. It closes dialog 3 and opens dialog 2 with the fields set
 * here.
 */
final class Audio492430_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio492430 audio;
    final AudioItem item;

    Audio492430_TrackInfoListener(Audio492430 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPostExecute(MetaData trackInfo) {
        // Dialog 3 is closed and the task reference cleared before the fields change, so the
        // finished task is not reused.
        audio.removeDialog(3);
        Audio492430.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year. Title and
        // description always come from item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked here, so a stream's earlier info does not carry
        // over into a plain track's dialog.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio492430.refreshTrackInfoText(audio);
        audio.showingTrackInfo = true;
        // The scroll is reset after the text refresh, so the new text opens at its top.
        Audio492430.resetTrackInfoScroll(audio);
        audio.showDialog(2);
    }
}
