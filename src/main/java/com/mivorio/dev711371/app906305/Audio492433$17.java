package com.mivorio.dev711371.app906305;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Audio492433$17 implements TrackInfoListener {
    final Audio492433 audio;
    final AudioItem item;

    Audio492433$17(final Audio492433 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metadata) {
        audio.removeDialog(3);
        Audio492433.access$6200(audio);

        audio.infoTitle = item.title;
        if (metadata != null) {
            audio.infoArtist = metadata.artist;
            audio.infoAlbum = metadata.album;
            audio.infoGenre = metadata.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio492433.access$6000(audio);
        // Set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        Audio492433.access$6500(audio);

        audio.showDialog(2);
    }
}
