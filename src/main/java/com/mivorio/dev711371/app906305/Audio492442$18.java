package com.mivorio.dev711371.app906305;

final class Audio492442$18
  implements Runnable
{
  final Audio492442 this$0;
  final AudioItem item;

  Audio492442$18(Audio492442 paramAudio492442, AudioItem paramAudioItem)
  {
    this$0 = paramAudio492442;
    item = paramAudioItem;
  }

  /**
   * Opens the same info dialog as Audio492442$17 with only title and location, clearing every
   * other field.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio492442.access$6200(this$0);
    Audio492442.access$6500(this$0);
    this$0.infoTitle = item.title;
    this$0.infoHeading = "";
    this$0.infoSubheading = "";
    this$0.infoDetails = "";
    this$0.infoNotes = "";
    this$0.infoLocation = item.location;
    Audio492442.access$6000(this$0);
    this$0.infoDialogRequested = true;
    this$0.showDialog(2);
  }
}
