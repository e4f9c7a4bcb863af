package com.mivorio.dev711371.app906305;

import unnamed.AudioResolver;
import unnamed.ResolvedAudio;

/**
 * Listener for a single item. It keeps the outer activity and that item.
 */
final class Audio492442$16
  implements AudioResolver.Listener
{
  final Audio492442 this$0;
  final AudioItem item;

  Audio492442$16(Audio492442 paramAudio492442, AudioItem paramAudioItem)
  {
    this$0 = paramAudio492442;
    item = paramAudioItem;
  }

  @Override
  public final void onResolved(ResolvedAudio paramResolvedAudio)
  {
    Audio492442.access$4600(this$0, item, paramResolvedAudio);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 update lastStatusMessage. Every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this$0.lastStatusMessage = paramString;
  }
}
