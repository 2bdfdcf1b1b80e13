/*
 * Keeps one shared set of decoded skin bitmaps and layout numbers for the washer panel. A caller
 * gets the instance, then calls one loadLayout method with Resources and decode Options. That
 * method decodes every bitmap field and writes every size and position field. It also writes
 * AppConstants.offsetX, offsetY and bgWidth, so the most recent loader decides both this object's
 * state and those shared statics. getDigitBitmap then picks one of the ten digit bitmaps for
 * drawing.
 */
package com.ralraria.led;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormerio.commons.utils.Logger;
import com.sunspotmix.torch.R;

/**
 * Singleton that manages washer panel skin resources.
 * Contains bitmap references and layout parameters for the different background variants.
 */
public class WasherLedSkin {
    /**
     * Null until the first getInstance call. Being static, it is shared by every caller in the
     * process.
     */
    private static WasherLedSkin instance = null;

    /**
     * Sizes are ints while positions are floats. Digits are 40x40 in the 8, 85 and 6 variants,
     * 17x24 in variant 4, and 55x79 in the three larger variants.
     */
    public int switchWidth;
    public int switchHeight;
    public int digitWidth;
    public int digitHeight;
    /**
     * Every loader writes 0 here again, so these stay 0 unless outside code changes the public
     * fields.
     */
    public float shadowX = 0;
    public float shadowY = 0;

    /**
     * In each loader, viewWidth is set to the same value as screenWidth: 480, 320, 720 or 768.
     */
    public float viewWidth;
    public float viewHeight;
    public float screenWidth;
    /**
     * Width of the skin background as used for switchX. It is a float and is separate from the int
     * AppConstants.bgWidth.
     */
    public float bgWidth;
    public float bgHeight;
    public float switchX;
    public float switchY;
    public float knobX;
    public float knobY;
    public float knobHeight;

    /**
     * All bitmaps are null until a loader runs. BitmapFactory.decodeResource returns null when an
     * image cannot be decoded, so a field can also be null after loading.
     */
    public Bitmap background;
    public Bitmap digit0, digit1, digit2, digit3, digit4;
    public Bitmap digit5, digit6, digit7, digit8, digit9;
    public Bitmap switchImage;
    public Bitmap knobOffLeft, knobOffRight;
    public Bitmap knobOnLeft, knobOnRight;
    public Bitmap knobShadow;

    /**
     * Private, so getInstance is the only way to get an object.
     */
    private WasherLedSkin() {
    }

    /**
     * Only creation is synchronized, so two threads cannot make two instances. The loaders and
     * field reads take no lock.
     */
    public static synchronized WasherLedSkin getInstance() {
        if (instance == null) {
            instance = new WasherLedSkin();
        }
        return instance;
    }

    /**
     * Get the digit bitmap for a given number (0-9); any other number gives the 0 bitmap.
     */
    public Bitmap getDigitBitmap(int digit) {
        // A number outside 0 to 9 falls to digit0; for example, 12 gives the 0 bitmap, not 2, so
        // callers must split multi-digit values. Before any loader runs, every case returns null.
        switch (digit) {
            case 0: return digit0;
            case 1: return digit1;
            case 2: return digit2;
            case 3: return digit3;
            case 4: return digit4;
            case 5: return digit5;
            case 6: return digit6;
            case 7: return digit7;
            case 8: return digit8;
            case 9: return digit9;
            default: return digit0;
        }
    }

    // ========================================================================
    // Layout loading methods, one per background variant
    // ========================================================================

