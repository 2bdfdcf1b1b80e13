/*
 * Keeps one process-wide blurred copy of the device wallpaper. The constructor runs once through
 * the synchronized getInstance and calls refresh. refresh loads the wallpaper drawable, crops its
 * top-left corner to at most the display size, and blurs that crop with BitmapBlur.blurScaled.
 * getBlurredWallpaper returns the stored bitmap and calls refresh again only while nothing has
 * been stored, so a caller that wants a changed wallpaper must call refresh itself.
 */
package com.bravoria.chargingad.view;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bravoria.chargingad.util.BitmapBlur;
import com.tormerio.app.framework.HSApplication;

public class WallpaperBlurCache {
    private static WallpaperBlurCache instance;
    private WindowManager windowManager;
    private Bitmap blurredWallpaper;

    private WallpaperBlurCache() {
        refresh();
    }

    public static synchronized WallpaperBlurCache getInstance() {
        if (instance == null) {
            instance = new WallpaperBlurCache();
        }
        return instance;
    }

    /**
     * Returns null when the drawable cannot be read (any exception from WallpaperManager is
     * swallowed) or when its bitmap is null.
     */
    private Bitmap loadWallpaper() {
        Drawable wallpaperDrawable = null;
        try {
            wallpaperDrawable = WallpaperManager.getInstance(HSApplication.getAppContext()).getDrawable();
        } catch (Exception ignored) {
        }

        if (wallpaperDrawable == null) {
            return null;
        }

        Bitmap source = ((BitmapDrawable) wallpaperDrawable).getBitmap();
        if (source == null) {
            return null;
        }

        // Crop the wallpaper to at most the screen size
        DisplayMetrics dm = new DisplayMetrics();
        obtainWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 1080x1920 display and a 2160x1920 wallpaper give a 1080x1920 crop from the
        // top-left corner, while a smaller wallpaper is kept at its own size.
        int widthPixels = Math.min(dm.widthPixels, source.getWidth());
        int heightPixels = Math.min(dm.heightPixels, source.getHeight());

        if (widthPixels > 0 && heightPixels > 0) {
            return Bitmap.createBitmap(source, 0, 0, widthPixels, heightPixels);
        }
        return null;
    }

    /**
     * Looks the window service up again on every call and overwrites the field with it.
     */
    private WindowManager obtainWindowManager() {
        windowManager = (WindowManager) HSApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager;
    }

    public Bitmap getBlurredWallpaper() {
        if (blurredWallpaper != null) {
            return blurredWallpaper;
        }
        refresh();
        return blurredWallpaper;
    }

    public void refresh() {
        Bitmap w = loadWallpaper();
        // A failed load keeps the previously blurred bitmap rather than clearing it.
        if (w != null) {
            blurredWallpaper = BitmapBlur.blurScaled(w, 10, 5);
        }
    }
}
