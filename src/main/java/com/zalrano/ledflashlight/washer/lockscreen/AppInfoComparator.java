package com.zalrano.ledflashlight.washer.lockscreen;

import java.util.Comparator;

/**
 * Orders only by first letter, so apps sharing a letter compare equal and keep their input order
 * under a stable sort.
 */
public class AppInfoComparator implements Comparator {

    /**
     * return -1: the 1st is in front of the 2nd; 0: the 1st equals the 2nd; 1:
     * the 1st is behind the 2nd
     */
    public int compareByFirstLetter(AppInfo2 o1, AppInfo2 o2) {
        // Defaults to 1, which covers '#' first and a larger first letter: 'B' vs 'A' gives 1, 'A'
        // vs '#' gives -1.
        int result = 1;
        char firstLetter1 = o1.getFirstLetter();
        char firstLetter2 = o2.getFirstLetter();
        if (firstLetter1 == firstLetter2) {
            result = 0;
        } else if (firstLetter1 == '#') {
            // '#' sorts after every letter
        } else if (firstLetter2 == '#') {
            result = -1;
        } else if (firstLetter1 < firstLetter2) {
            result = -1;
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object o1, Object o2) {
        return compareByFirstLetter((AppInfo2) o1, (AppInfo2) o2);
    }
}
