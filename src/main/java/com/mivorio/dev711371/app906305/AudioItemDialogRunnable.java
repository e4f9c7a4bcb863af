package com.mivorio.dev711371.app906305;

/**
 * Shows dialog 2 for an item with only its title and description; the other info fields are
 * cleared.
 */
final class AudioItemDialogRunnable implements Runnable {
   final Audio492439 audio;
   final AudioItem audioItem;

   AudioItemDialogRunnable(Audio492439 instance, AudioItem item) {
      this.audio = instance;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is closed first so it never stays under dialog 2.
      this.audio.removeDialog(3);
      Audio492439.access$6200(this.audio);
      Audio492439.access$6500(this.audio);
      this.audio.infoTitle = this.audioItem.title;
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
      this.audio.infoComment = "";
      this.audio.infoDescription = this.audioItem.description;
      Audio492439.access$6000(this.audio);
      this.audio.trackInfoRequested = true;
      this.audio.showDialog(2);
   }
}
