/*
 * Reads the config list at Application/PromoteAlert/AppLockPackage and turns each map in it into
 * an AppLockPromoteAlert kept in one static list. The list is never cleared, so each call to
 * loadPromoteAlerts appends another copy of every configured entry.
 */
package com.zalrano.ledflashlight.washer;

import net.vallara.common.config.ConfigStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppLockPromoteAlert {
    private static final ArrayList<AppLockPromoteAlert> alerts = new ArrayList<>();

    public static void loadPromoteAlerts() {
        try {
            // Any exception in the read or the loop, such as a null list or an element that is not
            // a map, is printed and ends loading, and entries added before it stay in the list.
            List<Map<String, ?>> promotePackages = (List<Map<String, ?>>) ConfigStore.getList(
                    "Application", "PromoteAlert", "AppLockPackage");

            for (Map<String, ?> packageInfo : promotePackages) {
                AppLockPromoteAlert alert = new AppLockPromoteAlert();
                populateFromMap(alert, packageInfo);
                alerts.add(alert);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String packageName;
    private String title;
    private String description;

    /**
     * Copies the "PackageName", "Title" and "Desc" entries of one config map into the matching
     * fields, storing whatever ConfigMaps.getString returns for each key.
     */
    private static void populateFromMap(AppLockPromoteAlert alert, Map<String, ?> map) {
        alert.packageName = com.tormerio.commons.e.ConfigMaps.getString(map, "PackageName");
        alert.title = com.tormerio.commons.e.ConfigMaps.getString(map, "Title");
        alert.description = com.tormerio.commons.e.ConfigMaps.getString(map, "Desc");
    }
}
