/*
 * Checks that starting the app under Robolectric gives a live Application and, once queued
 * main-thread work has run, a scanner service.
 */
package com.velravan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {
    @Test
    public void startBindsTheScannerService() {
        // Robolectric creates the manifest's Application and runs its onCreate.
        assertNotNull(RuntimeEnvironment.getApplication());
        // The service is only looked up after the main looper drains, since the check expects it
        // present once posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Application.getScannerService());
    }
}
