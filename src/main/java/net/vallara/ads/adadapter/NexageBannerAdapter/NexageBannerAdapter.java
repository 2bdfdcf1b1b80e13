/*
 * Loads one Millennial Media banner for a vendor request. Placement id [1] is set as the SDK's
 * site id, and placement id [0] creates an InlineAd that renders into a new FrameLayout. On a
 * successful request, both the InlineAd and the container go to a new NexageBannerAd, and the
 * adapter drops its own references to them. SDK calls and writes to these fields are posted to the
 * main looper so they run in the order they were posted. The static initializeSDK first checks
 * that the SDK class can be loaded and that the API level is at least 16, then initializes the SDK
 * once per process.
 */
package net.vallara.ads.adadapter.NexageBannerAdapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMSDK;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.Adapter;
import net.vallara.ads.base.BannerVendorRequest;
import net.vallara.ads.base.VendorRequest;
import net.vallara.common.utils.ErrorInfo;
import com.tormerio.commons.utils.Logger;

public class NexageBannerAdapter extends Adapter {

    private static final String TAG = NexageBannerAdapter.class.getSimpleName();
    // init nexage sdk
    private static boolean initialized = false;

    /**
     * Holds the in-flight ad between createInstance and the handoff or release. The success step
     * treats null here as a cancelled load.
     */
    private InlineAd inlineAd;
    // ad 容器
    private FrameLayout container;

    /**
     * Bound to the main looper, so every posted load step and release step runs on the UI thread
     * in the order it was posted.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public NexageBannerAdapter(Context paramContext, VendorRequest vendorRequest) {
        super(paramContext, vendorRequest);
    }

    /**
     * Returns true only when the SDK class loads and the device runs API level 16 or higher.
     */
    public static boolean initSDK(Context paramContext) {
        boolean bool = false;
        // the Nexage (Millennial Media) SDK may be missing from the build
        try {
            // A missing class surfaces as a NoClassDefFoundError, which is an Error and not an
            // Exception, so the catch below must catch Error.
            MMSDK.class.getName();
        } catch (Error e) {
            return bool;
        }
        // For example, API 15 logs the warning and returns false, while API 16 returns true.
        if (Build.VERSION.SDK_INT < 16) {
            Logger.warn("AcbAds", "Failed to Create Ad, The Android version wasn't supported! Mopub support version is 16");
        } else {
            bool = true;
        }
        return bool;
    }

    // 初始化SDK
    public static void initializeSDK(final Application application, final Runnable callback) {
        if (initialized) {
            // On the already-initialized path the callback runs synchronously on the caller's
            // thread.
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // When the SDK is unavailable, this returns without running the callback.
        if (!initSDK(application)) {
            return;
        }

        // new Handler() binds to the calling thread's looper, so the callback is later posted back
        // to the caller's thread. The caller's thread must therefore have a Looper.
        final Handler handler = new Handler();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked again inside the task because two calls can both pass the
                // first check before either task runs. The flag is set before initialize, so an
                // exception thrown by initialize does not lead to a second attempt.
                if (!initialized) {
                    try {
                        initialized = true;
                        MMSDK.initialize(application);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Logger.debug(NexageBannerAdapter.class.getName(), "init Nexage SDK") ;
                }
                if (callback != null) {
                    handler.post(callback);
                }
            }
        });

    }

    @Override
    public void configureCachePolicy() {
        vendorRequest.setCacheConfig(60 * 60, 20, 5);
    }

    @Override
    public void loadAd() {
        // At least two ids are needed: [0] for the inline placement and [1] for the site id. For
        // example, a request with a single id fails with code 12.
        if (vendorRequest.getPlacementIds().length <= 1) {
            Logger.error(TAG, "onLoad() must have 2 plamentIds");
            notifyFailure(new ErrorInfo(12, "App id not set"));
            return;
        }

        if (!(context instanceof Activity)) {
            notifyFailure(new ErrorInfo(6, "context should be activity"));
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                AppInfo appInfo = new AppInfo();
                // The site id is set globally through MMSDK.setAppInfo before every request, so
                // the most recent load decides it.
                appInfo.setSiteId(vendorRequest.getPlacementIds()[1]);
                try {
                    MMSDK.setAppInfo(appInfo);
                } catch (Exception e) {
                    notifyFailure(new ErrorInfo(1, e.getMessage()));
                    return;
                }

                container = new FrameLayout(context);
                try {
                    inlineAd = InlineAd.createInstance(vendorRequest.getPlacementIds()[0], container);
                } catch (Exception e) {
                    notifyFailure(new ErrorInfo(1, e.getMessage()));
                    return;
                }
                if (inlineAd == null) {
                    notifyFailure(new ErrorInfo(1, "create inlineAd instance fail"));
                    return;
                }

                inlineAd.setListener(new InlineAd.InlineListener() {
                    @Override
                    public void onAdLeftApplication(InlineAd inlineAd) {
                    }

                    @Override
                    public void onClicked(InlineAd inlineAd) {
                    }

                    @Override
                    public void onCollapsed(InlineAd inlineAd) {
                    }

                    @Override
                    public void onExpanded(InlineAd inlineAd) {
                    }

                    @Override
                    public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus) {
                        notifyFailure(new ErrorInfo(6, "Nexage SDK load fail :" + inlineErrorStatus.getDescription()));
                    }

                    @Override
                    public void onRequestSucceeded(InlineAd ad) {
                        // Posted back to the main thread and rechecked there, because release may
                        // null the fields between the SDK's callback and this step. In that case
                        // the load reports a cancel failure.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (container == null || inlineAd == null) {
                                    notifyFailure(new ErrorInfo(1, "Nexage Load Fail : Cancel"));
                                    return;
                                }
                                List<net.vallara.ads.base.Ad2> ads = new ArrayList<>();

                                // Uses the inlineAd field rather than the callback's argument and
                                // hands the container over as the ad's view.
                                NexageBannerAd ad = new NexageBannerAd(vendorRequest, inlineAd, container);
                                ads.add(ad);
                                // Clearing the fields gives the NexageBannerAd ownership, so a
                                // later release of this adapter cannot remove the listener the ad
                                // installed.
                                container = null;
                                inlineAd = null;

                                notifySuccess(ads);

                            }
                        });
                    }

                    @Override
                    public void onResize(InlineAd inlineAd, int i, int i1) {

                    }

                    @Override
                    public void onResized(InlineAd inlineAd, int i, int i1, boolean b) {

                    }
                });

                InlineAd.InlineAdMetadata adMetadata = new InlineAd.InlineAdMetadata();
                // The vendor request must be a BannerVendorRequest. Its banner width and height
                // become the requested AdSize.
                BannerVendorRequest request = (BannerVendorRequest) NexageBannerAdapter.this.vendorRequest;
                adMetadata.setAdSize(new InlineAd.AdSize(request.getBannerSize().getWidth(), request.getBannerSize().getHeight()));
                inlineAd.request(adMetadata);
            }
        });
    }

    @Override
    public void release() {
        super.release();
        // Posted so that it runs after any queued load step. Removing the listener stops later SDK
        // callbacks from reaching this adapter.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                container = null;
                if (inlineAd != null) {
                    inlineAd.setListener(null);
                    inlineAd = null;
                }
            }
        });
    }

    @Override
    protected boolean supportsRefresh() {
        return true;
    }
}
