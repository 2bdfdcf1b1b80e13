/*
 * Drives the cleaner demo's MainActivity through every job button on a simulated device set up by
 * CleanDevice and its memory and storage shadows. Setup installs and runs one app, binds the boost
 * service, and creates an apk file and a residual file. Each JOBS row is then clicked by its
 * label, and the test waits for the matching TextView to get text. Afterwards the shown junk sizes
 * must match the app's sizes, both files must be gone, and the clearCache button must open the
 * accessibility settings.
 */
package demo;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tormerio.clean.CleanDevice;
import com.tormerio.clean.application.CleanApplication;
import com.tormerio.clean.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cleaner's demo program: each button runs its job and writes the elapsed ms into its
 * TextView; the accessibility jobs first ask for the accessibility service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CleanApplication.class, shadows = {CleanDevice.MemoryShadow.class, CleanDevice.StorageShadow.class})
public class MainActivityTest {
    // Each row holds a button label and the resource name of the TextView that job writes to. Rows
    // run top to bottom.
    private static final String[][] JOBS = {
            {"scanMemory", "txt_scanMemory"}, {"deepScanMemory", "txt_deepScanMemory"},
            {"cleanMemory", "txt_cleanMemory"}, {"deepCleanMemory", "txt_deepCleanMemory"},
            {"scanJunk", "txt_scanJunk"}, {"deepScanJunk", "txt_deepScanJunk"},
            {"cleanJunk", "txt_cleanJunk"}, {"deepCleanJunk", "txt_deepCleanJunk"},
            {"cleanExternalCache", "txt_cleanExternalCache"}, {"deepCleanExternalCache", "txt_deepCleanExternalCache"},
            {"deepScanResidual", "txt_deepscanresidual"}, {"deepCleanResidual", "txt_deepCleanResidual"},
            {"scanFile", "txt_scanFile"}, {"deepScanFile", "txt_deepScanFile"},
            {"boostFile", "txt_boostFile"}, {"deepCleanFile", "txt_deepCleanFile"},
            {"deepScanAppStatus", "txt_deepAppStatus"}};

    @Test
    public void eachButtonRunsItsJobAndWritesItsTime() throws Exception {
        CleanDevice.setUp();
        CleanDevice.bindBoostService();
        // The sizes 1000 and 300 given here are the values later shown as private and external
        // junk.
        CleanDevice.install("com.example.alpha", "Alpha", 1000, 300, 0);
        CleanDevice.run("com.example.alpha", 101, 1000);
        // Both files are created before the activity starts, so the scans can find them. Both must
        // be deleted by the end.
        File apk = CleanDevice.file("Download/game.apk", 50);
        File residual = CleanDevice.file("OldGame/save.dat", 500);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();

        for (String[] job : JOBS) {
            // Resolves the TextView id by name under the package com.sunspotmix.torch.
            final TextView text = activity.findViewById(activity.getResources().getIdentifier(job[1], "id", "com.sunspotmix.torch"));
            findButton(activity, job[0]).performClick();
            // Waits until the job writes its time before the next button is clicked, so jobs never
            // overlap.
            CleanDevice.await(() -> text.getText().length() > 0);
        }
        // Read after all jobs have run, so these are the last values the scans wrote.
        assertEquals("private 1000 byte", ((TextView) activity.findViewById(R.id.txt_privateJunk)).getText().toString());
        assertEquals("external 300 byte", ((TextView) activity.findViewById(R.id.txt_externalJunk)).getText().toString());
        assertFalse(apk.exists());
        assertFalse(residual.exists());

        findButton(activity, "clearCache").performClick();
        // clearCache must first ask for the accessibility service, which shows up as a started
        // settings activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, intent.getAction());
    }

    private static Button findButton(MainActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case, so
        // "scanMemory" also finds "deepScanMemory". The loop keeps only a Button whose text equals
        // the label exactly.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
        }
        // Fails the test, naming the label, when no button text matches it exactly.
        throw new AssertionError("no button " + label);
    }
}
