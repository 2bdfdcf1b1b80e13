/*
 * Drives the autopilot library end to end under Robolectric. Each test calls its content provider
 * through call(), logs events through TopicLogger or sends app broadcasts, then checks what
 * reached a local HTTP server. pointConfigAtServer() starts a new AutopilotServer before every
 * test and writes its config and events URLs into the libAutoPilot config section, so fetches and
 * uploads go there unless a test overrides get_url. Background work is awaited by running the main
 * looper in waitFor() until a condition holds, either on the server's recorded requests or on a
 * one-shot observer from observe(). The sent* helpers flatten the recorded batches so events can
 * be found by name and value.
 */
package com.bravoria.autopilot;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.bravoria.autopilot.inner.AutopilotAssistService;
import com.bravoria.autopilot.inner.AutopilotProvider;
import com.bravoria.autopilot.util.AutopilotLog;
import com.bravoria.autopilot.util.AutopilotPrefs;
import com.bravoria.autopilot.util.AutopilotUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;
import com.sun.net.httpserver.HttpServer;

import net.vallara.common.config.ConfigStore;
import net.vallara.common.utils.ProviderCallUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import servers.AutopilotServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The autopilot's jobs, started as the app starts them, against the server replacement in stubs/. The library's
 * singletons live for the whole test run, so each test asserts only what it causes itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AutopilotTest.AutopilotApplication.class)
public class AutopilotTest {
    /**
     * LOCK_TOPIC carries lock_screen_guide_alert_view_type, which reads 1.0 from the asset config
     * before any fetch; VIEW_TOPIC is only logged to.
     */
    private static final String LOCK_TOPIC = "topic-1499758444018";
    private static final String VIEW_TOPIC = "topic-1499847909973";

    /** Reads the app's config file, config-r.ya, as MyApplication does. */
    public static class AutopilotApplication extends HSApplication {
        @Override
        protected String getChannel() {
            return "config-r.ya";
        }
    }

