/*
 * Tests WebRequest.startAsync against a LocalServer. The start helper attaches listeners that
 * assert they run on the main looper's thread and record each event as a string in events. Under
 * Robolectric the test thread is the main looper thread, so callbacks arrive only when await or
 * idle runs that looper. The tests cover a full body, an HTTP error, an unreachable port and a
 * cancel.
 */
package net.vallara.common.http;

import android.app.Application;
import android.os.Looper;

import net.vallara.common.utils.ErrorInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebRequestTest {
    private final LocalServer server;
    private final List<String> events = new ArrayList<>();

    public WebRequestTest() throws Exception {
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WebRequest start(String url) {
        WebRequest request = new WebRequest(url);
        request.setDataReceivedListener((r, data, current, total) -> {
            // Each listener checks its thread, so a callback made directly from a worker thread
            // fails the test.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            events.add("data " + current + "/" + total);
        });
        request.setFinishedListener(new WebRequest.FinishedListener() {
            @Override
            public void onFinished(WebRequest r) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                events.add("finished");
            }

            @Override
            public void onFailed(WebRequest r, ErrorInfo error) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                events.add("failed " + error.getCode());
            }
        });
        request.startAsync();
        return request;
    }

    @Test
    public void startAsyncFetchesTheBodyAndCallsBackOnTheCallersLooper() throws Exception {
        byte[] content = new byte[20000];
        Arrays.fill(content, (byte) 7);
        WebRequest request = start(server.answer("/data", 200, content).url("/data"));
        LocalServer.await(() -> events.contains("finished"));

        assertTrue(request.isSucceeded());
        assertEquals(200, request.getResponseCode());
        assertArrayEquals(content, request.getBody());
        // The last data event, just before finished, must report the full length as both current
        // and total: 20000/20000.
        assertEquals("data 20000/20000", events.get(events.size() - 2));
    }

    @Test
    public void errorsArriveAsErrorInfo() throws Exception {
        // A 404 is expected to end through onFinished, not onFailed; only isSucceeded and getError
        // show the error.
        WebRequest missing = start(server.answer("/missing", 404, new byte[0]).url("/missing"));
        LocalServer.await(() -> events.contains("finished"));
        assertFalse(missing.isSucceeded());
        assertEquals(404, missing.getError().getCode());

        // A server that is started and stopped at once leaves a port with nothing listening. The
        // connection fails, and onFailed gets code -1.
        LocalServer closed = new LocalServer();
        closed.stop();
        WebRequest unreachable = start(closed.url("/"));
        LocalServer.await(() -> events.contains("failed -1"));
        assertFalse(unreachable.isSucceeded());
    }

    @Test
    public void cancelledRequestCallsNothingBack() throws Exception {
        // Cancelled right after starting. The 300 ms pause lets the worker finish, and idle runs
        // anything it posted, yet no event may appear.
        start(server.answer("/data", 200, new byte[10]).url("/data")).cancel();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", events.toString());
    }
}
