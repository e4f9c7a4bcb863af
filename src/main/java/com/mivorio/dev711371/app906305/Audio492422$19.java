package com.mivorio.dev711371.app906305;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast (duration 1).
 */
final class Audio492422$19 implements Runnable {
    final Audio492422 audio;

    Audio492422$19(Audio492422 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
