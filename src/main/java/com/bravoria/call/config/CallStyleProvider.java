/*
 * Contract returning two int color values, background and accent, for call screens.
 */
package com.bravoria.call.config;

public interface CallStyleProvider {
    int getBackgroundColor();

    int getAccentColor();
}
