package com.zalrano.ledflashlight.washer.resultpage;

/**
 * The result page: what fills it.
 */
public class ResultPresenter {
    /** Where the result page's cards come from. */
    public enum ResultDataProvider {
        /** A native ad card. */
        AD
    }
}
