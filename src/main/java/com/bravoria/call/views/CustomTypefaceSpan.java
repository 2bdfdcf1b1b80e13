/*
 * Draws and measures a span's text in the Typeface given at construction. Both framework hooks run
 * one method, so measured widths match what is drawn, and any bold or italic the paint asked for
 * that the typeface lacks is imitated.
 */
package com.bravoria.call.views;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws its text in a given Typeface, such as one loaded from assets.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    /**
     * The family name is kept for the framework; the typeface decides the drawing.
     */
    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyTypeface(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }

    /**
     * Sets the typeface, faking bold or italic that the paint asks for and the typeface lacks.
     */
    private void applyTypeface(Paint paint) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        // These are the style bits the old typeface had and the new one lacks. An old BOLD_ITALIC
        // (3) over an ITALIC (2) typeface gives 1, so only bold is faked; a paint with no typeface
        // counts as style 0 and fakes nothing.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew slants glyphs to the right, standing in for a missing italic face.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
