package com.mivorio.dev711371.app906305;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio492477 owner;
  
  TrackInfoErrorRunnable(Audio492477 paramAudio492477)
  {
    this.owner = paramAudio492477;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
