/*
 * Client-side cleaner that asks the service to clear app caches. connect and startPrimaryCleaning
 * pass the whole package list to service.launchClearCache in one call and relay its completion,
 * progress and failure to this object's own callbacks. cancel stops locally first and then asks
 * the service to cancel.
 */
package com.tormerio.clean.model;

import android.annotation.TargetApi;
import android.os.Build;

import com.tormerio.clean.IAccessibilityListener;
import com.tormerio.clean.service.acc.clearcache.PrimaryAccessibilityService;
import com.tormerio.clean.utils.LogUtils;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AccessibilityPrimaryCleaner extends AccessibilityCleaner {
    public AccessibilityPrimaryCleaner() {
        // Uses PrimaryAccessibilityService for its own package-by-package runs through
        // AccessibilityCleaner.
        super(new PrimaryAccessibilityService());
    }


    @Override
    public void connect() {
        startPrimaryCleaning(pkgList);
    }


    public void startPrimaryCleaning(final List<String> list) {
        pkgList = list;
        super.connect();
        if ((service != null) && (!tryBegin())) {
            try {
                // list must be non-null here, because its size is logged before the call.
                LogUtils.info("startInMultiProcess:" + list.size() + " " + list.toString());
                service.launchClearCache(list, new IAccessibilityListener.Stub() {
                    @Override
                    public void onCompleted() {
                        LogUtils.debug("onCompleted");
                        notifyCompleted();
                    }

                    @Override
                    public void onProgress(int seq, int total, String text) {

                        notifyProgress(seq, total, text);
                    }

                    @Override
                    public void onFailed(String msg) {
                        notifyFailed(msg);
                    }
                });
            } catch (Exception e) {
                // Any exception is only logged, so the callbacks then receive neither completion
                // nor failure.
                LogUtils.debug("err:" + e.getMessage());
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (service != null) {
            try {
                service.cancelClearCache();
            } catch (Exception e) {
                LogUtils.debug("err:" + e.getMessage());
            }
        }
    }

}
