/*
 * Checks two ways the scanner service is brought back. The first test fires the repeating alarm
 * and expects it to start the scanner only while the ActivityManager lists no ScannerService. The
 * second removes the app's task, expects a DummyActivity launch, and expects that activity to
 * start the scanner and finish itself. Each step idles the main looper so posted work runs before
 * the test checks what was started.
 */
package com.velravan;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velravan.services.ScannerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerRestartTest {

    @Test
    public void alarmStartsTheScannerOnlyWhenItIsNotRunning() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle(); // ScannerService.onCreate sets the 15-minute alarm
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowApplication shadowApp = shadowOf(app);
        // Drops the services started during setup, so the next started service can only come from
        // the alarm.
        shadowApp.clearStartedServices();

        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // no scanner service running
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowApp.getNextStartedService();
        assertEquals(ScannerService.class.getName(), started.getComponent().getClassName());

        // Reports ScannerService as running through the shadow ActivityManager, so the next firing
        // of the same alarm should find it alive.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ScannerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Null here means the alarm handler saw the running service and started nothing.
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void removingTheTaskRestartsTheScannerThroughDummyActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // The intent is null, so the restart path cannot depend on the removed task's intent.
        Application.getScannerService().onTaskRemoved(null);
        Intent dummy = shadowApp.getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
        // Cleared so the service checked below must come from DummyActivity's create and not from
        // earlier startup.
        shadowApp.clearStartedServices();
        DummyActivity activity = Robolectric.buildActivity(DummyActivity.class, dummy).create().get();
        // DummyActivity is expected to finish within create, leaving no visible screen.
        assertTrue(activity.isFinishing());
        assertEquals(ScannerService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }
}
