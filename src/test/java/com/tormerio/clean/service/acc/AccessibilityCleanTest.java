/*
 * Drives the accessibility cleaners end to end under Robolectric, once for each route the
 * parameter picks. Each test registers the Run callback, starts a model on package names, checks
 * that the app-details Settings screen was launched, then feeds fake windows to the connected
 * BoostAccessibilityService through show and checks which button it clicked. setUp must bind the
 * boost service and connect a fresh service before any model starts, and tearDown destroys it so
 * the next test gets a new one. The callback's progress list, done flag and error are the only
 * view the tests have of a run's outcome.
 */
package com.tormerio.clean.service.acc;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tormerio.clean.application.CleanApplication;
import com.tormerio.clean.CleanDevice;
import com.tormerio.clean.CleanManager;
import com.tormerio.clean.model.AccessibilityCleaner;
import com.tormerio.clean.model.AccessibilityPrimaryCleaner;
import com.tormerio.clean.model.AccessibilitySecondaryCleaner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Clearing caches and force-stopping apps through the accessibility service, from startCleaning
 * (locally) or the service's startPrimary/SecondaryCleaning (deep = true) to the callback's
 * onStart (done) or onError; the test plays the Settings screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = CleanApplication.class)
public class AccessibilityCleanTest {
    /**
     * Set from routes by the parameterized runner: false sends start through startCleaning, true
     * through the model's primary or secondary method.
     */
    private final boolean deep;
    /**
     * The singleton whose boostScanner and boostModel the tests drive.
     */
    private final CleanManager cleaner = CleanManager.getInstance();
    private ServiceController<BoostAccessibilityService> controller;
    /**
     * JUnit builds a new test instance per test, so every test starts with an empty Run.
     */
    private final Run run = new Run();

    @Parameters(name = "deep={0}")
    public static List<Object[]> routes() {
        // Two rows make every test run twice, reported as deep=false and deep=true.
        return Arrays.asList(new Object[]{false}, new Object[]{true});
    }

    public AccessibilityCleanTest(boolean deep) {
        this.deep = deep;
    }

    /** What the callback got. */
    static class Run implements CleanManager.ScanCallback {
        /**
         * One entry per onProgress call in the form "progress/total pkg", e.g. the first of one
         * package gives "1/1 com.example.alpha".
         */
        final List<String> progress = new ArrayList<>();
        boolean done;
        String error;

        @Override
        public void onStart() {
            // The tests await this flag as the end of a run.
            done = true;
        }

        @Override
        public void onProgress(int progress, int total, String pkg) {
            this.progress.add(progress + "/" + total + " " + pkg);
        }

        @Override
        public void onError(String message) {
            // Only the last message is kept; null means no error was reported.
            error = message;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The device setup and the service binding come before the service is created, and the
        // models are started only after both.
        CleanDevice.setUp();
        CleanDevice.bindBoostService();
        controller = Robolectric.buildService(BoostAccessibilityService.class).create();
        // create() alone does not connect the service, so the connection callback is called by
        // hand.
        controller.get().onServiceConnected();
    }

    @After
    public void tearDown() {
        // Destroying the controller means the next test builds and connects its own service
        // instance.
        controller.destroy();
    }

    private void start(AccessibilityCleaner model, String... packages) throws Exception {
        // The callback is registered before the start so no early progress or error is missed.
        model.registerCallback(run, null);
        // Hands the model a growable ArrayList rather than the fixed-size view Arrays.asList
        // returns.
        List<String> list = new ArrayList<>(Arrays.asList(packages));
        if (!deep) {
            // Any model that is not an AccessibilityPrimaryCleaner is cast to
            // AccessibilitySecondaryCleaner on the deep route.
            model.startCleaning(list);
        } else if (model instanceof AccessibilityPrimaryCleaner) {
            ((AccessibilityPrimaryCleaner) model).startPrimaryCleaning(list);
        } else {
            ((AccessibilitySecondaryCleaner) model).startSecondaryCleaning(list);
        }
        // Runs the main-looper work the start posted, such as launching Settings, before the test
        // asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts that the app-details screen of pkg was opened. */
    private void assertSettingsOpened(String pkg) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next launch
        // and returns null once none is left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + pkg, intent.getDataString());
    }

    /** Shows a Settings window with these buttons; returns the one whose text is clicked. */
    private AccessibilityNodeInfo show(String... buttons) {
        // One clickable, enabled child per text, in order, so index i in clicked matches the i-th
        // argument.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String text : buttons) {
            AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
            button.setText(text);
            button.setClickable(true);
            button.setEnabled(true);
            shadowOf(root).addChild(button);
        }
        // The root must be set before the window-state event, because that event is what makes the
        // service read the active window.
        shadowOf(controller.get()).setRootInActiveWindow(root);
        controller.get().onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        return root;
    }

    private static boolean clicked(AccessibilityNodeInfo root, int child) {
        // True only if the service performed ACTION_CLICK on that child.
        return shadowOf(root.getChild(child)).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Test
    public void clearCacheOpensStorageThenClicksClearCache() throws Exception {
        // boostScanner must click Storage (index 1) on the first screen, then Clear cache (index
        // 1) on the next.
        start(cleaner.boostScanner, "com.example.alpha");
        assertSettingsOpened("com.example.alpha");
        assertTrue(clicked(show("Force stop", "Storage"), 1));
        assertTrue(clicked(show("Clear storage", "Clear cache"), 1));
        // Blocks until onStart has set done, i.e. the single package is finished.
        CleanDevice.await(() -> run.done);
        assertEquals(Arrays.asList("1/1 com.example.alpha"), run.progress);
        assertNull(run.error);
    }

    @Test
    public void forceStopClicksForceStopThenOk() throws Exception {
        // boostModel must click Force stop (index 1), then confirm with OK (index 1).
        start(cleaner.boostModel, "com.example.alpha");
        assertSettingsOpened("com.example.alpha");
        assertTrue(clicked(show("Uninstall", "Force stop"), 1));
        assertTrue(clicked(show("Cancel", "OK"), 1));
        CleanDevice.await(() -> run.done);
        assertEquals(Arrays.asList("1/1 com.example.alpha"), run.progress);
    }

    @Test
    public void cancelStopsClickingThroughSettings() throws Exception {
        start(cleaner.boostModel, "com.example.alpha");
        // Cancelled before any window is shown, so the Force stop button at index 0 must stay
        // unclicked.
        cleaner.boostModel.cancel();
        assertFalse(clicked(show("Force stop"), 0));
    }

    @Test
    public void settingsThatNeverShowFailTheRun() throws Exception {
        // Two packages, but no window is ever shown for the first.
        start(cleaner.boostModel, "com.example.alpha", "com.example.beta");
        assertSettingsOpened("com.example.alpha");
        // Eleven seconds of looper time pass without a Settings window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("can't open setting,is locked?", run.error);
        // The first launch was already taken off the queue, so null here proves the second
        // package's screen was never opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
