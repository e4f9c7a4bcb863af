package com.mivorio.dev711371.app906305;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio492477 owner;
  
  TrackInfoErrorRunnable(Audio492477 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio492477.DIALOG_PROGRESS_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
