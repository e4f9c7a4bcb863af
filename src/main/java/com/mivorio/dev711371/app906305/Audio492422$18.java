package com.mivorio.dev711371.app906305;

/**
 * Opens the same dialog as a lookup result would, with only title and description from item and
 * the other fields empty.
 */
final class Audio492422$18 implements Runnable {
    final Audio492422 audio;
    final AudioItem item;

    Audio492422$18(Audio492422 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio492422.access$6200(audio);
        Audio492422.access$6500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio492422.access$6000(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
