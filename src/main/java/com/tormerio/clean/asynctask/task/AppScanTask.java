/*
 * Bridges a background app scan to an AppScanCallback. Subclasses supply doInBackground, and
 * CleanAsyncTask's lifecycle is forwarded to the callback: onStarted from onPreExecute, the first
 * ProgressInfo of each update, and the result list from onPostExecute. A null callback makes every
 * notification a no-op.
 */
package com.tormerio.clean.asynctask.task;

import android.content.pm.PackageManager;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.clean.HSBoost;

import java.util.List;

public abstract class AppScanTask extends CleanAsyncTask<Void, ProgressInfo, List<HSBoost>> {
    protected AppScanCallback callback;

    protected PackageManager packageManager;

    public AppScanTask(AppScanCallback callback) {
        super();
        this.callback = callback;
        // Resolved once at construction from the application context, for subclasses to query
        // packages.
        packageManager = HSApplication.getAppContext().getPackageManager();
    }

    @Override
    protected abstract List<HSBoost> doInBackground(Void... params);

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onStarted();
        }
    }

    @Override
    protected void onPostExecute(List<HSBoost> item) {
        // Not reached after cancel, because CleanAsyncTask then calls onCancelled instead, so a
        // cancelled scan never reports onResult.
        notifyResult(item);
    }

    protected void notifyProgress(ProgressInfo... progress) {
        if (callback != null) {
            // Only the first item is forwarded, so callers must pass at least one ProgressInfo.
            callback.onProgress(progress[0]);
        }
    }

    @Override
    protected void onProgressUpdate(ProgressInfo[] loops) {
        notifyProgress(loops);
    }

    protected void notifyResult(List<HSBoost> result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public interface AppScanCallback {
        void onStarted();

        void onProgress(ProgressInfo progress);

        void onResult(List<HSBoost> data);
    }


}
