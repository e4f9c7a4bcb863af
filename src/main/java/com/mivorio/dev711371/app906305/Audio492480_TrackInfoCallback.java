package com.mivorio.dev711371.app906305;

import unnamed.TrackInfo;
import unnamed.TrackInfoFetcher;

final class Audio492480_TrackInfoCallback implements TrackInfoFetcher.Listener {

	final Audio492480 outer ;
	final AudioItem item ;

	 Audio492480_TrackInfoCallback (final Audio492480 audio492480 ,final AudioItem item ){
	super();
	outer = audio492480 ;
	this.item =item ;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo ){
	outer .showTrackInfo (item ,trackInfo );
	}

	@Override
	public final void onError (String html ,int resultCode ){
	// Only result codes -3 and -1 keep the HTML in lastFailedHtml. Other errors discard it.
	if (resultCode == -3 ||resultCode == -1 ){
	outer .lastFailedHtml =html ;
	}
	}

}
