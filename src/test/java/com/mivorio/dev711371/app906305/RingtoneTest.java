/*
 * Checks that choosing a row's context action on Audio492430 makes that track the default
 * notification sound, and that a refused storage permission leaves it unset. setUp mounts external
 * storage, allows the write-settings app op and listens for the ringtone service's RINGTONE_SET
 * and ERROR local broadcasts. Only the last part of each broadcast's action is recorded, so a test
 * can compare the outcome as a short string.
 */
package com.mivorio.dev711371.app906305;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import android.support.v4.content.LocalBroadcastManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final List<String> heard = new ArrayList<>();
    private Host host;
    private Audio492430 screen;

    @Before
    public void setUp() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio492430.class).setup().get();
        host.run();
        // Mounted storage and an allowed WRITE_SETTINGS op are set for every test, which leaves
        // the storage permission as the one precondition that differs between them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app906305.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev711371.app906305.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the final dot, so the two actions are recorded as
                // RINGTONE_SET and ERROR.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void setChimeAsNotificationSound() {
        // Item id 0 selects the first row, Chime.
        RoboMenuItem notification = new RoboMenuItem(0);
        notification.setGroupId(2);
        screen.onContextItemSelected(notification);
        host.run();
    }

    @Test
    public void anAssetBecomesTheNotificationSound() throws Exception {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setChimeAsNotificationSound();

        assertEquals("[RINGTONE_SET]", heard.toString());
        // The new default notification URI is looked up in the media store: the row sits under the
        // notifications directory and has IS_NOTIFICATION set to 1.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = screen.getContentResolver().query(sound, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS,
                    row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        }
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        try (InputStream in = screen.getContentResolver().openInputStream(sound)) {
            // Copies the stored sound one byte at a time so that it can be compared in full with
            // the chime asset.
            for (int b; (b = in.read()) != -1; ) copy.write(b);
        }
        assertArrayEquals(ToneServer.asset("chime.wav"), copy.toByteArray());
        // Only the notification type is set; the alarm default stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setChimeAsNotificationSound();
        // The permission result arrives as denied; after it no broadcast is heard, not even ERROR,
        // and the notification default stays null.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run();

        assertEquals("[]", heard.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
