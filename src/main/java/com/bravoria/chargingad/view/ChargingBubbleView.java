/*
 * Exposes two setters that write BubbleAnimationView's inherited spawning flag and paint colour,
 * so a caller can switch new bubbles on or off and recolour them.
 */
package com.bravoria.chargingad.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tormerio.chargingreport.views.BubbleAnimationView;

/**
 * The charging screen's bubbles: they rise only while the phone charges, in the screen's colour.
 */
public class ChargingBubbleView extends BubbleAnimationView {

    /** Inflated from the charging screen's layout. */
    public ChargingBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether new bubbles rise (while charging). */
    public void setPopupBubbleFlag(boolean popup) {
        // Writes the inherited spawning flag directly.
        spawning = popup;
    }

    /** The bubbles' colour. */
    public void setPopupBubbleColor(int color) {
        // Recolours the inherited paint that the bubbles are drawn with.
        paint.setColor(color);
    }
}
