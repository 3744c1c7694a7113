/*
 * Robolectric tests of alarm scheduling and auto sync control. A new camera picture forces a
 * 30-minute repeating alarm only with "cameraAutoSync", and cancels it when Wi-Fi hardware is
 * missing. A Wi-Fi state broadcast schedules the alarm ten seconds later without blocking, and
 * MainActivity registers its own camera receiver only with the setting. Dismissing the upload
 * notification stops an auto sync partway. setUp turns auto sync on and resets the static
 * AutoSyncTask.photoForce, since it would otherwise carry over from an earlier test.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.lanbetec.cloud.sync.task.AlarmReceiver;
import com.lanbetec.cloud.sync.task.AutoSyncService;
import com.lanbetec.cloud.sync.task.AutoSyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private Phone phone;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        phone = new Phone();
        phone.prefs().edit().putBoolean("autoSync", true).putString("sync_interval", "0").commit();
        alarms = shadowOf((AlarmManager) phone.context.getSystemService(Context.ALARM_SERVICE));
        AutoSyncTask.photoForce = false;
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void aNewPictureForcesTheRepeatingAlarmOnlyWithCameraAutoSync() {
        new AlarmReceiver().onReceive(phone.context, new Intent(Camera.ACTION_NEW_PICTURE));
        // Without "cameraAutoSync" a picture schedules nothing and leaves photoForce false.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(AutoSyncTask.photoForce);

        phone.prefs().edit().putBoolean("cameraAutoSync", true).commit();
        new AlarmReceiver().onReceive(phone.context, new Intent(Camera.ACTION_NEW_PICTURE));
        assertTrue(AutoSyncTask.photoForce);
        // The forced interval is 30 * 60 * 1000 = 1800000 ms.
        assertEquals(30 * 60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());

        // Without Wi-Fi hardware a Wi-Fi-only sync can't run, so the alarm is cancelled.
        phone.withoutWifiHardware();
        new AlarmReceiver().onReceive(phone.context, new Intent(Camera.ACTION_NEW_PICTURE));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aWifiChangeReschedulesTenSecondsLaterWithoutBlocking() {
        long start = System.currentTimeMillis();
        phone.context.sendBroadcast(new Intent("android.net.wifi.supplicant.STATE_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing in under five seconds with nothing scheduled shows the receiver defers the
        // work instead of sleeping on the main thread.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Moving the main looper's clock ten seconds runs the deferred rescheduling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    private static boolean cameraReceiverRegistered(MainActivity activity) {
        // True only for an AlarmReceiver whose filter holds exactly the one camera action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            // The manifest's receiver is listed too, with all of its actions.
            if (wrapper.getBroadcastReceiver() instanceof AlarmReceiver && wrapper.getIntentFilter().countActions() == 1
                    && wrapper.getIntentFilter().hasAction(Camera.ACTION_NEW_PICTURE)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theMainScreenListensForTheCameraOnlyWithCameraAutoSync() {
        phone.withAccount();
        // Each check builds a new activity, so the preference is read again at start-up.
        assertFalse(cameraReceiverRegistered(Robolectric.buildActivity(MainActivity.class).setup().get()));
        phone.prefs().edit().putBoolean("cameraAutoSync", true).commit();
        assertTrue(cameraReceiverRegistered(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void dismissingTheUploadNotificationCancelsTheAutoSync() throws Exception {
        phone.withAccount().withDrive().withUploadFolder();
        // "allowCancelAutosync" is what lets dismissing the notification cancel the run.
        phone.prefs().edit().putBoolean("syncAll", true).putBoolean("allowCancelAutosync", true).commit();
        List<File> photos = new ArrayList<File>();
        // Thirty photos keep the run busy long enough that it is still uploading when the
        // notification is dismissed.
        for (int i = 0; i < 30; i++) {
            photos.add(Phone.photo("DCIM/Camera", "p" + i + ".jpg"));
        }
        Robolectric.buildService(AutoSyncService.class).create().startCommand(0, 1);
        final NotificationManager manager = (NotificationManager) phone.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return !shadowOf(manager).getAllNotifications().isEmpty();
            }
        });
        Notification upload = shadowOf(manager).getAllNotifications().get(0);
        // Sending the delete intent acts like the user swiping the notification away.
        upload.deleteIntent.send();
        Phone.drainTasks();

        int uploaded = 0;
        for (File photo : photos) {
            uploaded += phone.synced().containsKey(photo.getPath()) ? 1 : 0;
        }
        // Fewer than thirty recorded paths shows the run stopped early, and isRunning must be
        // false once the cancelled run has ended.
        assertTrue("uploaded " + uploaded, uploaded < photos.size());
        assertFalse(AutoSyncTask.isRunning);
    }
}
