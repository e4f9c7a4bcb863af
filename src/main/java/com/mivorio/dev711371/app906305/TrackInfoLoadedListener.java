/*
 * Runs when a track info lookup finishes, and sets the owner's fields in an order that ends with
 * showing the dialog.
 */
package com.mivorio.dev711371.app906305;

import unnamed.TrackInfoTask;

/**
 * Fills the owner's track info fields from the loaded metadata, then shows the track info dialog.
 */
final class TrackInfoLoadedListener
  implements TrackInfoTask.Listener
{
  final Audio492477 owner;
  final AudioItem item;
  
  TrackInfoLoadedListener(Audio492477 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onPostExecute(MetaData trackInfo)
  {
    this.owner.removeDialog(Audio492477.DIALOG_PROGRESS_TRACK_INFO);
    this.owner.stopTrackInfoLookup();
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blank and the item's title
    // and description kept.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Shoutcast text is always cleared, since this path fills only the file metadata.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoText();
    this.owner.showingTrackInfo = true;
    // The dialog is reset after the text is rebuilt here, unlike TrackInfoEmptyRunnable, which
    // resets it first.
    this.owner.resetTrackInfoDialog();
    this.owner.showDialog(Audio492477.DIALOG_TRACK_INFO);
  }
}
