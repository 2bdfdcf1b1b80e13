/*
 * Forwards an ad-load event to the result callback given at construction, tagging the result with
 * the AD data kind.
 */
package com.zalrano.ledflashlight.washer.resultpage;


import com.tormerio.commons.utils.Logger;
import net.vallara.ads.base.AdItem;

public class ResultPageReporter {

    public static final String TAG = ResultPageReporter.class.getSimpleName();

    private ResultPageCallbacks.ResultCallback callback;
    private int cardCount;

    private ResultPresenter.ResultDataProvider type;

    ResultPageReporter(ResultPageCallbacks.ResultCallback callback, int cardCount) {
        this.callback = callback;
        this.cardCount = cardCount;
    }

    private void checkCardCount() {
        int count = cardCount;
    }

    public void onAdLoaded(AdItem ad) {
        checkCardCount();

        // The kind is kept in a field and the callback gets a null card list; the ad itself is
        // only logged, not passed on.
        type = ResultPresenter.ResultDataProvider.AD;
        Logger.debug(TAG, "ResultPage mType = " + type + " ad = " + ad + " cards = " + null);
        callback.onResult(type, null);
    }
}
