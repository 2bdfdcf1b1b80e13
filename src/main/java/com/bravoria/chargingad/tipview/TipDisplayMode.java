/*
 * Holds a single integer display mode, exposed read-only through getMode.
 */
package com.bravoria.chargingad.tipview;

public class TipDisplayMode {
    private int mode;

    public int getMode() {
        return this.mode;
    }
}
