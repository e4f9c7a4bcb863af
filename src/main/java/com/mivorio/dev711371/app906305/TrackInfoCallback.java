package com.mivorio.dev711371.app906305;

import unnamed.ShoutcastInfo;
import unnamed.ShoutcastInfoTask;

/**
 * Passes the results of the track info fetch to the owner.
 */
final class TrackInfoCallback
  implements ShoutcastInfoTask.Listener
{
  final Audio492477 owner;
  final AudioItem item;
  
  TrackInfoCallback(Audio492477 paramAudio492477, AudioItem paramAudioItem)
  {
    this.owner = paramAudio492477;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onPostExecute(String paramResult)
  {
    this.owner.showTrackInfo(this.item, paramResult != null ? ShoutcastInfo.parse(paramResult) : ShoutcastInfo.empty());
  }
  
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the returned text. Other error codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.owner.lastFailedHtml = paramString;
    }
  }
}
