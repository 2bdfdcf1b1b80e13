/*
 * A thin wrapper whose one method passes the bytes and flags straight to android.util.Base64; the
 * private constructor keeps it from being instantiated.
 */
package net.vallara.common.utils;

import android.util.Base64;

/**
 * Base64 for SDKs before android.util.Base64 (API 8); every SDK this app runs on (minSdk 16) has
 * it, so the work is handed to it.
 */
public final class Base64Compat {

    private Base64Compat() {
    }

    /** Encodes the bytes as android.util.Base64 does with the same flags. */
    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
