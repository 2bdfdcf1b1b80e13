/*
 * Runs a residual scan and then a clean of that scan's result under Robolectric. A counting
 * callback checks that each task reports progress on the main thread, and the scanned folder must
 * be deleted afterwards.
 */
package com.tormerio.clean;

import android.os.Looper;

import com.tormerio.clean.application.CleanApplication;
import com.tormerio.clean.asynctask.ExternalStorageScanTask;
import com.tormerio.clean.asynctask.ResidualCleanTask;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.tormerio.clean.CleanDevice.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The residual tasks as the models run them, with callbacks that would update views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CleanApplication.class)
public class CleanTasksTest {

    /** Counts progress, and progress that came on another thread than the main one. */
    static class Callback implements AppScanTask.AppScanCallback {
        /**
         * progress counts every onProgress call and offMainThread those made off the main looper;
         * result stays null until onResult, which the waits below poll.
         */
        int progress;
        int offMainThread;
        List<HSBoost> result;

        @Override
        public void onStarted() {
        }

        @Override
        public void onProgress(ProgressInfo info) {
            progress++;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                offMainThread++;
            }
        }

        @Override
        public void onResult(List<HSBoost> data) {
            result = new ArrayList<>(data);
        }
    }

    @Test
    public void residualScanAndCleanReportProgressOnTheMainThread() throws Exception {
        CleanDevice.setUp();
        // The folder that holds save.dat is what the clean must remove.
        File oldGame = file("OldGame/save.dat", 500).getParentFile();
        final Callback scan = new Callback();
        new ExternalStorageScanTask(scan).execute();
        CleanDevice.await(() -> scan.result != null);
        // Exactly one progress call, made on the main thread.
        assertEquals(1, scan.progress);
        assertEquals(0, scan.offMainThread);

        final Callback clean = new Callback();
        // The clean works on the scan's result list, so it can only start once the scan has
        // finished.
        new ResidualCleanTask(scan.result, clean).execute();
        CleanDevice.await(() -> clean.result != null);
        assertEquals(1, clean.progress);
        assertEquals(0, clean.offMainThread);
        assertFalse(oldGame.exists());
    }
}
