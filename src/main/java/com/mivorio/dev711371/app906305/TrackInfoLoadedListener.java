package com.mivorio.dev711371.app906305;

import unnamed.TrackInfoTask;

/**
 * Fills the owner's track info fields from the loaded metadata, then shows dialog 2.
 */
final class TrackInfoLoadedListener
  implements TrackInfoTask.Listener
{
  final Audio492477 owner;
  final AudioItem item;
  
  TrackInfoLoadedListener(Audio492477 paramAudio492477, AudioItem paramAudioItem)
  {
    this.owner = paramAudio492477;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onPostExecute(MetaData paramMetadata)
  {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLookup();
    this.owner.trackInfoTitle = this.item.title;
    // Null metadata leaves artist, album and year as empty strings rather than null.
    if (paramMetadata != null)
    {
      this.owner.trackInfoArtist = paramMetadata.artist;
      this.owner.trackInfoAlbum = paramMetadata.album;
      this.owner.trackInfoYear = paramMetadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The text is rebuilt before showingTrackInfo is set and the dialog is shown, so the dialog
    // opens with the new fields.
    this.owner.updateTrackInfoText();
    this.owner.showingTrackInfo = true;
    this.owner.resetTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
