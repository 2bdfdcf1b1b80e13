/*
 * Holds a process-wide cached list of Theme objects, built by the theme factory from the config's
 * map entries. It resolves the user's chosen theme from the id stored in CallAssistantPrefs.
 * getThemes() and onConfigChanged() are both synchronized on the class, so a rebuild and a reset
 * cannot interleave. Each instance's fields are filled from one map by fillFromMap.
 */
package com.bravoria.call.themes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.config.CallManager;
import com.bravoria.call.config.DefaultCallUi;
import com.bravoria.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One look of the in-call screen, read from a map of the theme list that DefaultCallUi.getThemes()
 * gives (keys Id, Name, ImageType, Image, Video). The list is built once and dropped when the
 * config changes.
 */
public class Theme {
    /**
     * Preference that holds the id of the chosen theme.
     */
    public static final String PREFS_SELECTED_THEME = "PREFS_SCREEN_FLASH_SELECTOR_INDEX";

    /**
     * Null until first use and after onConfigChanged(); once built, the list is unmodifiable.
     */
    private static List<Theme> themes;

    private int id;
    private String name;
    private String imageType;
    private String image;
    private String video;

    /**
     * The themes of the current config, in config order; built on first use.
     */
    public static synchronized List<Theme> getThemes() {
        if (themes == null) {
            List<Theme> loaded = new ArrayList<>();
            DefaultCallUi ui = CallManager.getInstance().getConfig().getCallMenuUi();
            for (Object item : ui.getThemes()) {
                // Entries that are not maps are skipped, so the list can be shorter than the
                // config's.
                if (item instanceof Map) {
                    loaded.add(CallManager.getInstance().getThemeFactory().createTheme((Map<String, ?>) item));
                }
            }
            // Wrapped unmodifiable because the same list object is returned to every caller.
            themes = Collections.unmodifiableList(loaded);
            // Called only when a new list was built, not when the cached one is returned.
            ui.onThemesLoaded(themes);
        }
        return themes;
    }

    /**
     * Drops the built list, so the next getThemes() reads the changed config.
     */
    public static synchronized void onConfigChanged() {
        themes = null;
    }

    /**
     * The theme whose id is stored as chosen (the config's default until one is stored), else
     * the first theme; null when there are none.
     */
    public static Theme getSelectedTheme() {
        // Example: a stored id of 7 with no theme of id 7 falls through to the first theme, just
        // as an unstored, unmatched default does.
        int id = CallAssistantPrefs.getInt(PREFS_SELECTED_THEME, CallManager.getInstance().getConfig().getDefaultThemeIndex());
        Theme theme = DisplayUtils.findThemeById(id);
        if (theme == null && !getThemes().isEmpty()) {
            theme = getThemes().get(0);
        }
        return theme;
    }

    /**
     * Stores the theme as the chosen one.
     */
    public static void setSelectedTheme(Theme theme) {
        // Stores the id, not the list position, so the choice holds if the config reorders its
        // themes.
        CallAssistantPrefs.saveInt(PREFS_SELECTED_THEME, theme.getId());
    }

    /**
     * Copies the map's values into the theme; Name may be a text or a map of texts by locale.
     */
    public static void fillFromMap(Theme theme, Map<String, ?> data) {
        Object id = data.get("Id");
        // A missing or non-numeric Id becomes 0; a fractional number is truncated by intValue, so
        // 3.9 gives 3.
        theme.id = id instanceof Number ? ((Number) id).intValue() : 0;
        // A missing Name becomes the empty string, never null.
        theme.name = data.containsKey("Name") ? DisplayUtils.getStringValue(data, "Name") : "";
        // Missing keys give null; a value under these keys that is not a String makes the cast
        // throw ClassCastException.
        theme.imageType = (String) data.get("ImageType");
        theme.image = (String) data.get("Image");
        theme.video = (String) data.get("Video");
    }

    /** The id the theme is chosen by. */
    public int getId() {
        return id;
    }

    /** The name shown for the theme. */
    public String getName() {
        return name;
    }

    /** Where getImage() points: "url", "resID" or "resName". */
    public String getImageType() {
        return imageType;
    }

    /** The background image: a URL, a resource id or a drawable name, after getImageType(). */
    public String getImage() {
        return image;
    }

    /** The URL of the background video, or null. */
    public String getVideo() {
        return video;
    }

    /** Whether the theme plays a video behind the call. */
    public boolean hasVideo() {
        // Null and empty both count as having no video.
        return !TextUtils.isEmpty(video);
    }

    /**
     * The app's drawable of that name, or null when there is none.
     */
    public Drawable loadDrawable(Context context, String resName) {
        // getIdentifier returns 0 for an unknown name, which is mapped to null.
        int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        return resId != 0 ? context.getResources().getDrawable(resId) : null;
    }
}
