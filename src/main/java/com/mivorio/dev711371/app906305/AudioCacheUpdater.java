/*
 * Runs one SET_DOWNLOADED request at a time on the IntentService worker thread, in the foreground
 * with the cache-saving notification. It picks the registered map or, failing that, the file's
 * contents or, failing both, a fresh map. It updates the key, writes the file and broadcasts
 * SAVED, CANCELLED or ERROR with the key attached.
 */
package com.mivorio.dev711371.app906305;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that is not the file
 * AudioCacheService has selected: the entry is marked downloaded and kept, with the download's
 * path, and the file is saved. A map still registered for the file is updated in place, so a
 * later save of it keeps the update.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev711371.app906305.";

    /**
     * Set when the service is stopped while an update waits to run; that update then ends
     * CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null
                || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.KEY", key);
        // ERROR is the default, so an IOException from reading or writing leaves it in place.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    // A registered map is preferred to the file, so changes not yet saved are
                    // kept.
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map, so the first download recorded for a
                        // file creates that file.
                        map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    }
                }
                // The file path, the pinned flag and the DOWNLOADED status all go into the map
                // before the write, so the saved file holds all three.
                map.setFilePath(key, path);
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
                // The path and autoplay extras are added only on success, so the receiver gets
                // them only with SAVED.
                broadcast.putExtra(PREFIX + "extra.PATH", path);
                broadcast.putExtra(PREFIX + "extra.AUTOPLAY",
                        intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
                broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                        (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action is set last because the outcome is known only here.
        broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
