package com.mivorio.dev711371.app906305;

final class Audio492433$18 implements Runnable {
    final Audio492433 audio;
    final AudioItem item;

    Audio492433$18(final Audio492433 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio492433.access$6200(audio);
        Audio492433.access$6500(audio);

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio492433.access$6000(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
