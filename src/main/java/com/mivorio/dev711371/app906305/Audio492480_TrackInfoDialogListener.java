package com.mivorio.dev711371.app906305;

import unnamed.TrackDetails;
import unnamed.TrackDetailsListener;

final class Audio492480_TrackInfoDialogListener implements TrackDetailsListener {

	final Audio492480 outer ;
	final AudioItem item ;

	 Audio492480_TrackInfoDialogListener (final Audio492480 audio492480 ,final AudioItem item ){
	super();
	outer = audio492480 ;
	this.item =item ;
	}

	@Override
	public final void onTrackDetails (TrackDetails dialog ){
	// Dialog 3 is removed and the fields are cleared before the new values are set. Views are
	// updated before dialog 2 is shown.
	outer .removeDialog (3);
	outer .clearTrackInfo ();
	outer .trackInfoTitle =item .title ;
	// When details are null, artist, album and year are left empty rather than null.
	if (dialog != null ){
	outer .trackInfoArtist =dialog .artist ;
	outer .trackInfoAlbum =dialog .album ;
	outer .trackInfoYear =dialog .year ;
	}
	else {
	outer .trackInfoArtist ="" ;
	outer .trackInfoAlbum ="" ;
	outer .trackInfoYear ="" ;
	}
	outer .trackInfoShoutcast ="" ;
	outer .trackInfoDescription =item .description ;
	outer .updateTrackInfoViews ();
	outer .showingTrackInfo =true ;
	outer .showTrackInfoDialog ();
	outer .showDialog (2);
	}

}
