/*
 * Points the analytics tracking URL at a local TrackingServer, starts TapjoyReporter twice and
 * expects exactly one install report. The test waits on the preference flag set once reporting is
 * done, then stops the server and checks the single recorded request line.
 */
package net.vallara.common.analytics.tracking;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.framework.HSApplicationTest;
import com.tormerio.commons.utils.Preferences;

import net.vallara.common.config.ConfigStore;
import net.vallara.common.http.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import servers.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = HSApplicationTest.DemoApplication.class)
public class InstallReporterTest {

    @Test
    public void installIsReportedOnceToTheConfiguredServer() throws Exception {
        TrackingServer server = TrackingServer.start(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> analytics = (Map<String, Object>) ConfigStore.getMap("libCommons", "Analytics");
        analytics.put("TrackingUrl", server.getUrl());

        TapjoyReporter.start(HSApplication.getAppContext());
        // A second start must not send a second report; the size check below counts the requests.
        TapjoyReporter.start(HSApplication.getAppContext());
        // The flag turning true is taken as the report having been sent, so the server can be
        // stopped after it.
        LocalServer.await(() -> Preferences.getDefault().getBoolean("HSAnalyticsAppOpenHasReportedKey", false));
        server.stop();

        assertEquals(1, server.getRequests().size());
        String request = server.getRequests().get(0);
        // The request line must be a GET to /rao that carries both a and p query parameters. The
        // request is the failure message, so it shows when the check fails.
        assertTrue(request, request.startsWith("GET /rao?") && request.contains("a=") && request.contains("p="));
    }
}
