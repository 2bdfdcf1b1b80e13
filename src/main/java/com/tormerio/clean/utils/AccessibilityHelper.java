package com.tormerio.clean.utils;

/**
 * The owner that AccessibilityHelper$1 names; nothing else in the tree uses it. It holds no
 * anonymous class, because javac would name that AccessibilityHelper$1 too.
 */
public class AccessibilityHelper {
}
