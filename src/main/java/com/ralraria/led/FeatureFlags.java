/*
 * Holds one global mutable switch, Toggle.enabled, which is false until some code sets it.
 */
package com.ralraria.led;

public class FeatureFlags {
    public static final class Toggle {
        public static boolean enabled = false;
    }
}
