/*
 * Abstract accessibility-state listener that keeps a reference to the AccessibilityHelper it was
 * created for.
 */
package com.tormerio.clean.utils;

abstract class AccessibilityHelper$1 extends android.support.v4.view.accessibility.AccessibilityManagerCompat.AccessibilityStateChangeListenerCompat {
    final AccessibilityHelper this$0;

    AccessibilityHelper$1(AccessibilityHelper helper) {
        super();
        this.this$0 = helper;
    }
}
