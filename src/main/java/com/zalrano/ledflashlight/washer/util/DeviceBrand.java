/*
 * Computes flags for the device brand once, when the class loads, by case-insensitive comparison
 * of Build.BRAND with fixed names. Each flag is true only on an exact name match.
 */
package com.zalrano.ledflashlight.washer.util;

import android.os.Build;

public class DeviceBrand {
    public static final boolean isGoogle = "Google".equalsIgnoreCase(Build.BRAND);
    public static final boolean isSamsung = "Samsung".equalsIgnoreCase(Build.BRAND);
    /**
     * Huawei also matches on Build.MANUFACTURER, except when the brand is Google. A device with
     * brand Google and manufacturer Huawei therefore stays false here.
     */
    public static final boolean isHuawei = "Huawei".equalsIgnoreCase(Build.BRAND) || (!isGoogle && "Huawei".equalsIgnoreCase(Build.MANUFACTURER));
    public static final boolean isHtc = "HTC".equalsIgnoreCase(Build.BRAND);
    public static final boolean isLge = "LGE".equalsIgnoreCase(Build.BRAND);
    public static final boolean isSony = "Sony".equalsIgnoreCase(Build.BRAND);
    public static final boolean isMotorola = "Motorola".equalsIgnoreCase(Build.BRAND);
    public static final boolean isLenovo = "Lenovo".equalsIgnoreCase(Build.BRAND);
    public static final boolean isZte = "Zte".equalsIgnoreCase(Build.BRAND);
    public static final boolean isMeizu = "Meizu".equalsIgnoreCase(Build.BRAND);
    public static final boolean isXiaomi = "Xiaomi".equalsIgnoreCase(Build.BRAND);
    public static final boolean isTcl = "TCL".equalsIgnoreCase(Build.BRAND);
}
