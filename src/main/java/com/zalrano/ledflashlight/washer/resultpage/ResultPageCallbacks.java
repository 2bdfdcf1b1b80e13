/*
 * Declares the callback through which the result page receives its data kind and card list.
 */
package com.zalrano.ledflashlight.washer.resultpage;

import java.util.List;

class ResultPageCallbacks {

    interface ResultCallback {
        void onResult(ResultPresenter.ResultDataProvider type, List<Object> cards);
    }

}
