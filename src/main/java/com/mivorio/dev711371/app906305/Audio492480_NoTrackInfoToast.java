package com.mivorio.dev711371.app906305;

import android.widget.Toast;

final class Audio492480_NoTrackInfoToast implements Runnable {

	final Audio492480 outer ;

	 Audio492480_NoTrackInfoToast (final Audio492480 audio492480 ){
	super();
	outer = audio492480 ;
	}

	@Override
	public final void run (){
	// Dialog 3 is removed, and a long toast is shown in place of track info.
	outer .removeDialog (3);
	Toast .makeText (outer ,R .string .unable_to_get_track_info ,Toast .LENGTH_LONG ).show ();
	}

}
