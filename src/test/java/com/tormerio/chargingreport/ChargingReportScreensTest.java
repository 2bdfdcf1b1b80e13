/*
 * Runs the three report screens on the app's own application through AppTestRunner. It checks
 * their texts, the settings menu that turns the report off, and the ad slot. Each screen is opened
 * with a ChargingReport in its intent and then given one looper second. Choreographer frames are
 * paused, so animations advance only as idle() moves the clock. The EventLogger log tag is read
 * back to check what a closing screen records about its ad, and NativeAd fills are cleared first
 * so that only a test that queues one gets an ad.
 */
package com.tormerio.chargingreport;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.tormerio.chargingreport.utils.ChargingReportLauncher;
import com.tormerio.libcharging.BatteryMonitorTest;
import com.tormerio.libcharging.ChargingModule;
import com.zalrano.ledflashlight.washer.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import static com.tormerio.chargingreport.ChargingReportTestSupport.idle;
import static com.tormerio.chargingreport.ChargingReportTestSupport.shownWhole;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The charging report screens on the real MyApplication and config-r.ya. */
@RunWith(AppTestRunner.class)
public class ChargingReportScreensTest {

    @Before
    public void chargingAt55() {
        // The screens pulse without end: frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        NativeAd.clearFills();
        // Every screen reads the battery at 55% on AC, which gives the "55" and the time-left
        // texts the tests expect.
        BatteryMonitorTest.sendBattery(55, 100, BatteryManager.BATTERY_PLUGGED_AC);
    }

    /** The last event the app logged. */
    private static String lastEvent() {
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("EventLogger");
        // Takes the newest entry, so at least one event must have been logged under the tag.
        return events.get(events.size() - 1).msg;
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, ChargingReport report) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("EXTRA_KEY_CHARGING_REPORT", report);
        // setup() takes the activity through create, start, postCreate, resume and visible; the
        // idle afterwards runs the work posted on the first frames.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the settings popup from the screen's menu icon, taps "turn off" and confirms in the dialog. */
    private static void turnOffFromMenu(Activity activity) {
        activity.findViewById(R.id.charging_report_config_icon).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_turn_off).performClick();
        // Confirming the turn-off is the dialog's negative button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ChargingModule.isChargingReportEnabled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chargingReportShowsLevelAndTimeToFullAndTurnsOffFromItsMenu() {
        long now = System.currentTimeMillis();
        Activity activity = open(ChargingReportActivity.class, new ChargingReport(now - 1200000, 40, now, 55, 0)).get();
        assertEquals("55", text(activity, R.id.tv_remain_battery));
        // 45 % on AC: (45 * 100 s + 600 s) * 0.8 = 68 minutes
        assertEquals("1 h 8 min left until fully charged", text(activity, R.id.tv_remain_time));
        turnOffFromMenu(activity);
    }

    @Test
    public void plugReportShowsTheTimeLeftClosesForANewReportAndTurnsOffFromItsMenu() {
        Activity first = open(ChargingReportPlugActivity.class, null).get();
        // With no report in the intent, the plug screen still shows 1 h 8 min, worked out from the
        // 45% left to charge on AC.
        assertEquals("1 h 8 min", text(first, R.id.charging_report_time_overcharged_content));
        assertEquals("Remaining charging time", text(first, R.id.charging_report_overcharged_or_remaining));

        // Launching a new plug report finishes the one already open, so it does not stay beneath
        // the new one.
        ChargingReportLauncher.launchPlugActivity("Plug_Unlocked");
        assertTrue(first.isFinishing());

        turnOffFromMenu(open(ChargingReportPlugActivity.class, null).get());
    }

    @Test
    public void unplugReportShowsTheChargeAndTurnsOffFromItsMenu() {
        long now = System.currentTimeMillis();
        ActivityController<ChargingReportUnplugActivity> controller =
                open(ChargingReportUnplugActivity.class, new ChargingReport(now - 960000, 40, now, 70, 0));
        Activity activity = controller.get();
        // 960000 ms is 16 minutes and 70 - 40 is 30 points. The large battery figure is the
        // current 55, not the report's end level of 70.
        assertEquals("0 h 16 min", text(activity, R.id.charging_report_charging_time_content));
        assertEquals("30%", text(activity, R.id.charging_report_battery_charged_content));
        assertEquals("55", text(activity, R.id.charging_report_unplug_battery));
        turnOffFromMenu(activity);

        // Closing reports to the host whether an ad was shown, and only through the ad record.
        controller.destroy();
        // No ad was queued in this test, so the recorded flag is false.
        assertEquals("AcbAdNative_Viewed_In_App {CableReport=false}", lastEvent());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void eachReportShowsTheAdTheVendorDeliversAndTellsTheHostItWasShown() {
        long now = System.currentTimeMillis();
        for (Class<? extends Activity> screen : Arrays.asList(ChargingReportActivity.class, ChargingReportPlugActivity.class, ChargingReportUnplugActivity.class)) {
            // Queues one ad with a title and an action label for the next load; each screen in the
            // loop gets its own.
            NativeAd.fillNextLoad("Report ad", "", "", "Go", null, null);
            ActivityController<? extends Activity> controller = open(screen, new ChargingReport(now - 960000, 40, now, 70, 0));
            // Each step of the clock brings one frame: the ad comes, its slide starts, then ends.
            idle();
            idle();
            idle();
            ViewGroup container = controller.get().findViewById(R.id.charging_report_ad_container);
            assertEquals(View.VISIBLE, container.getVisibility());
            assertEquals("Report ad", ((TextView) container.findViewById(net.vallara.ads.R.id.ad_title)).getText().toString());
            // On a 360x640 dp phone the grown card holds the whole ad below the report's rows.
            Rect card = new Rect();
            Rect rows = new Rect();
            // Global rectangles put the card, the rows and the ad views in one screen frame, so
            // the containment and top-below-bottom checks compare like with like.
            controller.get().findViewById(R.id.charging_report_animation_layout).getGlobalVisibleRect(card);
            controller.get().findViewById(R.id.charging_report_main_layout).getGlobalVisibleRect(rows);
            for (int id : new int[] {net.vallara.ads.R.id.ad_title, net.vallara.ads.R.id.ad_action}) {
                // shownWhole also asserts that the view's visible height equals its full height,
                // so a vertically clipped ad fails here.
                Rect shown = shownWhole(container.findViewById(id));
                assertTrue(card.contains(shown));
                assertTrue(shown.top >= rows.bottom);
            }
            controller.destroy();
            // Here the ad was delivered and shown, so closing the screen logs true.
            assertEquals("AcbAdNative_Viewed_In_App {CableReport=true}", lastEvent());
        }
    }
}
