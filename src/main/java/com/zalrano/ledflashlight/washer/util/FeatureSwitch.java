package com.zalrano.ledflashlight.washer.util;

import android.text.TextUtils;

public class FeatureSwitch {

    /**
     * @return 是否为 bright 或 simple 样式
     */
    public static boolean isBrightOrSimpleStyle() {
        // Compares fixed literals, so the result is the same on every call.
        return TextUtils.equals("spot", "bright")
                || TextUtils.equals("spot", "simple");
    }

    /**
     * Whether the autopilot topic asks for the close button to be shown clearly.
     */
    public static boolean isCloseButtonClear() {
        // false is passed as the default for this topic and key.
        return com.bravoria.autopilot.VariationReader.getBoolean("topic-1508402856533", "show_close_btn_clearly", false);
    }
}
