/*
 * Simulates two launches in one test. The first launch opens and closes a session; then a second
 * application object is started on the same base context after the installed version has changed.
 * newProcess clears the session manager singleton by reflection, so each launch acts like a new
 * process. The second launch must count two app launches, keep the first launch in user info and
 * the previous launch in device info, and flag the upgrade both in LaunchState and in the new
 * session.
 */
package com.tormerio.app.framework;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.tormerio.app.c.LaunchState;

import net.vallara.common.session.SessionClient;
import net.vallara.common.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HSApplicationTest.DemoApplication.class)
public class LaunchInfoTest {

    private static void newProcess() throws Exception {
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void launchAfterAnUpgradeKnowsTheFirstAndThePreviousLaunchAndVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newProcess();
        SessionClient.notifyActivityStart(null);
        // A first launch is neither an upgrade nor a version change, so all three flags must be
        // false.
        assertFalse(LaunchState.isFirstLaunchAfterUpgrade() || LaunchState.isFirstLaunchAfterVersionChange() || SessionManager.getInstance().isVersionUpgraded());
        SessionClient.notifyActivityStop(null, true);

        // Changing the mutable package info changes what the package manager reports, so the
        // second start sees version code 2 and name 1.1.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionCode = 2;
        installed.versionName = "1.1";
        HSApplicationTest.DemoApplication second = new HSApplicationTest.DemoApplication();
        // attachBaseContext runs the start-up work for the second launch without building another
        // Robolectric application.
        second.attachBaseContext(app.getBaseContext());
        newProcess();

        assertEquals(2, HSApplication.getAppInfo().launchId);
        assertEquals(2, HSApplication.getAppInfo().appVersionCode);
        assertEquals(1, HSApplication.getDeviceInfo().launchId);
        // Device info holds the launch before this one: launch 1, at version 1.0.
        assertEquals("1.0", HSApplication.getDeviceInfo().appVersion);
        assertEquals(1, HSApplication.getUserInfo().launchId);
        // User info keeps the very first launch: launch 1, at version code 1.
        assertEquals(1, HSApplication.getUserInfo().appVersionCode);
        assertTrue(LaunchState.isFirstLaunchAfterUpgrade() && LaunchState.isFirstLaunchAfterVersionChange());
        SessionClient.notifyActivityStart(null);
        assertTrue(SessionManager.getInstance().isVersionUpgraded());
        assertTrue(SessionManager.getInstance().isBuildChanged());
    }
}
