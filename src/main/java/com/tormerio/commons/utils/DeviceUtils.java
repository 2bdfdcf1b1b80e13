/*
 * Returns facts about the device straight from android.os.Build, with no caching or formatting.
 */
package com.tormerio.commons.utils;

import android.os.Build;

/**
 * Facts about the device.
 */
public class DeviceUtils {

    /** The device's model name, as Build.MODEL gives it. */
    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
