package com.mivorio.dev711371.app906305;

import android.widget.Toast;

final class Audio492433$19 implements Runnable {
    final Audio492433 audio;

    Audio492433$19(final Audio492433 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