    /**
     * Load the washer_led_bg_85 layout resources.
     */
    public void loadLayout85(Resources res, BitmapFactory.Options opts) {
        // This variant uses the bg_85 background but the same _8 digit, switch and knob images as
        // loadLayout8.
        background = BitmapFactory.decodeResource(res, R.drawable.washer_led_bg_85, opts);
        digit0 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_0_8, opts);
        digit1 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_1_8, opts);
        digit2 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_2_8, opts);
        digit3 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_3_8, opts);
        digit4 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_4_8, opts);
        digit5 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_5_8, opts);
        digit6 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_6_8, opts);
        digit7 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_7_8, opts);
        digit8 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_8_8, opts);
        digit9 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_9_8, opts);
        // bgWidth must be set before switchX, because switchX is computed from it.
        bgWidth = 220;
        bgHeight = 281;
        digitWidth = 40;
        digitHeight = 40;
        switchImage = BitmapFactory.decodeResource(res, R.drawable.washer_led_switch_8, opts);
        // 220 - 48 gives a switchX of 172.
        switchX = (bgWidth - 48);
        // switchY is a fixed literal, not derived from bgHeight (511 against 281).
        switchY = 511;
        switchWidth = 140;
        switchHeight = 140;
        knobOffLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_8_left, opts);
        knobOffRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_8_right, opts);
        knobOnLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_8_left, opts);
        knobOnRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_8_right, opts);
        knobShadow = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_shadow_8, opts);
        // knobX is a fixed negative literal in every variant and is not computed from other
        // fields.
        knobX = -1798;
        knobY = 0;
        viewWidth = 480;
        viewHeight = 200;
        // knobHeight is 201, one more than viewHeight.
        knobHeight = 201;
        screenWidth = 480;
        shadowX = 0;
        shadowY = 0;
        // These writes go to app-wide statics. offsetX works out to -97, and the same three values
        // are written by loadLayout8.
        AppConstants.offsetY = 169;
        AppConstants.bgWidth = 1521;
        AppConstants.offsetX = -98 + 1;
    }

    /**
     * Load the washer_led_bg_8 layout resources.
     */
    public void loadLayout8(Resources res, BitmapFactory.Options opts) {
        // Identical to loadLayout85 except for the bg_8 background, bgWidth 221, bgHeight 285 and
        // the switch offset.
        background = BitmapFactory.decodeResource(res, R.drawable.washer_led_bg_8, opts);
        digit0 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_0_8, opts);
        digit1 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_1_8, opts);
        digit2 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_2_8, opts);
        digit3 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_3_8, opts);
        digit4 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_4_8, opts);
        digit5 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_5_8, opts);
        digit6 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_6_8, opts);
        digit7 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_7_8, opts);
        digit8 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_8_8, opts);
        digit9 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_9_8, opts);
        bgWidth = 221;
        bgHeight = 285;
        digitWidth = 40;
        digitHeight = 40;
        switchImage = BitmapFactory.decodeResource(res, R.drawable.washer_led_switch_8, opts);
        // 221 - 49 gives 172, the same switchX as loadLayout85, even though bgWidth differs by
        // one.
        switchX = (bgWidth - 49);
        switchY = 511;
        switchWidth = 140;
        switchHeight = 140;
        knobOffLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_8_left, opts);
        knobOffRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_8_right, opts);
        knobOnLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_8_left, opts);
        knobOnRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_8_right, opts);
        knobShadow = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_shadow_8, opts);
        knobX = -1798;
        knobY = 0;
        viewWidth = 480;
        viewHeight = 200;
        knobHeight = 201;
        screenWidth = 480;
        shadowX = 0;
        shadowY = 0;
        AppConstants.offsetY = 169;
        AppConstants.bgWidth = 1521;
        AppConstants.offsetX = -98 + 1;
    }

    /**
     * Load the washer_led_bg_6 layout resources.
     */
    public void loadLayout6(Resources res, BitmapFactory.Options opts) {
        // Every image in this variant uses the _6 resources. The switch is higher (426) and the
        // view lower (173) than in the _8 variants.
        background = BitmapFactory.decodeResource(res, R.drawable.washer_led_bg_6, opts);
        digit0 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_0_6, opts);
        digit1 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_1_6, opts);
        digit2 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_2_6, opts);
        digit3 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_3_6, opts);
        digit4 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_4_6, opts);
        digit5 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_5_6, opts);
        digit6 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_6_6, opts);
        digit7 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_7_6, opts);
        digit8 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_8_6, opts);
        digit9 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_9_6, opts);
        bgWidth = 224;
        bgHeight = 243;
        digitWidth = 40;
        digitHeight = 40;
        switchImage = BitmapFactory.decodeResource(res, R.drawable.washer_led_switch_6, opts);
        // 224 - 52 gives a switchX of 172 again.
        switchX = (bgWidth - 52);
        switchY = 426;
        switchWidth = 140;
        switchHeight = 140;
        knobOffLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_6_left, opts);
        knobOffRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_6_right, opts);
        knobOnLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_6_left, opts);
        knobOnRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_6_right, opts);
        // Both knobX (-1560) and knobHeight (171) are smaller than the 480-wide _8 values of -1798
        // and 201.
        knobX = -1560;
        knobY = 0;
        viewWidth = 480;
        viewHeight = 173;
        // The shadow is decoded after the view sizes here, but no value in this method depends on
        // another decode, so the order has no effect.
        knobShadow = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_shadow_6, opts);
        // knobHeight is 171, two below viewHeight, whereas the _8 variants have it one above.
        knobHeight = 171;
        screenWidth = 480;
        shadowX = 0;
        shadowY = 0;
        // offsetY (168) and AppConstants.bgWidth (1512) differ slightly from the _8 variants, but
        // offsetX is still -98 + 1 = -97.
        AppConstants.offsetY = 168;
        AppConstants.bgWidth = 1512;
        AppConstants.offsetX = -98 + 1;
    }

    /**
     * Load the washer_led_bg_4 layout resources.
     */
    public void loadLayout4(Resources res, BitmapFactory.Options opts) {
        // The smallest variant: the view and screen are 320 wide and every image uses the _4
        // resources.
        background = BitmapFactory.decodeResource(res, R.drawable.washer_led_bg_4, opts);
        digit0 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_0_4, opts);
        digit1 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_1_4, opts);
        digit2 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_2_4, opts);
        digit3 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_3_4, opts);
        digit4 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_4_4, opts);
        digit5 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_5_4, opts);
        digit6 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_6_4, opts);
        digit7 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_7_4, opts);
        digit8 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_8_4, opts);
        digit9 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_9_4, opts);
        bgWidth = 152;
        bgHeight = 177;
        // Only this variant has non-square digits, at 17x24.
        digitWidth = 17;
        digitHeight = 24;
        switchImage = BitmapFactory.decodeResource(res, R.drawable.washer_led_switch_4, opts);
        // 152 - 37 gives a switchX of 115.
        switchX = (bgWidth - 37);
        switchY = 307;
        // The switch is 92 square here, against 140 in the 480-wide variants and 210 in the larger
        // ones.
        switchWidth = 92;
        switchHeight = 92;
        knobOffLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_4_left, opts);
        knobOffRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_4_right, opts);
        knobOnLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_4_left, opts);
        knobOnRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_4_right, opts);
        knobShadow = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_shadow_4, opts);
        knobX = -1012;
        knobY = 0;
        viewWidth = 320;
        viewHeight = 135;
        knobHeight = 135;
        screenWidth = 320;
        shadowX = 0;
        shadowY = 0;
        AppConstants.offsetY = 111;
        AppConstants.bgWidth = 999;
        // offsetX works out to -65, the only variant below -97 in magnitude.
        AppConstants.offsetX = -64 - 1;
    }

    /**
     * Load the washer_led_bg_10 layout resources.
     */
    public void loadLayout720x1280(Resources res, BitmapFactory.Options opts) {
        // Only this loader logs, and it does so before any decoding.
        Logger.debug("OOM-debug-3f289fwe", "load720to1280");
        background = BitmapFactory.decodeResource(res, R.drawable.washer_led_bg_10, opts);
        digit0 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_0_10, opts);
        digit1 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_1_10, opts);
        digit2 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_2_10, opts);
        digit3 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_3_10, opts);
        digit4 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_4_10, opts);
        digit5 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_5_10, opts);
        digit6 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_6_10, opts);
        digit7 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_7_10, opts);
        digit8 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_8_10, opts);
        digit9 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_9_10, opts);
        // The 334x472 background and 55x79 digits are shared with loadLayout11.
        bgWidth = 334;
        bgHeight = 472;
        digitWidth = 55;
        digitHeight = 79;
        switchImage = BitmapFactory.decodeResource(res, R.drawable.washer_led_switch_10, opts);
        // 334 - 77 gives a switchX of 257.
        switchX = (bgWidth - 77);
        switchY = 794;
        switchWidth = 210;
        switchHeight = 210;
        knobOffLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_10_left, opts);
        knobOffRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_10_right, opts);
        knobOnLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_10_left, opts);
        knobOnRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_10_right, opts);
        knobShadow = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_shadow_10, opts);
        // For the 720-wide view, knobX is -2579 and knobHeight equals viewHeight at 356.
        knobX = -2579;
        knobY = 0;
        viewWidth = 720;
        viewHeight = 356;
        knobHeight = 356;
        screenWidth = 720;
        shadowX = 0;
        shadowY = 0;
        AppConstants.offsetY = 260;
        AppConstants.bgWidth = 2394;
        // offsetX works out to -146, and these three values are repeated by loadLayout11 and
        // loadLayout1184x768.
        AppConstants.offsetX = -96 - 50;
    }

    /**
     * Load the washer_led_bg_11 layout resources.
     */
    public void loadLayout11(Resources res, BitmapFactory.Options opts) {
        // The same as loadLayout720x1280 except for the bg_11 background and the missing log line;
        // every other image and number matches.
        background = BitmapFactory.decodeResource(res, R.drawable.washer_led_bg_11, opts);
        digit0 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_0_10, opts);
        digit1 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_1_10, opts);
        digit2 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_2_10, opts);
        digit3 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_3_10, opts);
        digit4 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_4_10, opts);
        digit5 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_5_10, opts);
        digit6 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_6_10, opts);
        digit7 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_7_10, opts);
        digit8 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_8_10, opts);
        digit9 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_9_10, opts);
        bgWidth = 334;
        bgHeight = 472;
        digitWidth = 55;
        digitHeight = 79;
        switchImage = BitmapFactory.decodeResource(res, R.drawable.washer_led_switch_10, opts);
        // 334 - 77 gives 257, as in loadLayout720x1280.
        switchX = (bgWidth - 77);
        switchY = 794;
        switchWidth = 210;
        switchHeight = 210;
        knobOffLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_10_left, opts);
        knobOffRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_10_right, opts);
        knobOnLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_10_left, opts);
        knobOnRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_10_right, opts);
        knobShadow = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_shadow_10, opts);
        knobX = -2579;
        knobY = 0;
        viewWidth = 720;
        viewHeight = 356;
        knobHeight = 356;
        screenWidth = 720;
        shadowX = 0;
        shadowY = 0;
        AppConstants.offsetY = 260;
        AppConstants.bgWidth = 2394;
        AppConstants.offsetX = -96 - 50;
    }

    /**
     * Load the washer_led_bg_1184_768 layout resources.
     */
    public void loadLayout1184x768(Resources res, BitmapFactory.Options opts) {
        // Uses the _10 digit, switch and knob images with its own 1184_768 background, and sets a
        // wider 768 view.
        background = BitmapFactory.decodeResource(res, R.drawable.washer_led_bg_1184_768, opts);
        digit0 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_0_10, opts);
        digit1 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_1_10, opts);
        digit2 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_2_10, opts);
        digit3 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_3_10, opts);
        digit4 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_4_10, opts);
        digit5 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_5_10, opts);
        digit6 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_6_10, opts);
        digit7 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_7_10, opts);
        digit8 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_8_10, opts);
        digit9 = BitmapFactory.decodeResource(res, R.drawable.washer_led_num_9_10, opts);
        // bgWidth is 344, ten more than the other _10 variants, while bgHeight stays 472.
        bgWidth = 344;
        bgHeight = 472;
        digitWidth = 55;
        digitHeight = 79;
        switchImage = BitmapFactory.decodeResource(res, R.drawable.washer_led_switch_10, opts);
        // 344 - 63 gives a switchX of 281.
        switchX = (bgWidth - 63);
        switchY = 794;
        switchWidth = 210;
        switchHeight = 210;
        knobOffLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_10_left, opts);
        knobOffRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_off_10_right, opts);
        knobOnLeft = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_10_left, opts);
        knobOnRight = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_on_10_right, opts);
        // Unlike the _10 variants, the shadow comes from the _11 resource.
        knobShadow = BitmapFactory.decodeResource(res, R.drawable.washer_led_knob_shadow_11, opts);
        // knobX is -2566, close to but not the same as the -2579 of the 720-wide variants.
        knobX = -2566;
        knobY = 0;
        viewWidth = 768;
        viewHeight = 356;
        knobHeight = 356;
        screenWidth = 768;
        shadowX = 0;
        shadowY = 0;
        // The AppConstants values match the 720-wide variants even though this view is 768 wide.
        AppConstants.offsetY = 260;
        AppConstants.bgWidth = 2394;
        AppConstants.offsetX = -96 - 50;
    }
}
