package com.mivorio.dev711371.app906305;

import android.widget.Toast;

final class Audio492442$19
  implements Runnable
{
  final Audio492442 this$0;

  Audio492442$19(Audio492442 paramAudio492442)
  {
    this$0 = paramAudio492442;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is removed before the failure toast is shown. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
