/*
 * Checks that AppInfoComparator orders AppInfo2 entries by first letter, with a Chinese name filed
 * under its pinyin initial and a name starting with a digit placed after every letter.
 */
package com.zalrano.ledflashlight.washer.lockscreen;

import android.content.pm.ApplicationInfo;

import com.tormerio.app.framework.HSApplicationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Runs on the library's demo application, so MyApplication and its start-up are not involved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HSApplicationTest.DemoApplication.class)
public class AppInfoSortTest {

    private AppInfo2 app(String name) {
        ApplicationInfo info = new ApplicationInfo();
        // Gives each entry its own package name, derived from its label.
        info.packageName = "pkg." + name.hashCode();
        info.name = name;
        return new AppInfo2(info, false);
    }

    @Test
    public void theFilterGridSortsByFirstLetterWithChineseAsPinyinAndOthersLast() {
        List<AppInfo2> apps = new ArrayList<>(Arrays.asList(app("zoom"), app("123"), app("微信"), app("apple")));
        Collections.sort(apps, new AppInfoComparator());
        StringBuilder letters = new StringBuilder();
        for (AppInfo2 app : apps) {
            letters.append(app.getFirstLetter());
        }
        // apple gives A, 微信 gives W, zoom gives Z, and 123 gives # at the end.
        assertEquals("AWZ#", letters.toString());
    }
}
