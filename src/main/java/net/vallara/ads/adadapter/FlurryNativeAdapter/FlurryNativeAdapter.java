/*
 * Starts FlurryAgent once per process and fetches native ads one at a time. initializeSDK reads
 * the Flurry key from config on workerHandler, sets the static initialized flag only when a key is
 * found, and posts the completion task back to the thread that called it. onLoad builds a
 * FlurryAdNative for the first placement id, and the shared listener wraps each fetched ad in a
 * FlurryNativeAd. That listener also remembers the last one so that later clicks can be forwarded
 * to it.
 */
package net.vallara.ads.adadapter.FlurryNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.Adapter;
import net.vallara.ads.base.VendorRequest;
import net.vallara.ads.base.config.ConfigFacade;
import net.vallara.common.utils.ErrorInfo;
import com.tormerio.commons.utils.Logger;

public class FlurryNativeAdapter extends Adapter {
    private static String logTag = "FlurryNativeAdapter";

    /**
     * Static and shared by every instance. It is set only after a non-empty key is found and
     * FlurryAgent.init is called on the worker thread.
     */
    private static boolean initialized = false;

    private FlurryAdNative flurryAd;

    public FlurryNativeAdapter(Context context, VendorRequest request) {
        super(context, request);
    }

    public static boolean initSDK(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
            Logger.info(logTag, "create Ad, FlurryNative, SDK_INT < JELLY_BEAN, Return false!");
            return false;
        }
        return true;
    }

    /**
     * If already initialized, the task runs right away on the caller's thread. If the device fails
     * initSDK, the method returns without ever running the task. Otherwise the task is posted
     * after the worker step, even when no key was found, so its running does not mean
     * initialization succeeded.
     */
    public static void initializeSDK(final Application application, final Runnable completeTask) {
        if (initialized) {
            if (completeTask != null) {
                completeTask.run();
            }
            return ;
        }

        if (!initSDK(application)) return ;

        // Created on the calling thread, so the completion task runs back on that thread's Looper;
        // the caller needs a Looper for this to work.
        final Handler handler = new Handler();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker, because two calls can both see initialized false
                // before either worker step runs.
                if (!initialized) {
                    String flurryKey = ConfigFacade.getString(new String[] {"adAdapter", "flurrynative", "flurrykey"});
                    if (TextUtils.isEmpty(flurryKey)) {
                        // Fall back to the camel-case key name
                        flurryKey = ConfigFacade.getString(new String[] {"adAdapter", "flurrynative", "flurryKey"});
                    }

                    if (TextUtils.isEmpty(flurryKey)) {
                        Logger.error("FlurryLogger", "Flurry key is empty");
                    } else {
                        initialized = true;
                        Logger.debug(FlurryNativeAdapter.class.getName(), "FlurryAgent init with flurrykey");
                        FlurryAgent.init(application.getApplicationContext(), flurryKey);
                    }
                }

                if (completeTask != null) {
                    handler.post(completeTask);
                }
            }
        });
    }

    @Override
    protected boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setupCacheConfig() {
        // Flurry uses setCacheLimits with three values, where the Facebook adapter calls
        // setCacheConfig.
        vendorRequest.setCacheLimits(3600, 4, 1);
    }

    @Override
    public void onLoad() {
        if (!(vendorRequest.getPlacementIds().length > 0)) {
            Logger.warn("AcbAds", "Flurry Native adapter must have PlamentId");
            notifyLoadFailed(new ErrorInfo(12, "App id not set"));

        } else {
            // The field is replaced on each load, and the shared adListener is attached before
            // fetchAd starts the request.
            flurryAd = new FlurryAdNative(context, vendorRequest.getPlacementIds()[0]);
            flurryAd.setListener(adListener);
            flurryAd.fetchAd();
        }
    }

    @Override
    public void release() {
        super.release();
        // Non-null only while a fetch is pending or has failed, because onFetched clears it when
        // it hands the ad to a FlurryNativeAd.
        if (flurryAd != null) {
            flurryAd.destroy();
        }
    }

    private FlurryAdNativeListener adListener = new FlurryAdNativeListener() {
        // Only the most recently fetched ad receives clicks; each fetch replaces it.
        FlurryNativeAd lastAd;

        @Override
        public void onFetched(FlurryAdNative flurryAdNative) {
            if (flurryAdNative == null) {
                Logger.info(logTag, "onFetched(), Load Success, But The ad is Null, Return!");
                notifyLoadFailed(new ErrorInfo(3, "Flurry Native ad is null"));
            } else {
                Logger.info(logTag, "onFetched(), Load Success, Flurry Native ad!");
                // Clearing the field passes ownership of the fetched ad to the new FlurryNativeAd,
                // which destroys it in onRelease, so release here leaves it alone.
                flurryAd = null;//Reset for next load
                lastAd = new FlurryNativeAd(vendorRequest, flurryAdNative, context);
                List<AdItem> rst = new ArrayList<AdItem>();
                rst.add(lastAd);

                notifyLoadSucceeded(rst);
            }
        }

        @Override
        public void onError(FlurryAdNative flurryAdNative, FlurryAdErrorType flurryAdErrorType, int i) {

            // Only fetch errors fail the load; other error types are ignored, and the numeric code
            // is appended to the message.
            if (flurryAdErrorType == FlurryAdErrorType.FETCH) {
                notifyLoadFailed(new ErrorInfo(6, "Flurry Native ad error : " + i));
            }
        }

        @Override
        public void onImpressionLogged(FlurryAdNative flurryAdNative) {

        }

        @Override
        public void onClicked(FlurryAdNative flurryAdNative) {
            // A click before any fetch finishes is dropped, since lastAd is still null.
            if (lastAd != null) {
                lastAd.onClicked();
            }
        }

        @Override
        public void onShowFullscreen(FlurryAdNative flurryAdNative) {

        }

        @Override
        public void onCloseFullscreen(FlurryAdNative flurryAdNative) {

        }

        @Override
        public void onAppExit(FlurryAdNative flurryAdNative) {

        }

        @Override
        public void onExpanded(FlurryAdNative flurryAdNative) {

        }

        @Override
        public void onCollapsed(FlurryAdNative flurryAdNative) {

        }
    };
}
