/*
 * Walks the directory tree under external storage recursively, asking ResidualDatabaseHelper for a
 * match on each subdirectory and collecting and publishing each match. Only directories are
 * visited, and certain relative paths are skipped. The helper is closed when the walk ends,
 * whether it completes or throws.
 */
package com.tormerio.clean.asynctask;

import android.os.Environment;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.asynctask.task.AppScanTask;
import com.tormerio.clean.asynctask.task.ProgressInfo;
import com.tormerio.clean.model.db.ResidualDatabaseHelper;
import com.tormerio.clean.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExternalStorageScanTask extends AppScanTask {

    public ExternalStorageScanTask(AppScanTask.AppScanCallback callback) {
        super(callback);
    }

    private List<HSBoost> results;

    private int count = 0;

    /**
     * Ends in a separator so that cutting it off leaves a relative path without a leading slash;
     * for example, /storage/emulated/0/Download/x becomes Download/x.
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator;

    private void scanDirectory(File cur) {
        if (isCancelled()) {
            return;
        }

        // listFiles returns null for unreadable paths and for non-directories, so such entries are
        // skipped.
        if (cur == null || cur.listFiles() == null) {
            return;
        }

        for (File file : cur.listFiles()) {
            if (!file.isDirectory()) {
                continue;
            }
            String path = file.getAbsolutePath();
            // Keeps everything after the storage root prefix; for example, root /sdcard/ and path
            // /sdcard/a/b give a/b.
            String relativePath = file.getAbsolutePath().substring(path.indexOf(storageRoot) + storageRoot.length());

            // Each rule is tested against the whole relative path. So libs, system and
            // baidu/tempdata are skipped only when the relative path equals them exactly, while
            // any path containing Android/data is skipped at every depth.
            if (relativePath.contains("Android/data")
                    || relativePath.equalsIgnoreCase("libs")
                    || relativePath.equalsIgnoreCase("system")
                    || relativePath.equalsIgnoreCase("baidu/tempdata")) {
                continue;
            }

            LogUtils.log(relativePath);

            // Stop descending once the relative path is four levels deep
            if (relativePath.split(File.separator).length >= 4) {
                return;
            }

            LogUtils.logStart("====start====");
            HSBoost boost = scanner.findBoost(file);
            LogUtils.logEnd("====end====");
            if (boost != null) {
                results.add(boost);
                // The total is Integer.MAX_VALUE because the number of matches is not known in
                // advance; the first value is the number found so far.
                publishProgress(new ProgressInfo(++count, Integer.MAX_VALUE, boost));
            }

            // The walk continues into a directory whether or not it matched.
            scanDirectory(file);
        }
    }

    /**
     * Obtained when the task is constructed and closed by doInBackground at the end of the walk.
     */
    private ResidualDatabaseHelper scanner = ResidualDatabaseHelper.getInstance();

    @Override
    protected List<HSBoost> doInBackground(Void... params) {
        File file = Environment.getExternalStorageDirectory();
        results = new ArrayList<>();
        try {
            scanDirectory(file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                try {
                    scanner.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return results;
    }
}
