// Stands in for Robolectric 4.18.1's own WallpaperManager shadow, which refers to an API 36 class
// (android.app.wallpaper.WallpaperDescription): under SDK 35 WallpaperManager then fails to load
// (NoClassDefFoundError). Registered for every test by src/test/resources/robolectric.properties.
package com.sunspotmix.torch;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A phone with no wallpaper set; the rest of WallpaperManager runs as it is. */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
    /** No wallpaper to draw. */
    @Implementation
    protected Drawable getDrawable() {
        // The framework body of this method never runs, so none of its wallpaper loading is
        // reached; any code that shows the wallpaper must cope with null here.
        return null;
    }
}
