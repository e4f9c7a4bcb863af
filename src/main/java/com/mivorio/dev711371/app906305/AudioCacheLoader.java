/*
 * Reads a named cache file on the IntentService worker thread, one request at a time. The result
 * goes out as one local broadcast whose action ends in the outcome: LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR. The file name and the MERGE_AND_DELETE flag travel back with it, so the
 * receiver knows which map is ready and what to do with it.
 */
package com.mivorio.dev711371.app906305;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache file off the main thread. The loaded map is registered with
 * AudioCacheService under the file's name before LOADED is sent, so the service finds it there.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev711371.app906305.";

    /**
     * Set when the service is stopped while a load runs; that load then ends CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // The flag is written on the main thread and read on the worker thread, which is why the
        // field is volatile.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no work, so no broadcast is sent for it.
        if (intent == null) return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // The check comes after the read, so a map read while the service stops is thrown away
            // rather than registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a successful read sends the action PREFIX +
        // "AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // The flag is not used here; it is only copied from the request to the reply. A request
        // without it is answered with false.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
