/*
 * Shrinks a bitmap, then applies a horizontal and a vertical box-blur pass over its pixel array,
 * writing the result back into the small mutable copy it returns.
 */
package com.bravoria.chargingad.util;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap cheaply: scales it down, then box-blurs it horizontally and vertically.
 */
public class BitmapBlur {

    /** A copy of the bitmap shrunk by scaleDown (at least 1) and blurred with the radius in pixels of the small copy. */
    public static Bitmap blurScaled(Bitmap source, int radius, int scaleDown) {
        int scale = Math.max(1, scaleDown);
        // The floor of 1 keeps tiny sources valid: a width of 3 scaled down by 4 would otherwise
        // give 0.
        int width = Math.max(1, source.getWidth() / scale);
        int height = Math.max(1, source.getHeight() / scale);
        // The copy makes the bitmap mutable in ARGB_8888, which setPixels needs later.
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // The first pass walks rows (step 1, a new line every width pixels) into the buffer. The
        // second walks columns (step width, a new line every pixel) back into pixels.
        boxBlur(pixels, buffer, width, height, radius, 1, width);
        boxBlur(buffer, pixels, height, width, radius, width, 1);
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        return small;
    }

    /** Averages each pixel with its neighbours within the radius along lines of the given length and step. */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges, so with radius 2 the first pixel averages 3
                // values, not 5. The radius must not be negative, or the window is empty and count
                // stays 0.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int color = in[base + k * step];
                    // The unsigned shift keeps alpha in 0 to 255 instead of sign-extending it.
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                    count++;
                }
                out[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
