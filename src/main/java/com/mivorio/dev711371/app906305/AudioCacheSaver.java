/*
 * Writes a registered cache map to its private file on the IntentService worker thread, one
 * request at a time. The service stays in the foreground with a notification while requests run.
 * The outcome goes out as a local broadcast whose action ends in SAVED, CANCELLED or ERROR, with
 * the file name attached. The map is looked up by file name in AudioCacheService when the request
 * runs, so whatever the map holds at that moment is what gets written.
 */
package com.mivorio.dev711371.app906305;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map registered under a file's name to that private file, off the main
 * thread, in the foreground so the save finishes even when the app leaves the screen.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev711371.app906305.";

    /**
     * Set when the service is stopped while a save waits to run; that save then ends CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground starts before super queues the intent, so the service is already in the
        // foreground when the worker runs.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of a service that writes a cache file in the foreground.
     */
    static Notification savingNotification(Context context) {
        // The same builder serves AudioCacheUpdater, so both services show the same notification
        // under the same id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true removes the notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // The map is looked up even when cancelled, but it is used only on the uncancelled path.
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            // A file name with no registered map has nothing to write; it is reported as ERROR.
            result = "ERROR";
        } else {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
