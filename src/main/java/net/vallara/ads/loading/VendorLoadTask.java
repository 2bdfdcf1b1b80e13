/*
 * Wraps a SingleVendorLoader in an AdTask and turns its outcome into one Callback.onResult call:
 * ads with a null error on success, or null ads with the error on failure. The callback is cleared
 * after it fires and on cancel, so it fires at most once and never after cancel.
 */
package net.vallara.ads.loading;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.VendorRequest;
import net.vallara.ads.common.task.AdTask;
import net.vallara.common.utils.ErrorInfo;

public class VendorLoadTask extends AdTask {
    private Callback callback;

    protected VendorLoadTask(Context context, VendorRequest request) {
        super(new SingleVendorLoader(context, request));
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        if (callback != null) {
            callback.onResult(((SingleVendorLoader) getTask()).getAds(), null);
            callback = null;
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onLoadFailed(ErrorInfo error) {
        super.onLoadFailed(error);
        if (callback != null) {
            callback.onResult(null, error);
            callback = null;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (callback != null) {
            callback = null;
        }
    }

    public interface Callback {
        void onResult(List<Ad> ads, ErrorInfo error);
    }
}
