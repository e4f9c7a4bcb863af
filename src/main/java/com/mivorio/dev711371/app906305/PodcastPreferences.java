/*
 * Reads the stored stream type and falls back to STREAM when none is saved. A stored name that
 * matches no StreamType constant makes valueOf throw.
 */
package com.mivorio.dev711371.app906305;

import android.content.Context;
import android.preference.PreferenceManager;

import unnamed.StreamType;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
