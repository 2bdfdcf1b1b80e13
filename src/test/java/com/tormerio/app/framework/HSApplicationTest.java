/*
 * Checks the application's start-up work and how the framework's message bus behaves.
 * DemoApplication is the application under test here and in the other framework tests. The
 * start-up test reads values from the config file that DemoApplication names, the launch counters,
 * and the installation id kept in default preferences. The other tests cover the stored push
 * token, the config-changed broadcast reaching the bus, and an observer that removes itself during
 * delivery.
 */
package com.tormerio.app.framework;

import android.content.Intent;
import android.os.Looper;

import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;
import com.tormerio.commons.utils.Preferences;

import net.vallara.common.config.ConfigStore;
import net.vallara.common.event.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HSApplicationTest.DemoApplication.class)
public class HSApplicationTest {

    /** Names its config file through getChannel(), as CleanApplication does. */
    public static class DemoApplication extends HSApplication {
        @Override
        protected String getChannel() {
            return "config.ya";
        }
    }

    @Test
    public void startReadsTheSubclassConfigFileAndRecordsTheLaunch() {
        // The static app context is the very application that Robolectric created and started.
        assertSame(RuntimeEnvironment.getApplication(), HSApplication.getAppContext());
        assertEquals(1001, HSApplication.getAppId());
        // getInt takes the default first and then the key path: 10 comes from the file, and 3 is
        // the default returned for the Missing key on the next line.
        assertEquals(10, ConfigStore.getInt(3, "System", "SessionEndConfig", "Timeout"));
        assertEquals(3, ConfigStore.getInt(3, "System", "SessionEndConfig", "Missing"));
        // The false stored in the file wins over the default true.
        assertFalse(ConfigStore.getBoolean(true, "libCommons", "DiverseSession", "AppManageDiverseSession"));
        // The path libCommons/AppID/Deeper holds no value, so the default x comes back.
        assertEquals("x", ConfigStore.getStringWithDefault("x", "libCommons", "AppID", "Deeper"));
        // getString takes no default and gives null for this path.
        assertNull(ConfigStore.getString("libCommons", "Analytics"));
        // An unknown top-level key gives an empty map, not null.
        assertTrue(ConfigStore.getMap("nothing").isEmpty());

        // A fresh test is the first launch, so both the app and user counters read 1; device info
        // stays null until a later launch, as LaunchInfoTest shows.
        assertEquals(1, HSApplication.getAppInfo().launchId);
        assertEquals(1, HSApplication.getUserInfo().launchId);
        assertNull(HSApplication.getDeviceInfo());
        assertNotNull(HSApplication.getInstallationUuid());
        // The installation id is kept in default preferences under this key, so the same value is
        // read back from there.
        assertEquals(HSApplication.getInstallationUuid(),
                Preferences.getDefault().getString("hs.app.application.installation_uuid", ""));
    }

    @Test
    public void pushSummaryIsTheStoredToken() {
        // With no token stored, the summary is an empty string, not null.
        assertEquals("", com.tormerio.app.push.PushFacade.getPushSummary());
        Preferences.getDefault().putString("hs.app.push.token", "token-1");
        // init runs after the write, so it finds the stored token.
        com.tormerio.app.push.impl.PushManager.init();
        assertEquals("token-1", com.tormerio.app.push.PushFacade.getPushSummary());
    }

    @Test
    public void configChangedBroadcastReloadsAndReachesTheBus() {
        final List<String> received = new ArrayList<>();
        NotificationCenter.addObserver(FrameworkInitializer.CONFIG_CHANGED, new NotificationObserver() {
            @Override
            public void onReceive(String name, DataBundle bundle) {
                received.add(name);
            }
        });
        android.content.Context context = HSApplication.getAppContext();
        // The broadcast is sent to the app's own package with the permission from
        // PermissionHelper, so only receivers that hold that permission get it.
        context.sendBroadcast(new Intent(FrameworkInitializer.CONFIG_CHANGED).setPackage(context.getPackageName()),
                PermissionHelper.getPermissionName(context));
        shadowOf(Looper.getMainLooper()).idle();
        // One broadcast gives one notification, and the reload keeps app id 1001.
        assertEquals(1, received.size());
        assertEquals(1001, HSApplication.getAppId());
    }

    @Test
    public void observerRemovingItselfDoesNotStopDeliveryToTheOthers() {
        final List<String> received = new ArrayList<>();
        NotificationObserver once = new NotificationObserver() {
            @Override
            public void onReceive(String name, DataBundle bundle) {
                // Removing itself during delivery must not skip the observer after it: the first
                // send reaches both observers and the second reaches only always, which gives
                // once, always:true, always:true.
                NotificationCenter.removeObserver(this);
                received.add("once");
            }
        };
        NotificationObserver always = new NotificationObserver() {
            @Override
            public void onReceive(String name, DataBundle bundle) {
                received.add("always:" + bundle.getBoolean("state", false));
            }
        };
        NotificationCenter.addObserver("test_event", once);
        NotificationCenter.addObserver("test_event", always);
        DataBundle data = new DataBundle();
        data.putBoolean("state", true);
        NotificationCenter.sendNotification("test_event", data);
        NotificationCenter.sendNotification("test_event", data);
        assertEquals("[once, always:true, always:true]", received.toString());
    }
}
