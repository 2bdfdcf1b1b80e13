/*
 * Drives one session through SessionClient under Robolectric and checks what it reports: the
 * session id, the first-session flag, the first start time, the total usage, and the change URIs
 * announced through the ContentResolver. SessionManager's static singleton is cleared before each
 * test, so the run starts from the preferences alone, as a new process would.
 */
package net.vallara.common.session;

import android.database.ContentObserver;
import android.net.Uri;

import com.tormerio.app.framework.HSApplicationTest;
import com.tormerio.commons.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = HSApplicationTest.DemoApplication.class)
public class SessionProviderTest {

    @Before
    public void newProcess() throws Exception {
        // Reflection reaches the private static instance field. Setting it to null drops any
        // manager a previous test left behind.
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void providerAnswersSessionClientThroughTheContentResolver() {
        final List<Uri> changes = new ArrayList<>();
        // notifyForDescendants is true, so changes to URIs under the session URI, such as the
        // start and end ones, reach the observer.
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
                SessionClient.getSessionUri(RuntimeEnvironment.getApplication()), true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        // Usage of earlier processes, kept in the preferences.
        Preferences.getDefault().putFloat("acb.app.session.total_usage_seconds", 7.5f);
        long before = System.currentTimeMillis();
        SessionClient.notifyActivityStart(null);
        // The first start after the reset is expected to give session id 1 and to count as the
        // first session since installation.
        assertEquals(1, SessionClient.getCurrentSessionId());
        assertTrue(SessionClient.isFirstSessionSinceInstallation());
        long firstStart = SessionClient.getFirstSessionStartTime();
        // The start time must lie between the clock readings taken before and after the start
        // call.
        assertTrue(firstStart >= before && firstStart <= System.currentTimeMillis());

        SessionClient.notifyActivityStop(null, false);
        // Stopping the activity alone is expected to leave the session active; forceEndSession is
        // what ends it.
        assertTrue(SessionManager.getInstance().isSessionActive());
        SessionClient.forceEndSession();
        assertFalse(SessionClient.isFirstSessionSinceInstallation());
        // The 7.5 s stored in the preferences plus this short session, checked with a tolerance of
        // 1 s.
        assertEquals(7.5f, SessionClient.getTotalUsageSeconds(), 1f);
        // The observer is expected to have seen one start URI and one end URI, both for session 1,
        // in that order.
        assertEquals("[content://com.sunspotmix.torch.common_session/start/1, "
                + "content://com.sunspotmix.torch.common_session/end/1]", changes.toString());
    }
}
