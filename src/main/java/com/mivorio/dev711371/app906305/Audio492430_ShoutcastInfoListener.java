/*
 * Hands the result of a stream-info lookup for one item back to Audio492430. A finished lookup is
 * parsed and shown, and some raw responses are kept on the activity for later use.
 */
package com.mivorio.dev711371.app906305;

import unnamed.ShoutcastInfo;
import unnamed.ShoutcastInfoTask;

/**
 * Receives stream info for one item and hands the result to the activity.
 */
final class Audio492430_ShoutcastInfoListener implements ShoutcastInfoTask.Listener {
    final Audio492430 audio;
    final AudioItem item;

    Audio492430_ShoutcastInfoListener(Audio492430 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPostExecute(String html) {
        // A null response still shows the info: it is built from ShoutcastInfo.empty() instead of
        // being parsed.
        Audio492430.showStreamTrackInfo(audio, item, html != null ? ShoutcastInfo.parse(html) : ShoutcastInfo.empty());
    }

    public final void onResponse(String html, int debug) {
        // keep the raw response for these result codes
        if (debug == -3 || debug == -1)
            audio.lastBadHtml = html;
    }
}
