/*
 * A one-method helper that gets the ContentResolver from AppContextHolder and turns any exception
 * from the provider call into a logged warning and a null result.
 */
package net.vallara.common.utils;

import android.net.Uri;
import android.os.Bundle;

import com.tormerio.commons.utils.Logger;

/**
 * Calls a content provider's {@code call} method through the ContentResolver.
 */
public class ProviderCallUtils {

    /** The provider's answer to the method, or null when the call fails. */
    public static Bundle call(Uri uri, String method, String arg, Bundle extras) {
        try {
            return AppContextHolder.getContext().getContentResolver().call(uri, method, arg, extras);
        } catch (Exception e) {
            Logger.warn("ProviderCallUtils", "call " + method + " on " + uri + " failed: " + e);
            // To a caller, this null looks the same as a provider that returns null for an unknown
            // method.
            return null;
        }
    }
}
