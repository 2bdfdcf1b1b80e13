/*
 * Maps between single characters and their positions in a 37-entry table of digits, upper-case
 * letters and a dash; the dash is the fallback for any unknown input.
 */
package com.zalrano.ledflashlight.washer.util;

class Base36Codec {

    final static private String lookupString = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-";
    final static private int dashIndex = lookupString.length()-1;

    public Base36Codec() {}

    protected int indexOfChar(String c) {
        if (c.isEmpty()) return Base36Codec.dashIndex;
        // Only the first character counts and it is upper-cased, so "b" and "Bz" both give 11.
        int index = Base36Codec.lookupString.indexOf(c.substring(0, 1).toUpperCase());
        if (index == -1) return Base36Codec.dashIndex;
        return index;
    }

    protected String charAtIndex(int index) {
        // An index outside 0..36 throws StringIndexOutOfBoundsException.
        return Base36Codec.lookupString.substring(index, index+1);
    }
}
