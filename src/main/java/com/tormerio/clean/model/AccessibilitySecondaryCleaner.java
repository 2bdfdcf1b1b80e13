/*
 * Client-side counterpart for force-stopping apps. startSecondaryCleaning stores the list and
 * connects. When service is present and tryBegin allows, it sends the list to
 * service.launchForceStopApps and relays the results through notifyCompleted, notifyProgress and
 * notifyFailed.
 */
package com.tormerio.clean.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.RemoteException;

import com.tormerio.clean.IAccessibilityListener;
import com.tormerio.clean.service.acc.forcestop.SecondaryAccessibilityService;
import com.tormerio.clean.utils.LogUtils;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AccessibilitySecondaryCleaner extends AccessibilityCleaner {


    public AccessibilitySecondaryCleaner() {
        // Local runs use SecondaryAccessibilityService through AccessibilityCleaner's package
        // loop.
        super(new SecondaryAccessibilityService());
    }

    @Override
    public void connect() {
        // Relies on pkgList having been set earlier. Its size is logged in startSecondaryCleaning,
        // so a null list fails there.
        startSecondaryCleaning(pkgList);

    }

    public void startSecondaryCleaning(final List<String> list) {
        pkgList = list;
        super.connect();
        if ((service != null) && (!tryBegin())) {
            try {
                LogUtils.info("startInMultiProcess:" + list.size() + " " + list.toString());
                service.launchForceStopApps(list, new IAccessibilityListener.Stub() {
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
            } catch (RemoteException e) {
                // Only RemoteException is caught and logged, which leaves the callbacks without a
                // terminal event. Other exceptions propagate to the caller.
                LogUtils.debug("err:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cancel() {
        // super.cancel clears running and the callbacks first, so anything the service sends back
        // afterwards is ignored.
        super.cancel();
        if (service != null) {
            try {
                service.cancelForceStopApps();
            } catch (Exception e) {
                LogUtils.debug("err:" + e.getMessage());
            }
        }
    }

}
