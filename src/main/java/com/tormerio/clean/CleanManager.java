/*
 * Holds one eagerly created, process-wide instance that owns a fixed set of scan and clean model
 * objects. Each model is built once together with the instance and exposed as a public field, so
 * every caller shares the same model state. The class also switches logging globally. It declares
 * the two callback interfaces through which scans report start, progress and errors, and through
 * which boost work reports each processed item and the final list.
 */
package com.tormerio.clean;

import com.tormerio.clean.model.AccessibilityPrimaryCleaner;
import com.tormerio.clean.model.AccessibilitySecondaryCleaner;
import com.tormerio.clean.model.AppInfoScanner;
import com.tormerio.clean.model.ExternalCacheCleanModel;
import com.tormerio.clean.model.FileCleanModel;
import com.tormerio.clean.model.FileScanModel;
import com.tormerio.clean.model.JunkCleanModel;
import com.tormerio.clean.model.JunkScanModel;
import com.tormerio.clean.model.MemoryBoostModel;
import com.tormerio.clean.model.MemoryCleanModel;
import com.tormerio.clean.model.ResidualJunkCleanModel;
import com.tormerio.clean.model.ResidualJunkScanModel;
import com.tormerio.clean.utils.LogUtils;

import java.util.List;

public class CleanManager {

    /**
     * Created during class initialization, so getInstance never returns null and needs no locking.
     */
    private static final CleanManager INSTANCE = new CleanManager();

    public MemoryBoostModel residualModel = new MemoryBoostModel();
    public MemoryCleanModel scanModel = new MemoryCleanModel();
    public JunkCleanModel memoryModel = new JunkCleanModel();
    public ExternalCacheCleanModel processModel = new ExternalCacheCleanModel();
    public ResidualJunkCleanModel notificationModel = new ResidualJunkCleanModel();

    public ResidualJunkScanModel accessibilityModel = new ResidualJunkScanModel();
    public JunkScanModel cacheModel = new JunkScanModel();

    public FileScanModel mediaModel = new FileScanModel();
    public FileCleanModel storageModel = new FileCleanModel();
    public AppInfoScanner configModel = new AppInfoScanner();

    public AccessibilitySecondaryCleaner boostModel = new AccessibilitySecondaryCleaner();
    public AccessibilityPrimaryCleaner boostScanner = new AccessibilityPrimaryCleaner();

    /**
     * Private so that the single instance above is the only one.
     */
    private CleanManager() {
    }

    public static CleanManager getInstance() {
        return INSTANCE;
    }

    /**
     * Writes a static flag on LogUtils, so the setting affects every LogUtils caller in the
     * process, not just this manager.
     */
    public void setLogEnabled(final boolean enabled) {
        LogUtils.enabled = enabled;
    }

    public interface ScanCallback {

        void onStart();

        void onProgress(int progress, int total, String message);

        void onError(String message);
    }

    public interface BoostListener {

        void onItemProcessed(int progress, int total, HSBoost item);

        void onFinished(List<HSBoost> scanned, long apkSize);
    }

}
