/*
 * Ends a track info lookup that failed.
 */
package com.mivorio.dev711371.app906305;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio492430_TrackInfoErrorRunnable implements Runnable {
    final Audio492430 audio;

    Audio492430_TrackInfoErrorRunnable(Audio492430 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
