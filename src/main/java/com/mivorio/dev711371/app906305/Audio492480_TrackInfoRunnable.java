package com.mivorio.dev711371.app906305;

final class Audio492480_TrackInfoRunnable implements Runnable {

	final Audio492480 outer ;
	final AudioItem item ;

	 Audio492480_TrackInfoRunnable (final Audio492480 audio492480 ,final AudioItem item ){
	super();
	outer = audio492480 ;
	this .item =item ;
	}

	@Override
	public final void run (){
	outer .removeDialog (3);
	outer .clearTrackInfo ();
	// Unlike the details listener, this shows the track info dialog before the fields are filled.
	// Only the title and description come from the item.
	outer .showTrackInfoDialog ();
	outer .trackInfoTitle =item .title ;
	outer .trackInfoArtist ="" ;
	outer .trackInfoAlbum ="" ;
	outer .trackInfoYear ="" ;
	outer .trackInfoShoutcast ="" ;
	outer .trackInfoDescription =item .description ;
	outer .updateTrackInfoViews ();
	outer .showingTrackInfo =true ;
	outer .showDialog (2);
	}

}
