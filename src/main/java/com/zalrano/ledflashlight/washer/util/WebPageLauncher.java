/*
 * Wraps startActivity so callers get a boolean instead of an exception; the helper methods only
 * build an implicit intent and pass it to open().
 */
package com.zalrano.ledflashlight.washer.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Starts web pages and the system apps that the lock screen opens, without failing when none answers.
 */
public class WebPageLauncher {
    /** Starts the intent; false when no activity answers it. */
    public static boolean open(Context context, Intent intent) {
        // Starting an activity from a non-Activity context, such as an Application or Service,
        // needs FLAG_ACTIVITY_NEW_TASK; the flag is added to the caller's own intent object.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** Opens the web page at the URL. */
    public static boolean openUrl(Context context, String url) {
        return open(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the dialer. */
    public static boolean launchPhone(Context context) {
        return open(context, new Intent(Intent.ACTION_DIAL));
    }

    /** Opens the camera. */
    public static boolean launchCamera(Context context) {
        return open(context, new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
    }
}
