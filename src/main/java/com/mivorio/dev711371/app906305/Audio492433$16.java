package com.mivorio.dev711371.app906305;

import unnamed.ResolvedUrl;
import unnamed.UrlResolver;

/**
 * Resolver listener bound to a single item. The resolved URL is handed back to the outer class
 * together with that item.
 */
final class Audio492433$16 implements UrlResolver.Listener {
    final Audio492433 audio;
    final AudioItem item;

    Audio492433$16(final Audio492433 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(final ResolvedUrl toast) {
        Audio492433.access$4600(audio, item, toast);
    }

    @Override
    public final void onRedirect(final String oldUrl, final int newUrlType) {
        // Only redirect types -3 and -1 record the pre-redirect URL in lastUrl. Other types leave
        // it unchanged.
        if (newUrlType == -3 || newUrlType == -1) {
            audio.lastUrl = oldUrl;
        }
    }
}
