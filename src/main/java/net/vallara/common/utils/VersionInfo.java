/*
 * A mutable value with public fields for a version's code, name and build, round-tripped through
 * JSON text: toString writes the three keys and fromString reads them back.
 */
package net.vallara.common.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app version (code, name and build), stored as the JSON text that {@link #toString()} gives and
 * {@link #fromString(String)} reads back.
 */
public class VersionInfo {
    /** The version code. */
    public int versionCode;
    /** The version name. */
    public String versionName;
    /** The build string. */
    public String versionBuild;

    /** The version read from {@link #toString()}'s text; null for null or unreadable text. */
    public static VersionInfo fromString(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            VersionInfo info = new VersionInfo();
            // versionCode is required: getInt throws when it is missing or not a number, and then
            // fromString returns null.
            info.versionCode = json.getInt("versionCode");
            info.versionName = json.optString("versionName", null);
            info.versionBuild = json.optString("versionBuild", null);
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The version as JSON text. */
    @Override
    public String toString() {
        try {
            // On Android's org.json, put with a null value removes the key, so a null name or
            // build is left out of the text and reads back as null.
            return new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                    .put("versionBuild", versionBuild).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
