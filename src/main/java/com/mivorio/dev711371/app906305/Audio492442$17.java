package com.mivorio.dev711371.app906305;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Audio492442$17
  implements TrackInfoListener
{
  final Audio492442 this$0;
  final AudioItem item;

  Audio492442$17(Audio492442 paramAudio492442, AudioItem paramAudioItem)
  {
    this$0 = paramAudio492442;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Audio492442.access$6200(this$0);
    this$0.infoTitle = item.title;
    // A null result still opens the dialog, with empty heading, subheading and details, so no text
    // from a previous track remains.
    if (paramTrackInfo != null)
    {
      this$0.infoHeading = paramTrackInfo.heading;
      this$0.infoSubheading = paramTrackInfo.subheading;
      this$0.infoDetails = paramTrackInfo.details;
    }
    else
    {
      this$0.infoHeading = "";
      this$0.infoSubheading = "";
      this$0.infoDetails = "";
    }
    // Notes are always cleared, because track info never supplies them.
    this$0.infoNotes = "";
    this$0.infoLocation = item.location;
    Audio492442.access$6000(this$0);
    this$0.infoDialogRequested = true;
    Audio492442.access$6500(this$0);
    this$0.showDialog(2);
  }
}
