package com.mivorio.dev711371.app906305;

import unnamed.AudioInfo;
import unnamed.AudioInfoRequest;

/**
 * Receives the result of a track info request for one item of Audio492439.
 */
final class AudioItemCallback implements AudioInfoRequest.Callback {
   final AudioItem audioItem;
   final Audio492439 audio;

   AudioItemCallback(Audio492439 instance, AudioItem item) {
      this.audio = instance;
      this.audioItem = item;
   }

   @Override
   public final void onResult(AudioInfo info) {
      // Forwards the info together with the item to Audio492439.
      Audio492439.access$4600(this.audio, this.audioItem, info);
   }

   @Override
   public final void onMessage(String result, int res) {
      // Only codes -3 and -1 store the message as trackInfoError; all other codes are ignored.
      switch(res) {
      case -3:
      case -1:
         this.audio.trackInfoError = result;
         break;
      default:
         break;
      }

   }
}
