/*
 * Exposes one flag per phone maker, each true when the device brand reported by Build.BRAND
 * matches that name.
 */
package com.bravoria.util;

import android.os.Build;

public class BrandChecks {

    /**
     * Each flag is computed once at class load. The literal is the receiver, so a different case
     * such as SAMSUNG still matches, and a null brand yields false.
     */
    public static final boolean isGoogle = "Google".equalsIgnoreCase(Build.BRAND);
    public static final boolean isSamsung = "Samsung".equalsIgnoreCase(Build.BRAND);
    public static final boolean isHuawei = "Huawei".equalsIgnoreCase(Build.BRAND);
    public static final boolean isHtc = "HTC".equalsIgnoreCase(Build.BRAND);
    public static final boolean isLge = "LGE".equalsIgnoreCase(Build.BRAND);
    public static final boolean isSony = "Sony".equalsIgnoreCase(Build.BRAND);
    public static final boolean isMotorola = "Motorola".equalsIgnoreCase(Build.BRAND);
    public static final boolean isLenovo = "Lenovo".equalsIgnoreCase(Build.BRAND);
    public static final boolean isZte = "Zte".equalsIgnoreCase(Build.BRAND);
    public static final boolean isMeizu = "Meizu".equalsIgnoreCase(Build.BRAND);
    public static final boolean isXiaomi = "Xiaomi".equalsIgnoreCase(Build.BRAND);
}
