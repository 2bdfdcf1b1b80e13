/*
 * Turns FontFamily constants into typefaces: the family name is read from the constant's string
 * resource and passed to Typeface.create with a style. A null family gives a null typeface.
 */
package com.tormerio.chargingreport.utils;

import android.graphics.Typeface;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.chargingreport.R;

public class FontUtils {

    /**
     * Font families, each resolved through a string resource holding the family name.
     */
    public enum FontFamily {

        ROBOTO_LIGHT(0, R.string.roboto_light),
        ROBOTO_REGULAR(1, R.string.roboto_regular),
        ROBOTO_MEDIUM(2, R.string.roboto_medium),
        ROBOTO_THIN(3, R.string.roboto_thin),
        ROBOTO_CONDENSED(4, R.string.roboto_condensed);

        private int index;
        private int nameResId;

        FontFamily(int index, int nameResId) {
            this.index = index;
            this.nameResId = nameResId;
        }

        /**
         * Linear search over the constants; returns the first one whose resource ID matches, or
         * null when none does.
         */
        public static FontFamily fromNameResId(int nameResId) {
            FontFamily fontFamily = null;
            for (FontFamily f : FontFamily.values()) {
                if (f.getNameResId() == nameResId) {
                    fontFamily = f;
                    break;
                }
            }
            return fontFamily;
        }

        int getNameResId() {
            return nameResId;
        }
    }

    public static Typeface createTypeface(FontFamily family, int style) {
        if (family != null) {
            String name = HSApplication.getAppContext().getString(family.getNameResId());
            // style takes the Typeface style constants, such as Typeface.BOLD.
            return Typeface.create(name, style);
        } else {
            return null;
        }
    }

}
