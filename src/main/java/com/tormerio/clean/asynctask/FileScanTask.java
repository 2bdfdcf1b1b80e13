/*
 * Recursively collects the files under a root path whose lowercased names end in a dot plus one of
 * the given extensions, publishing each match as it is found.
 */
package com.tormerio.clean.asynctask;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.HSBoostFile;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileScanTask extends AppScanTask {
    String rootPath;
    int maxDepth;
    List<String> extensions;
    int counter = 0;

    public FileScanTask(String rootPath, int maxDepth, List<String> extensions, AppScanCallback callback) {
        super(callback);
        this.rootPath = rootPath;
        this.maxDepth = maxDepth;
        this.extensions = extensions;
    }

    List<HSBoost> results = new ArrayList<>();

    /**
     * maxDepth counts how many further directory levels to enter. A value of 0 scans only the
     * root's own files; 1 also scans the files of its direct subdirectories.
     */
    private void scanDirectory(File dir, int maxDepth, List<String> extensions) {
        if (isCancelled()) {
            return;
        }
        File[] fileList = dir.listFiles();
        if (fileList == null) {
            return;
        }
        for (File f : fileList) {
            if (f.isDirectory()) {
                if (maxDepth > 0) {
                    scanDirectory(f, maxDepth - 1, extensions);
                }
            } else {
                // Extensions are compared against the lowercased name, so they must be lowercase
                // to match. A file is added once for each matching extension, so a repeated
                // extension adds the same file again.
                for (String ext : extensions) {
                    if (f.getName().toLowerCase().endsWith("." + ext)) {
                        HSBoostFile boostFile = new HSBoostFile(f);
                        HSBoost boost = new HSBoost(boostFile);
                        results.add(boost);
                        counter += 1;
                        // Both progress values are the running count, because the final total is
                        // unknown during the walk.
                        publishProgress(new ProgressInfo(counter, counter, boost));
                    }
                }
            }
        }
    }

    @Override
    protected List<HSBoost> doInBackground(Void... params) {
        results = new ArrayList<>();
        // Any exception, such as one from a null root path, ends the scan and keeps the matches
        // collected so far.
        try {
            File file = new File(rootPath);
            scanDirectory(file, maxDepth, extensions);
        } catch (Exception e) {
        }
        return results;
    }
}
