package com.mivorio.dev711371.app906305;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
   final Audio492439 audio;

   TrackInfoErrorRunnable(Audio492439 instance) {
      this.audio = instance;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Uses the activity as the toast's context.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
