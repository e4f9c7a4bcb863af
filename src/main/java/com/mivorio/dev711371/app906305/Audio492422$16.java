package com.mivorio.dev711371.app906305;

import unnamed.StreamInfo;
import unnamed.StreamInfoFetcher;

/**
 * Receives stream info for one item and hands the result to the activity.
 */
final class Audio492422$16 implements StreamInfoFetcher.Listener {
    final Audio492422 audio;
    final AudioItem item;

    Audio492422$16(Audio492422 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        Audio492422.access$4600(audio, item, result);
    }

    @Override
    public final void onResponse(String html, int debug) {
        // keep the raw response for these result codes
        if (debug == -3 || debug == -1)
            audio.lastBadHtml = html;
    }
}
