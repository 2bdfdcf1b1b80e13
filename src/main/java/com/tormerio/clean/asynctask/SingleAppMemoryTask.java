/*
 * Measures the memory of one app's processes, stores it as that app's data size, and returns a
 * list holding the app.
 */
package com.tormerio.clean.asynctask;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.clean.HSBoost;
import com.tormerio.clean.asynctask.task.AppScanTask;

import java.util.ArrayList;
import java.util.List;

public class SingleAppMemoryTask extends AppScanTask {

    public SingleAppMemoryTask(AppScanCallback callback, HSBoost boost) {
        super(callback);
        this.boost = boost;
    }

    private HSBoost boost;

    /**
     * Takes the first memory info entry for the app's pids and converts its total PSS from
     * kilobytes to bytes by multiplying by 1024.
     */
    private long getMemoryUsage(HSBoost boost) {
        Context context = HSApplication.getAppContext();
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        Debug.MemoryInfo[] memInfo = am
                .getProcessMemoryInfo(boost.getApp().getPidArray());
        return memInfo[0].getTotalPss() * 1024;
    }

    @Override
    protected List<HSBoost> doInBackground(Void... params) {
        List<HSBoost> result = new ArrayList<>();
        try {

            // If the task is cancelled before starting, or if measuring throws, the list is
            // returned empty; an exception is swallowed without logging.
            if (!isCancelled()) {
                long memUsage = getMemoryUsage(boost);
                boost.getApp().setDataSize(memUsage);
                result.add(boost);
            }

        } catch (Exception e) {
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
