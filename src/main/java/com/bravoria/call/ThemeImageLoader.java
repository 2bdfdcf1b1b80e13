/*
 * Abstract contract for loading a Theme's images, either as a background fetch or straight into an
 * ImageView with a fallback resource.
 */
package com.bravoria.call;

import android.widget.ImageView;

import com.bravoria.call.themes.Theme;

public abstract class ThemeImageLoader {
    public abstract void loadImage(Theme theme, String imagePath);

    public abstract void loadImageInto(Theme theme, String imagePath, int defaultRes, ImageView target);
}