    private Application app;
    private AutopilotServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void pointConfigAtServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; the URLs below are read back from the server so
        // they carry the port it chose.
        server = AutopilotServer.start(0);
        // Both URLs are put into the map ConfigStore returns for libAutoPilot, replacing the hosts
        // from the config file for this test.
        Map<String, Object> section = (Map<String, Object>) ConfigStore.getMap("libAutoPilot");
        section.put("get_url", server.getConfigUrl());
        section.put("submit_url", server.getEventsUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void providerStartsTheServiceAndSetsUpOnceTheApplicationIsCreated() {
        // Creating the provider under this authority is enough to start AutopilotAssistService,
        // which is checked before the application-created notification is sent.
        Robolectric.buildContentProvider(AutopilotProvider.class)
                .create("com.sunspotmix.torch.com.bravoria.autopilot.inner.AutopilotProvider");
        assertEquals(AutopilotAssistService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After HS_APPLICATION_CREATED no service is stopped while the config has a libAutoPilot
        // section. The variation then reads false even though the default passed is true, so its
        // value comes from the loaded config and not from the fallback.
        NotificationCenter.sendNotification("HS_APPLICATION_CREATED");
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(VariationReader.getBoolean("topic-1508402856533", "show_close_btn_clearly", true));

        // Without a libAutoPilot section the service is stopped again.
        Robolectric.buildContentProvider(AutopilotProvider.class)
                .create("com.sunspotmix.torch.com.bravoria.autopilot.inner.AutopilotProvider");
        // The config is swapped after the provider is created and before HS_APPLICATION_CREATED,
        // the order in which the stop is expected.
        ConfigStore.load(app, "config.ya");
        NotificationCenter.sendNotification("HS_APPLICATION_CREATED");
        assertEquals(AutopilotAssistService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void variationIsTheAssetDefaultThenTheServerValueAfterAFetch() throws Exception {
        // Before any fetch the known variation reads the asset value 1.0, while an unknown name
        // falls back to the default passed in, 9.0; a delta of 0 demands exact equality.
        assertEquals(1.0, VariationReader.getDouble(LOCK_TOPIC, "lock_screen_guide_alert_view_type", 9.0), 0);
        assertEquals(9.0, VariationReader.getDouble(LOCK_TOPIC, "no_such_variation", 9.0), 0);

        // The served topic sets the variation to 3 with a checksum and a case id; after one fetch
        // the same read returns 3.0 instead of 1.0.
        server.putTopic(LOCK_TOPIC, "{\"variations\":{\"lock_screen_guide_alert_view_type\":"
                + "{\"value\":3,\"checksum\":\"c3\"}},\"case_id\":7}");
        // Registered before the call so the finished notification cannot be missed.
        final List<String> finished = observe("com.bravoria.autopilot.CONFIG_FETCH_FINISHED");
        call("CALL_FETCH_REMOTE_CONFIG", new Bundle());
        // The clock is moved on while waiting so delayed steps of the fetch can run.
        waitFor(() -> !finished.isEmpty(), true);
        assertEquals(3.0, VariationReader.getDouble(LOCK_TOPIC, "lock_screen_guide_alert_view_type", 9.0), 0);
    }

    @Test
    public void topicAndAppEventsAreUploadedInBatchesAndDeletedOnceAccepted() throws Exception {
        // Marks the user as initialized so events are uploaded at once instead of being held, as
        // they are for a new user in the third-fetch test.
        AutopilotPrefs.markInitialized();
        // Twenty topic events with values 1 to 20 plus the IAP event with 21 make 21 events, so at
        // least two uploads are needed, each checked below to carry no more than 20.
        for (int i = 1; i <= 20; i++) {
            TopicLogger.logEvent(VIEW_TOPIC, "lockscreen_view", (double) i);
        }
        Bundle iap = new Bundle();
        iap.putDouble("EXTRA_KEY_EVENT_VALUE", 21);
        call("CALL_LOG_IAP", iap);
        waitFor(() -> sentValues("lockscreen_view").size() == 20 && sentValues("iap").contains(21), true);
        for (JsonArray batch : server.getEventBatches()) {
            assertTrue(batch.size() <= 20);
        }
        // The event with value 1 must carry the topic id and the topic type life_time in its data,
        // and the IAP event must carry cases.
        JsonObject topicEvent = sent("lockscreen_view", 1);
        assertEquals(VIEW_TOPIC, topicEvent.getAsJsonObject("data").get("topic_id").getAsString());
        assertEquals("life_time", topicEvent.getAsJsonObject("data").get("topic_type").getAsString());
        assertTrue(sent("iap", 21).getAsJsonObject("data").has("cases"));

        // Accepted events are gone from the store: the next upload carries only the new one.
        int batches = server.getEventBatches().size();
        TopicLogger.logEvent(VIEW_TOPIC, "charging_view", 22.0);
        waitFor(() -> sentValues("charging_view").contains(22), true);
        // Every id across all batches must be unique, so no event accepted earlier went out again
        // with charging_view, and the batch count must have grown.
        Set<String> ids = new HashSet<>();
        for (JsonArray batch : server.getEventBatches()) {
            for (JsonElement event : batch) {
                assertTrue(ids.add(event.getAsJsonObject().get("id").getAsString()));
            }
        }
        assertTrue(server.getEventBatches().size() > batches);
    }

    @Test
    public void eventsOfANewUserAreHeldUntilTheThirdFetchCompletesTheInitialState() throws Exception {
        // Logged before any fetch, while the user is still new, so the event is held rather than
        // uploaded.
        TopicLogger.logEvent(LOCK_TOPIC, "lock_screen_guide_alert_click_ok", 31.0);
        List<String> complete = observe("com.bravoria.autopilot.USER_INIT_COMPLETE");
        // Each round registers a fresh one-shot observer, checks the held event has still not been
        // sent and waits for the fetch; USER_INIT_COMPLETE and the upload are expected only after
        // the third.
        for (int i = 0; i < 3; i++) {
            final List<String> finished = observe("com.bravoria.autopilot.CONFIG_FETCH_FINISHED");
            assertTrue(sentValues("lock_screen_guide_alert_click_ok").isEmpty());
            call("CALL_FETCH_REMOTE_CONFIG", new Bundle());
            waitFor(() -> !finished.isEmpty(), true);
        }
        waitFor(() -> !complete.isEmpty(), true);
        TopicLogger.logEvent(LOCK_TOPIC, "lock_screen_guide_alert_click_ok", 32.0);
        // Both the held value 31 and the new 32 must arrive once initialization is complete.
        waitFor(() -> sentValues("lock_screen_guide_alert_click_ok").containsAll(Arrays.asList(31, 32)), true);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReplyWithoutMetaCodeOrDataStillEndsTheFetch() throws Exception {
        // One reply has data but no meta, the other meta code 200 but no data; served counts
        // requests and picks the reply for each.
        final String[] replies = {"{\"data\":{}}", "{\"meta\":{\"code\":200}}"};
        final int[] served = {0};
        // A bare JDK HttpServer on the loopback address and a free port stands in for
        // AutopilotServer so the exact reply bodies are under the test's control.
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            byte[] body = replies[served[0]++].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        ((Map<String, Object>) ConfigStore.getMap("libAutoPilot"))
                .put("get_url", "http://127.0.0.1:" + bare.getAddress().getPort() + "/");
        try {
            for (int i = 0; i < replies.length; i++) {
                final List<String> finished = observe("com.bravoria.autopilot.CONFIG_FETCH_FINISHED");
                call("CALL_FETCH_REMOTE_CONFIG", new Bundle());
                waitFor(() -> !finished.isEmpty(), true);
            }
            // Two requests for two fetches means each fetch made one request, and each incomplete
            // reply still ended with CONFIG_FETCH_FINISHED.
            assertEquals(2, served[0]);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            bare.stop(0);
        }
    }

    @Test
    public void extendedDeactiveIsUploadedAndLeavesTheAssistServiceRunning() throws Exception {
        AutopilotPrefs.markInitialized();
        // Initialized first so extended_deactive is uploaded rather than held.
        call("CALL_LOG_EXTENDED_DEACTIVE", new Bundle());
        waitFor(() -> sentNames().contains("extended_deactive"), true);
        // Unlike SESSION_END below, this call must not stop AutopilotAssistService.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void sessionStartFetchesTheConfigAndSessionEndCloses() throws Exception {
        AutopilotPrefs.markInitialized();
        // The session broadcasts are limited to the app's package so only its own receivers get
        // them.
        app.sendBroadcast(new Intent("hs.app.session.SESSION_START").setPackage(app.getPackageName()));
        // SESSION_START triggers a config fetch; the first recorded request must have a four-entry
        // capacity array, the installation UUID as device_id and the package name as audience
        // bundle_id.
        waitFor(() -> !server.getConfigRequests().isEmpty(), true);
        JsonObject request = server.getConfigRequests().get(0);
        assertEquals(4, request.getAsJsonArray("capacity").size());
        assertEquals(HSApplication.getInstallationUuid(), request.get("device_id").getAsString());
        assertEquals(app.getPackageName(), request.getAsJsonObject("audience").get("bundle_id").getAsString());
        assertEquals(AutopilotAssistService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // SESSION_END must upload main_app_close; by then main_app_open from the session start has
        // been sent too, and AutopilotAssistService is stopped.
        app.sendBroadcast(new Intent("hs.app.session.SESSION_END").setPackage(app.getPackageName()));
        waitFor(() -> sentNames().contains("main_app_close"), true);
        assertTrue(sentNames().contains("main_app_open"));
        assertEquals(AutopilotAssistService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void firstFetchDoesNotWaitForAttributionThatNoSdkSends() throws Exception {
        List<String> finished = observe("com.bravoria.autopilot.CONFIG_FETCH_FINISHED");
        call("CALL_FETCH_REMOTE_CONFIG", new Bundle());
        // The clock is not moved on here, so a 9 s wait for attribution data would hold the fetch back.
        waitFor(() -> !finished.isEmpty(), false);
        // Exactly one config request shows the fetch went out once, without a later retry.
        assertEquals(1, server.getConfigRequests().size());
    }

    @Test
    public void debugConfigAndTestMessengerCalls() throws Exception {
        Bundle debug = new Bundle();
        debug.putBoolean("EXTRA_KEY_ENABLE_LOG", true);
        debug.putBoolean("EXTRA_KEY_ENABLE_JSON_FORMAT", false);
        // The debug flags land in static AutopilotLog fields, read back straight after the call.
        call("CALL_SET_DEBUG_CONFIG", debug);
        assertTrue(AutopilotLog.logEnabled);
        assertFalse(AutopilotLog.jsonFormatEnabled);

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        final List<String> saved = new ArrayList<>();
        // One Messenger serves as both the save and the sent channel; its handler records the data
        // string of each Bundle in msg.obj and runs on the main looper, so only while waitFor
        // idles it.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            saved.add(((Bundle) msg.obj).getString("data"));
            return true;
        }));
        Bundle messengers = new Bundle();
        messengers.putParcelable("EXTRA_KEY_SAVE_MESSENGER", messenger);
        messengers.putParcelable("EXTRA_KEY_SENT_MESSENGER", messenger);
        call("CALL_AUTO_TEST_MESSENGER", messengers);
        TopicLogger.logEvent(LOCK_TOPIC, "lock_screen_guide_alert_shown");
        waitFor(() -> !saved.isEmpty(), true);
        // The first recorded message must mention the event logged after the messengers were
        // handed over.
        assertTrue(saved.get(0).contains("lock_screen_guide_alert_shown"));
    }

    /**
     * Calls the provider by the URI built from its class, with no arg string; no test here reads
     * the returned Bundle.
     */
    private static Bundle call(String method, Bundle extras) {
        return ProviderCallUtils.call(AutopilotUtils.getProviderUri(AutopilotProvider.class), method, null, extras);
    }

    /**
     * The returned list gets the notification name once, because the observer removes itself on
     * the first notification; each trigger therefore needs its own observe() made before it.
     */
    private static List<String> observe(String name) {
        final List<String> received = new ArrayList<>();
        NotificationCenter.addObserver(name, new NotificationObserver() {
            @Override
            public void onReceive(String name, DataBundle bundle) {
                received.add(name);
                NotificationCenter.removeObserver(this);
            }
        });
        return received;
    }

    /** Runs the main looper (moving the clock on in steps of 100 ms if asked) until the condition holds. */
    private static void waitFor(Callable<Boolean> condition, boolean moveClock) throws Exception {
        // At most 100 rounds. With moveClock each round advances simulated time by 100 ms, up to
        // 10 s in all, and the 30 ms sleep gives background threads such as HTTP calls real time
        // to finish. The final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            if (moveClock) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(30);
        }
        assertTrue(condition.call());
    }

    /**
     * Flattens every recorded batch, in upload order, into one list of event objects.
     */
    private List<JsonObject> sentEvents() {
        List<JsonObject> events = new ArrayList<>();
        for (JsonArray batch : server.getEventBatches()) {
            for (JsonElement event : batch) {
                events.add(event.getAsJsonObject());
            }
        }
        return events;
    }

    /**
     * Events without a value are skipped and values are read as ints, so an event logged as 21.0
     * is found by 21; duplicate values collapse in the set.
     */
    private Set<Integer> sentValues(String name) {
        Set<Integer> values = new HashSet<>();
        for (JsonObject event : sentEvents()) {
            if (name.equals(event.get("name").getAsString()) && event.has("value")) {
                values.add(event.get("value").getAsInt());
            }
        }
        return values;
    }

    private Set<String> sentNames() {
        Set<String> names = new HashSet<>();
        for (JsonObject event : sentEvents()) {
            names.add(event.get("name").getAsString());
        }
        return names;
    }

    /**
     * Returns the first event with this name and value, or fails the test with both in the
     * message.
     */
    private JsonObject sent(String name, int value) {
        for (JsonObject event : sentEvents()) {
            if (name.equals(event.get("name").getAsString()) && event.has("value")
                    && event.get("value").getAsInt() == value) {
                return event;
            }
        }
        throw new AssertionError(name + " " + value + " not sent");
    }
}
