/*
 * Both dialog steps act on the owner, which must be the same activity that started the lookup.
 */
package com.mivorio.dev711371.app906305;

/**
 * Shows the track info dialog with only the item's title and description, and clears the other fields.
 */
final class TrackInfoEmptyRunnable
  implements Runnable
{
  final Audio492477 owner;
  final AudioItem item;
  
  TrackInfoEmptyRunnable(Audio492477 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio492477.DIALOG_PROGRESS_TRACK_INFO);
    this.owner.stopTrackInfoLookup();
    // The dialog is reset before the fields change; TrackInfoLoadedListener resets it afterwards.
    this.owner.resetTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The text is rebuilt from the fields before the flag is set and the dialog is shown, so the
    // dialog opens with this item's text.
    this.owner.updateTrackInfoText();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio492477.DIALOG_TRACK_INFO);
  }
}
