/*
 * Keeps one active audio cache map per service instance and a static registry of maps keyed by
 * cache file name. It drives loading, saving, merging and downloading by starting helper services
 * and reacting to the local broadcasts they send back. Callers act through onStartCommand actions
 * or bound calls such as selectFile, enqueueDownload and mergeAndDelete. Four inner receivers
 * registered in onCreate apply each result to the active map and re-broadcast it as an AudioCache
 * event. currentFile, loadingFile, savingFile and queuedFile gate the work so a load waits for a
 * running save; lastChangeTime against lastSaveTime decides whether anything needs saving, and
 * foregroundCount holds the foreground while downloads run.
 */
package com.mivorio.dev711371.app906305;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.Connectivity;
import unnamed.FileDeleteTask;
import unnamed.ServiceBinder;
import unnamed.StatusListener;

/**
 * The inner receivers read and write this instance's fields directly, so the state they share
 * lives here; only cacheMaps is static and lasts as long as the process.
 */
public class AudioCacheService extends Service implements StatusListener {
    /**
     * The cache file the screens select, shared by all of them.
     */
    public static final String SHARED_CACHE_FILE = "audio_cache.dat";
    /**
     * Registry from cache file name to map, static so maps outlive a service instance and can be
     * looked up through findMap. registerMap creates it on first use. Because it is a
     * ConcurrentHashMap it accepts no null key or value, which is why registerMap ignores empty
     * names and removes the entry for a null map.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Name of the file the active map belongs to, empty until selectFile picks one. It is stamped
     * on each download request as AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell replies
     * for the active file from replies for a file selected away from.
     */
    private String currentFile = "";
    /**
     * Set only in startLoad while a save runs and holds a single name; the saver receiver starts
     * it when that save reports any outcome.
     */
    private String queuedFile = ""; // a load request we couldn't fulfill immediately
    /**
     * Set to the current time on each status report through statusListener and after a load or
     * merge is applied; hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Assigned only when a SAVED result matches savingFile, and then to saveStartTime rather than
     * the time the save ended.
     */
    private long lastSaveTime;
    /**
     * When the running save started; a finished save counts from then, so a change made while it
     * ran still counts as unsaved.
     */
    private long saveStartTime;
    /**
     * Keys of downloads this service is waiting on, added when enqueueDownload starts one or the
     * downloader reports DOWNLOADING. The field goes back to null whenever its last key is
     * removed, so every reader checks for null or goes through isPending. A LinkedHashSet keeps
     * insertion order and ignores duplicate keys.
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and cleared in onDestroy, so it is registered at most once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file whose load is running, or empty. startLoad refuses a second load of the
     * same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results are reported only when
     * their name matches.
     */
    private String loadingFile;
    /**
     * Name of the file whose save is running, or empty. startSave refuses the same name twice,
     * saver results count only when they carry this name, and while it is non-empty startLoad
     * queues instead of loading.
     */
    private String savingFile;
    /**
     * Set in onCreate; every AudioCache event goes out through it, so only receivers registered
     * with this process's LocalBroadcastManager see them.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Used to post progress updates under the foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes the same
     * builder and only its content text and progress differ between notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground holds: raised by showForeground for each started download and lowered
     * by each release in the receivers. On release it is clamped back to zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int foregroundCount;

    /**
     * Applies AudioCacheLoader results. A plain load result installs the loaded map for the
     * current file; a result with MERGE_AND_DELETE set answers mergeAndDelete and folds another
     * file's map into the active one before deleting that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app906305.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Both branches need a non-empty FILENAME; a LOADED broadcast without one is
                // ignored.
                String file = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev711371.app906305.extra.MERGE_AND_DELETE", false)) {
                        boolean okay = false;
                        // A merge of the current file itself is skipped, so the active file is not
                        // deleted this way; nothing happens either when no map is registered under
                        // the merged file's name.
                        if (file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap fileItems = findMap(file);
                            if (fileItems != null) {
                                // set up the new item as an audio cache map
                                fileItems.deleteListener = deleteListener;
                                // The merged map is about to become active, so it takes this
                                // service's listeners for deletions and status changes.
                                fileItems.statusListener = statusListener;
                                // merge the current map into the loaded one
                                if (fileItems != cache && cache != null) {
                                    // Skipped when the registered map already is the active one or
                                    // there is no active map.
                                    fileItems.mergeFrom(cache);
                                }
                                // switch to the new cache
                                cache = fileItems;
                                // The current file's registry entry now points at the merged map,
                                // so a later findMap(currentFile) or save uses the combined
                                // entries.
                                registerMap(currentFile, cache);

                                // delete file
                                File unwantedFile = AudioCacheService.this.getFileStreamPath(file);
                                final String unwantedFileName = unwantedFile.getAbsolutePath();
                                if (unwantedFile.exists()) {
                                    // The delete result is ignored, and the steps below do not
                                    // depend on it.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // nothing more to do
                                        }
                                    });
                                    task.execute(unwantedFileName);
                                }
                                // Recorded whether or not the file existed on disk, so
                                // mergeAndDelete will not request this name again.
                                markNotFound(AudioCacheService.this, file);
                                // finally, rip the unused file out of the cache data
                                if (file.length() > 0 && cacheMaps != null) {
                                    // Drops the merged file's own registry entry; its map object
                                    // lives on as the active cache under currentFile.
                                    cacheMaps.remove(file);
                                }
                                okay = true;
                            }
                        }
                        if (okay) {
                            // The merged entries exist only in memory, so marking a change lets
                            // the next saveIfChanged write them under currentFile. LOADED goes out
                            // with the merged file's name, not currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else {
                        // A result for a file that is no longer current, because selectFile moved
                        // on, is ignored.
                        if (file.equals(currentFile)) {
                            // select the cache, use these values
                            activateCache(file, true);
                            // A load queued behind a save for this same name is no longer needed.
                            if (file.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // Counts the installed entries as unsaved, so saveIfChanged writes
                            // them back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev711371.app906305.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FILENAME");
                // Only the running load is reported; a late CANCELLED for an older request changes
                // nothing.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev711371.app906305.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FILENAME");
                // A merge source that is missing is recorded so mergeAndDelete stops asking for
                // it; no error is broadcast for it.
                if (intent.getBooleanExtra("com.mivorio.dev711371.app906305.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                }
                else if (file != null && file.equals(loadingFile)) {
                    // For a plain load, whatever map is active stays active and registered; only a
                    // generic error is broadcast.
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev711371.app906305.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FILENAME");
                // Errors on merge requests are dropped without marking the file, so a later
                // mergeAndDelete may try it again.
                if (!intent.getBooleanExtra("com.mivorio.dev711371.app906305.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheSaver results for the file in savingFile. Every outcome clears savingFile
     * and then starts the load queued behind the save; only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app906305.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Example: a save starts at t=100, a status change sets lastChangeTime to 150,
                    // SAVED arrives at 200; lastSaveTime becomes 100, and 150 > 100 keeps that
                    // change unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(file);
                    // Cleared before startLoad, because startLoad would queue the name again while
                    // savingFile is non-empty.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        // Also cleared here because startLoad leaves queuedFile alone when the
                        // name is already loading.
                        queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev711371.app906305.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    // lastSaveTime is not moved, so changes stay unsaved and the next
                    // saveIfChanged tries again.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev711371.app906305.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // As with a cancel, changes remain unsaved and the queued load still starts.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which name the item by KEY rather than FROM_URI. A key
     * still pending here releases one foreground hold whatever the outcome.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app906305.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.KEY");
                if (file != null && file.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY", false);
                    // The autoplay intent is fired before DOWNLOADED is broadcast; a
                    // CanceledException from it is swallowed.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // nothing expected here
                            }
                        }
                    }
                    // The key is no longer pending when FileDownloaderReceiver already removed it,
                    // which happens when the active map also held the key; then only DOWNLOADED
                    // goes out and no hold is released.
                    if (isPending(file)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(file, path);
                        // Release: the count drops by one; at zero or below it is reset to zero,
                        // the map is saved if changed, and stopForeground(true) leaves the
                        // foreground and removes the notification. The same pattern ends each
                        // download outcome below.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(file, path);
                    }
                }
            }
            else if ("com.mivorio.dev711371.app906305.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Nothing is broadcast for a cancel; a pending key is only released.
                String file = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.KEY");
                if (file != null && file.length() > 0) {
                    if (isPending(file)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev711371.app906305.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.KEY");
                if (file != null && file.length() > 0) {
                    // Errors are not re-broadcast here; a pending key is only released.
                    if (isPending(file)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader broadcasts. Each carries the cache file the download was started for;
     * a broadcast for another file is still applied to the active map when that map has an entry
     * for the key, and a DOWNLOADED for another file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile =
                    intent.getStringExtra("com.mivorio.dev711371.app906305.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast has no AUDIO_CACHE_FILENAME, so such downloads count only
            // through the active map's entries.
            boolean isCurrent =
                    cacheFile != null && cacheFile.equals(currentFile);
            if ("com.mivorio.dev711371.app906305.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FROM_URI");
                // Keys that belong neither to the current file nor to the active map are ignored.
                if (key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Tracks the key even when enqueueDownload already added it; the set ignores
                    // the duplicate.
                    addPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev711371.app906305.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.mivorio.dev711371.app906305.extra.TO_PATH", path);
                    // Re-broadcast as an AudioCache event with the same FROM_URI and TO_PATH.
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            else if ("com.mivorio.dev711371.app906305.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // For a current download, or one whose key the active map knows, the active
                    // map is updated and any autoplay intent fired.
                    if (isCurrent || cache.hasEntry(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.TO_PATH");
                        cache.setPinned(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // we don't expect to get this in a download broadcast
                                }
                            }
                        }
                        // Computed before the key is removed below, because removal makes
                        // isPending false. Example: a pending download for another file gives
                        // true; one for another file this service never tracked gives false.
                        boolean releaseForeground = isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast before the release, so listeners hear of it
                        // before any save or stopForeground.
                        broadcastDownloaded(key, path);
                        if (releaseForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, so let the updater record it there
                    if (!isCurrent) {
                        String filePath = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.TO_PATH");
                        // check necessary data is present before sending to the service
                        if (cacheFile != null && !cacheFile.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            // The updater gets every extra of the downloader's broadcast, then
                            // AUDIO_CACHE_FILENAME, KEY and PATH set explicitly;
                            // AudioCacheUpdaterReceiver reads KEY from its reply.
                            Intent updaterIntent = new Intent("com.mivorio.dev711371.app906305.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev711371.app906305.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra("com.mivorio.dev711371.app906305.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev711371.app906305.extra.PATH", filePath);
                            // ContextCompat starts it as a foreground service on API 26 and later
                            // and as a plain service before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev711371.app906305.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key))) {
                    // Missing byte counts read as 0.
                    long progress = intent.getLongExtra("com.mivorio.dev711371.app906305.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev711371.app906305.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.TO_PATH");
                    // The notification shows the last path segment: "music/a.mp3" gives "a.mp3";
                    // with no forward slash the last backslash is tried, and a path with neither
                    // is shown whole. A null path leaves the text empty.
                    String fileName = "";
                    if (path != null) {
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) slash = path.lastIndexOf('\\');
                        if (slash >= 0) fileName = path.substring(slash + 1);
                        else fileName = path;
                    }

                    // Both counts are cast to int for setProgress, whose false third argument
                    // gives a determinate bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posted under the same id as the foreground notification, so it replaces that
                    // notification's content instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev711371.app906305.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key))) {
                    // Status is set for any matching key; the foreground hold is released only for
                    // a current or pending key.
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev711371.app906305.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    // A downloader message is forwarded in the FILE extra of the AudioCache ERROR
                    // event; without one, broadcastError sends the same event with FILE empty.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev711371.app906305.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev711371.app906305.extra.FILE", errorMessage);
                        broadcaster.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call counts one hold; repeated startForeground calls with the same id only replace the
     * notification.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the active map under currentFile only when lastChangeTime is after lastSaveTime;
     * startSave still drops the request if currentFile is empty or already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSave(currentFile, cache);
        }
    }
    /**
     * Saves the active map under the given name whether or not anything changed.
     */
    private void saveFile(String filename) {
        startSave(filename, cache);
    }
    /**
     * Registers the map under the name, then starts AudioCacheSaver with only that name in the
     * intent.
     */
    private void startSave(String filename, AudioCacheMap items) {
        // A save of another name may start while one runs; savingFile then holds only the newer
        // name, and the older save's result no longer matches.
        if (filename != null && filename.length() > 0 && items != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, items);
            intent.putExtra("com.mivorio.dev711371.app906305.extra.FILENAME", filename);
            savingFile = filename;
            // Taken just before the service starts, so a change at any later moment is newer than
            // the save.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores null or empty names and a name that is already loading.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            // While a save runs the load is held back in queuedFile, and the save's result
            // starts it.
            if (savingFile != null && savingFile.length() > 0) {
                // Only one load waits: a second call during the same save replaces the first name.
                queuedFile = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev711371.app906305.extra.FILENAME", filename);
            loadingFile = filename;
            // Started as a plain service, while the saver and updater are started with
            // startForegroundService.
            startService(intent);
            // A queued load that is now starting is no longer queued.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Public and static so any component can put a map in the shared registry; a null map removes
     * the name's entry, and a null or empty name does nothing.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * filename must not be null, since its length is read first. The loader is started with
     * MERGE_AND_DELETE, and AudioCacheLoaderReceiver merges and deletes when the result arrives.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            // do not delete this file if:
            // it has been marked not found in the past
            // it is the currently active file
            if (!isMarkedNotFound(this, filename) && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev711371.app906305.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev711371.app906305.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Registers and saves the active map under currentFile whether or not anything changed;
     * selectFile calls it before switching away.
     */
    private void persistCurrent() {
        registerMap(currentFile, cache);
        saveFile(currentFile);
    }
    /**
     * With no registered map, a placeholder is used and registered while the file loads; when okay
     * is true it starts with the current entries, which the loaded map then takes in. Otherwise the
     * registered map is reused, and the current entries are merged into it only when okay is true.
     */
    private void activateCache(String filename, boolean okay) {
        // The registry decides between the two paths described above.
        AudioCacheMap fileItems = findMap(filename);
        if (fileItems == null) {
            AudioCacheMap gathered = cache;
            // The placeholder gets the delete listener now and the status listener below, before
            // it is registered and its load starts.
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
            if (okay && gathered != null) {
                cache.mergeFrom(gathered);
            }
            cache.statusListener = statusListener;
            registerMap(filename, cache);
            // If a save is running, such as the one persistCurrent started just before in
            // selectFile, the load waits in queuedFile until that save reports back.
            startLoad(filename);
        }
        else {
            // old file cache is okay, so use that
            fileItems.deleteListener = deleteListener;
            // Listeners are reassigned because a registered map may carry none, for example after
            // onDestroy cleared them.
            fileItems.statusListener = statusListener;
            if (okay && cache != null && fileItems != cache) {
                fileItems.mergeFrom(cache);
            }
            cache = fileItems;
        }
        // Set here, so the load result that arrives later matches currentFile in
        // AudioCacheLoaderReceiver.
        currentFile = filename;

    }
    /**
     * filename must not be null. The same file does nothing; with no file chosen yet, entries
     * gathered so far carry into the new file (okay true); otherwise the current file is saved
     * first and the new one starts without them (okay false). With no active map, as after
     * onDestroy, no save is made. Example: switching from "a.dat" to an unregistered "b.dat" saves
     * a.dat, installs a new placeholder for b.dat and queues its load until the save answers.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    activateCache(filename, true);
                    return;
                }
                // this requires saving the existing file first
                persistCurrent();
            }
            activateCache(filename, false);
        }
    }

    /**
     * Strictly greater, so with both times still at their initial zero nothing counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use, matching the null-when-empty rule of pendingDownloads.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new LinkedHashSet<>();
        }
        pendingDownloads.add(key);
    }
    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Requests a download without forcing a refetch, without autoplay and without an autoplay
     * intent.
     */
    public final boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }
    /**
     * Channel id "audio_cache" is the one created in onCreate; NotificationCompat ignores it below
     * API 26. setOnlyAlertOnce keeps repeated progress notifications from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the url is already pending, already cached with its file on disk, or a
     * download was started; false with no active map, a null or empty url, or no connection. The
     * pending check comes first, so a pending url returns true even with no active map.
     */
    public final boolean enqueueDownload(String url, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            // already pending, return true to tell them it is queued
            return true;
        }
        boolean result = false;
        if (cache != null && url != null && url.length() > 0) {
            // check for existing if necessary
            if (!force && cache.isInCache(url)) {
                String path = cache.getFilePath(url);
                boolean exists = new File(path).exists();
                // An entry whose file is gone from disk falls through and is downloaded again.
                if (exists) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // Offline, nothing changes and false is returned.
            if (Connectivity.isOnline()) {
                // (re)queue downloading
                cache.setStatus(url, CacheItem.Status.QUEUED);
                // The cache directory is created first, and a fresh temp path becomes the item's
                // file path and the downloader's TO_PATH.
                new File(cache.getCacheDir()).mkdirs();
                String path = cache.newTempPath(url);
                cache.setFilePath(url, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI", url);
                downloadIntent.putExtra("com.mivorio.dev711371.app906305.extra.TO_PATH",
                        cache.getFilePath(url));
                // The downloader is asked for audio and, through UNACCEPTABLE_MIME_TYPES below, to
                // reject HTML; OVERWRITE is false here even when force is set, since force only
                // skips the in-cache check.
                downloadIntent.putExtra("com.mivorio.dev711371.app906305.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY", autoplay);
                // add audio cache filename id & timestamp
                downloadIntent.putExtra("com.mivorio.dev711371.app906305.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev711371.app906305.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev711371.app906305.extra.OVERWRITE", false);
                // Reject the downloaded file if it is HTML.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev711371.app906305.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The foreground count is raised only here, where the download really starts, so
                // every raise is matched by the release when the downloader reports back.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForeground(notification);
                startService(downloadIntent);
                // Added last, so a repeated request for the same url now returns true at the top
                // without starting a second download.
                addPending(url);
                result = true;
            }
        }
        return result;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the downloader's CANCELLED broadcast,
     * handled in FileDownloaderReceiver, sets the status and may release the foreground hold.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = cache.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                        "com.mivorio.dev711371.app906305.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI", url);
                // set the timestamp on the request
                cancelIntent.putExtra("com.mivorio.dev711371.app906305.extra.TIMESTAMP", System.currentTimeMillis());
                // and set the audio cache filename
                cancelIntent.putExtra("com.mivorio.dev711371.app906305.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when online and the url is in the active map, meaning the request was accepted,
     * even when the item has no path; the file itself is removed later through FileDeleteTask.
     * False with no active map, an empty url, no connection or an uncached url.
     */
    public final boolean deleteCachedFile(final String url) {
        final boolean result;
        if (cache != null && url != null && url.length() > 0) {
            if (Connectivity.isOnline() && cache.isInCache(url)) {
                final String path = cache.getFilePath(url);
                if (path != null && path.length() > 0) {
                    boolean exists = new File(path).exists();
                    if (exists) {
                        // delete the file in the background, then update the item in this map,
                        // which outlives a service destroyed before the deletion ends
                        final AudioCacheMap items = cache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onDeleted(boolean result) {
                                // On success the item is unpinned, set READY and DELETED is
                                // broadcast; on failure an error carrying the url and path goes
                                // out.
                                if (result) {
                                    items.setPinned(url, false);
                                    items.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                }
                                else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        // With the file already gone, the item is unpinned and reset at once, and
                        // no DELETED event is broadcast.
                        cache.setPinned(url, false);
                        cache.setStatus(url, CacheItem.Status.READY);
                    }

                }
                result = true;
            }
            else {
                result = false;
            }
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * This and the delegates below answer with a neutral value, an empty string, false or
     * CacheItem.empty(), when there is no active map, as after onDestroy.
     */
    public final String getCacheDirPath() {
        String result = "";
        if (cache != null) {
            result = cache.getCacheDir();
        }
        return result;
    }

    public final CacheItem getItem(String key) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(key);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean hasEntry(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasEntry(key);
        }
        return result;
    }

    public final boolean isInCache(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isInCache(key);
        }
        return result;
    }

    /**
     * Setters are dropped when there is no active map.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }
    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(key);
        }
        return result;
    }

    public final String getTempPath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getTempPath(key);
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the receivers registered below and every broadcast helper use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, for
            // the silent download progress notification.
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; it is replaced here only when null or the
        // shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        // Attached here; the field initializer passes only the delete listener.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app906305.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app906305.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev711371.app906305.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev711371.app906305.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app906305.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app906305.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev711371.app906305.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app906305.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Name fields are reset as each receiver starts listening, so no earlier name can
                // match a new result.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app906305.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev711371.app906305.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev711371.app906305.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app906305.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app906305.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev711371.app906305.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app906305.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the action; START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev711371.app906305.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev711371.app906305.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME the current file is used; with neither, startSave ignores the
            // missing name.
            String filename = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // ONLY_IF_CHANGED limits the save to when hasUnsavedChanges is true; without it the
            // save is unconditional.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev711371.app906305.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.mivorio.dev711371.app906305.AudioCache.action.LOAD_CACHE")) {
            // Same default as SAVE_CACHE; startLoad ignores an empty name and queues behind a
            // running save.
            String filename = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoad(filename);
        }
        else if (action.equals("com.mivorio.dev711371.app906305.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev711371.app906305.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.mivorio.dev711371.app906305.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev711371.app906305.extra.AUTOPLAY_INTENT");
            // The result is not used, so a refused request gives no reply here.
            enqueueDownload(url, force, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev711371.app906305.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev711371.app906305.extra.FROM_URI");
            deleteCachedFile(url);
        }

	    return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers go first, then unsaved changes are saved, then the map's listeners are cleared;
     * the map may stay in the static registry and so holds no listener of this service afterwards.
     * cache is nulled, so the public delegates return their neutral values.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Initial capacity passed to every map this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Each broadcast helper builds an AudioCache event with CATEGORY_DEFAULT and sends it through
     * the local broadcaster, so only receivers in this process get it.
     */
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app906305.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app906305.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app906305.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app906305.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app906305.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app906305.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app906305.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }
    /**
     * file is the item key, and message the text to show.
     */
    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app906305.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * The status goes out as its enum name, for example "DOWNLOADED", not as the enum value
     * itself.
     */
    void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app906305.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app906305.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev711371.app906305.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    // Receives the result of deleting an item's file from the cache map and broadcasts it.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean okay) {
            if (okay) {
                // broadcast the deletion
                broadcastDeleted(key, path);
            }
            else {
                // error!
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Declared after deleteListener because field initializers run in textual order and the
     * listener must already be set when passed here; the status listener is attached only in
     * onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);

    // Records cache files that no longer exist, so that mergeAndDelete skips them.
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Marks live in the private preferences file "AudioCacheService" under "notfound_"
            // plus the file name; apply writes them asynchronously.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * False for a null or empty name, or for a name never marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Installed on each map that becomes active; each report updates lastChangeTime, broadcasts
     * STATUS_CHANGE, and then passes the change to the external listener if one is linked.
     */
    private StatusListener.Callback statusListener = new StatusListener.Callback() {
        @Override
        public void setStatus(String key, CacheItem.Status status) {
            // a status change means the cache has unsaved changes
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.setStatus(key, status);
            }
        }
    };
    /**
     * A single slot: linking a new listener replaces the old one.
     */
    private StatusListener.Callback externalListener;

    /**
     * Links a listener outside the service, such as a screen's track list, to every status change
     * of the current map.
     */
    public final void setExternalListener(StatusListener.Callback listener) {
        externalListener = listener;
    }

    /**
     * Unlinks the listener, unless another has been linked since.
     */
    public final void clearExternalListener(StatusListener.Callback listener) {
        // Compared by identity, so a listener being torn down cannot unlink one that replaced it.
        if (externalListener == listener) {
            externalListener = null;
        }
    }
}
