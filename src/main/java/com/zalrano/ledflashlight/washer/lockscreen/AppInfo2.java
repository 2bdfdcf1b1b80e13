/*
 * Builds a display entry for one installed app from its ApplicationInfo. The constructor picks a
 * label, converts it with PinyinHelper and reduces the result to a single index letter, 'A' to 'Z'
 * or '#'. The icon is loaded from the PackageManager only on the first getIcon call and kept after
 * that. AppInfoComparator sorts entries by this letter and puts '#' after every letter.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.zalrano.ledflashlight.washer.util.PinyinHelper;

public class AppInfo2 {
    private ApplicationInfo applicationInfo;
    private String name;
    private char firstLetter;
    private String packageName;
    private String launchActivityName;
    private boolean selected = false;
    private Drawable icon;
    private PinyinHelper nameConverter;

    public AppInfo2(ApplicationInfo aInfo, boolean isSelected) {
        this.applicationInfo = aInfo;
        this.packageName = this.applicationInfo.packageName;
        this.selected = isSelected;

        // The label comes from the label resource when one is set, then from the name field, then
        // from the package name, so name is never left unset.
        if (this.applicationInfo.labelRes != 0) {
            this.name =
                String.valueOf(this.applicationInfo.loadLabel(HSApplication.getAppContext().getPackageManager()));
        } else if (!TextUtils.isEmpty(this.applicationInfo.name)) {
            this.name = this.applicationInfo.name;
        } else {
            this.name = this.applicationInfo.packageName;
        }

        nameConverter = new PinyinHelper(HSApplication.getAppContext());

        // Only the first character of the converted, trimmed label counts.
        final String converter = nameConverter.toPinyin(name.trim());
        if (!TextUtils.isEmpty(converter)) {
            this.firstLetter = converter.charAt(0);

            // Any character outside uppercase 'A' to 'Z' becomes '#', so a lowercase 'a', a digit
            // or punctuation all end up in the '#' group.
            if (firstLetter < 'A' || firstLetter > 'Z') {
                firstLetter = '#';
            }
        } else {
            this.firstLetter = '#';
        }
    }

    public Drawable getIcon() {
        try {
            // If loading throws NotFoundException or OutOfMemoryError, the catch blocks leave icon
            // null, null is returned, and the next call tries the load again.
            if (icon == null) {
                icon = applicationInfo.loadIcon(HSApplication.getAppContext().getPackageManager());
            }
        } catch (Resources.NotFoundException e) {
        } catch (OutOfMemoryError e) {
        }
        return icon;
    }

    public void setLaunchActivityName(String name) {
        this.launchActivityName = name;
    }

    public void setSelected(boolean flag) {
        this.selected = flag;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public char getFirstLetter() {
        return firstLetter;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return "AppInfo [aInfo=" + applicationInfo + ", name=" + name + ", first=" + firstLetter
               + ", packageName=" + packageName + ", launchActivityName=" + launchActivityName
               + ", isSelected=" + selected + "]";
    }

}
