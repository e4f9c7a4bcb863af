/*
 * Receives the result of a Shoutcast info lookup and passes parsed info to the owner's
 * showTrackInfo; null HTML gives empty info, and the owner keeps the HTML from some failed
 * lookups.
 */
package com.mivorio.dev711371.app906305;

import unnamed.ShoutcastInfo;
import unnamed.ShoutcastInfoTask;

final class TrackInfoCallback
  implements ShoutcastInfoTask.Listener
{
  final Audio492477 owner;
  final AudioItem item;
  
  TrackInfoCallback(Audio492477 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onPostExecute(String html)
  {
    this.owner.showTrackInfo(this.item, html != null ? ShoutcastInfo.parse(html) : ShoutcastInfo.empty());
  }
  
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the HTML; any other code is dropped.
    if ((code == -3) || (code == -1)) {
      this.owner.lastFailedHtml = html;
    }
  }
}
