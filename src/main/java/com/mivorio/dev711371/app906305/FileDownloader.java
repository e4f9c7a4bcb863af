/*
 * Runs each download request on the IntentService worker thread, one after another, writes the
 * response body to the request's target path and broadcasts each stage locally. onStartCommand
 * records cancel requests on the main thread in a synchronized set. The worker checks that set
 * before it starts and again between reads, so a cancel reaches a queued or a running download of
 * the same URL. Every broadcast copies the request's identifying extras so listeners can match it
 * to a track. A file left by a failed or cancelled download is deleted.
 */
package com.mivorio.dev711371.app906305;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a URL to a file off the main thread, one download at a time, and reports on the
 * in-process bus: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A response of a
 * type the request refuses, such as an HTML error page, is an error. A CANCEL stops the download
 * of its URL, whether it runs or waits.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev711371.app906305.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URLs with a pending cancel, shared between the main thread, which adds them, and the worker,
     * which removes them. The first download of that URL to see an entry consumes it.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken here on the main thread, as the worker thread is busy downloading.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (url != null) cancelledUrls.add(url);
        }
        // The cancel intent is still passed on and queued; onHandleIntent drops it later because
        // it carries an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels that no download consumed are dropped when the service stops, so they cannot
        // stop a later download of the same URL.
        cancelledUrls.clear();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads, so a queued cancel that reaches this point
        // is ignored.
        if (intent == null || intent.getAction() != null) return;
        String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String path = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        if (url == null || path == null) return;
        // A cancel that arrived while this request waited in the queue stops it before any network
        // work.
        if (cancelledUrls.remove(url)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File file = new File(path);
        // An existing file counts as already downloaded unless OVERWRITE is set, so a repeated
        // request reports success at once without touching the network.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Error statuses are thrown as IOException so they take the same ERROR path, and the
            // finally block removes the empty target.
            if (code >= 400) throw new IOException("HTTP " + code);
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=UTF-8" loses everything after
            // ';' and is trimmed and lower-cased to "text/html" before the lookup.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long received = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read, so a cancel takes effect within one buffer.
                    // Returning here leaves done false, so the finally block deletes the partial
                    // file.
                    if (cancelledUrls.remove(url)) {
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    long now = System.currentTimeMillis();
                    // The first chunk always reports, since lastReport starts at 0. After that,
                    // chunks arriving 200 ms and 600 ms after a report send only the second one,
                    // so there is at most one PROGRESS every 500 ms.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        Intent progress = new Intent();
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", received);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        broadcast(intent, "PROGRESS", progress);
                    }
                }
            }
            // Set only after try-with-resources has closed the output stream, so a failure while
            // closing still counts as a failed download.
            done = true;
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            Intent error = new Intent();
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null to the format.
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE",
                    getString(R.string.download_failed, url, String.valueOf(e.getMessage())));
            broadcast(intent, "ERROR", error);
        } finally {
            if (connection != null) connection.disconnect();
            // Runs on every exit that did not finish, including the cancel return inside the loop
            // and any IOException.
            if (!done) file.delete();
        }
    }

    /**
     * Sends the result with the request's URL, cache file name and target path, and for a
     * finished download its autoplay request.
     */
    private void broadcast(Intent request, String result, Intent extras) {
        // Progress and error intents arrive already carrying their own extras; the common request
        // extras are added to them.
        Intent intent = extras != null ? extras : new Intent();
        intent.setAction(PREFIX + "FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
        intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"));
        intent.putExtra(PREFIX + "extra.TIMESTAMP", request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
        if ("DOWNLOADED".equals(result)) {
            intent.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
