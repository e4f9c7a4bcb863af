package com.mivorio.dev711371.app906305;

import unnamed.TrackMetadata;
import unnamed.TrackMetadataListener;

/**
 * Fills the info fields of Audio492439 from one item and its metadata, then shows dialog 2.
 */
final class AudioItemInfoCallback implements TrackMetadataListener {
   final AudioItem audioItem;
   final Audio492439 audio;

   AudioItemInfoCallback(Audio492439 instance, AudioItem item) {
      this.audio = instance;
      this.audioItem = item;
   }

   @Override
   public final void onMetadata(TrackMetadata info) {
      // Dialog 3 is removed before dialog 2 is shown below.
      this.audio.removeDialog(3);
      Audio492439.access$6200(this.audio);
      this.audio.infoTitle = this.audioItem.title;
      // Without metadata the artist, album and genre are blanked so values from an earlier track
      // do not show.
      if(info != null) {
         this.audio.infoArtist = info.artist;
         this.audio.infoAlbum = info.album;
         this.audio.infoGenre = info.genre;
      } else {
         this.audio.infoArtist = "";
         this.audio.infoAlbum = "";
         this.audio.infoGenre = "";
      }

      this.audio.infoComment = "";
      this.audio.infoDescription = this.audioItem.description;
      Audio492439.access$6000(this.audio);
      this.audio.trackInfoRequested = true;
      Audio492439.access$6500(this.audio);
      this.audio.showDialog(2);
   }
}
