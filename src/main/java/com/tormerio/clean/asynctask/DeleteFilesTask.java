/*
 * Deletes each listed path that exists, wraps its file record as an HSBoost, and publishes
 * progress for each deleted file. Any exception, including one from a null path list, ends the
 * loop silently.
 */
package com.tormerio.clean.asynctask;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.HSBoostFile;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteFilesTask extends AppScanTask {
    List<String> filePaths;

    public DeleteFilesTask(List<String> filePaths, AppScanCallback callback) {
        super(callback);
        this.filePaths = filePaths;
    }

    List<HSBoost> results = new ArrayList<>();

    @Override
    protected List<HSBoost> doInBackground(Void... params) {
        results = new ArrayList<>();
        try {
            int progress = 0;
            int total = filePaths.size();
            for (String filePath : filePaths) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The HSBoostFile is built before the delete, while the file still exists on
                    // disk.
                    HSBoostFile boostFile = new HSBoostFile(file);
                    file.delete();
                    HSBoost boost = new HSBoost(boostFile);
                    // Only existing paths advance progress, so with 4 paths of which one is
                    // missing, progress goes 1, 2, 3 against a total of 4.
                    progress += 1;
                    publishProgress(new ProgressInfo(progress, total, boost));
                }
            }
        } catch (Exception e) {
        }
        return results;
    }
}
