// Stand-in for Facebook Audience Network 4.x (com.facebook.ads.AdError).
package com.facebook.ads;

/**
 * Why a load gave no ad.
 */
public class AdError {
    private final String message;

    /** An error with the message. */
    public AdError(String message) {
        this.message = message;
    }

    /** The error's message. */
    public String getErrorMessage() {
        return message;
    }
}
