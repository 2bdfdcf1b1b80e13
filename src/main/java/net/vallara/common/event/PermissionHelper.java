/*
 * Builds a permission name from the app's package name plus a fixed suffix.
 */
package net.vallara.common.event;

import android.content.Context;

public class PermissionHelper {
    public static String getPermissionName(Context context) {
        return context.getPackageName() + ".permission.FRAMEWORK_SECURITY";
    }
}
