/*
 * Task that loads ads from one vendor request. onStart creates an Adapter for the request,
 * possibly after a debug-only delay. The adapter's result either finishes the task with the ads
 * kept for getAds or fails it with the adapter's error. When no adapter can be created, error 16
 * is reported through a TaskTimer instead, and cancel stops whichever adapter or timer is live.
 */
package net.vallara.ads.loading;

import android.content.Context;
import android.os.Handler;

import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.Adapter;
import net.vallara.ads.base.Tracker;
import net.vallara.ads.base.VendorRequest;
import net.vallara.ads.common.task.AbstractTask;
import net.vallara.common.task.TaskState;
import net.vallara.common.task.TaskTimer;
import net.vallara.common.utils.ErrorInfo;
import com.tormerio.commons.utils.Logger;

public class SingleVendorLoader extends AbstractTask {

    /**
     * Static, so it applies to every instance; only a positive value in debug mode delays loading,
     * in milliseconds.
     */
    private static int debugDelay = -1;
    private Context context;
    private VendorRequest vendorConfig;
    private Adapter adapter;
    private List<Ad> ads;
    private TaskTimer timer;

    public SingleVendorLoader(Context context, VendorRequest vendorConfig) {
        this.vendorConfig = vendorConfig;
        this.context = context;
    }

    @Override
    protected void onStart() {
        Logger.debug(getClass().getName(), "SingleVendor(vendor = " + vendorConfig.getVendor().getName() + ", cpm = " + vendorConfig.getCpm() + ") load onStart");
        if (Logger.isDebugMode() && debugDelay > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // cancel may run during the delay, and this check keeps a cancelled task from
                    // creating an adapter.
                    if (getState() != TaskState.CANCELED) {
                        createAdapterAndLoad();
                    }
                }
            }, debugDelay);
        } else {
            createAdapterAndLoad();
        }
    }

    private void createAdapterAndLoad() {
        adapter = Adapter.create(context, vendorConfig);
        if (adapter == null) {
            // The creation failure is reported through a timer; the null check keeps at most one
            // such timer per task.
            if (timer == null) {
                timer = new TaskTimer();
                timer.start(new Runnable() {
                    @Override
                    public void run() {
                        Tracker.logAdapterEvent("AcbAds_AdapterRequest", "create_adapter_failed", vendorConfig.getName(), vendorConfig.getTrackingInfo());
                        onLoadFailed(new ErrorInfo(16, "CreateAdapterFailed"));
                    }
                });
            }
            return;
        }
        adapter.setLoadListener(new Adapter.LoadListener() {
            @Override
            public void onLoadFinished(Adapter adapter, List<Ad> ads, ErrorInfo error) {
                if (ads != null && ads.size() > 0) {
                    Logger.debug(getClass().getName(), "SingleLoadTask(vendor = " + vendorConfig.getVendor().getName() + ", cpm = " + vendorConfig.getCpm() + ") loaded " + ads.size() + " ads");
                } else {
                    Logger.debug(getClass().getName(), "SingleLoadTask(vendor = " + vendorConfig.getVendor().getName() + ", cpm = " + vendorConfig.getCpm() + ") failed: " + (error == null ? null : error.getMessage()));
                }
                // An error takes precedence even when ads came with it; only an error-free result
                // is stored and finishes the task.
                if (error != null) {
                    onLoadFailed(error);
                } else {
                    SingleVendorLoader.this.ads = ads;
                    finish();
                }
                // The reference is dropped once the adapter has reported, so a later cancel does
                // not reach a finished adapter.
                SingleVendorLoader.this.adapter = null;
            }
        });
        adapter.load();
    }

    @Override
    public void cancel() {
        super.cancel();
        if (adapter != null) {
            adapter.cancel();
            adapter = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public List<Ad> getAds() {
        return ads;
    }
}
