/*
 * Adds nothing to RelativeLayout. With only the XML constructor, it can be inflated but not built
 * from a Context alone.
 */
package com.bravoria.chargingad.tipview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The container the charging screen's tips are laid out in.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    /** Inflated from the charging screen's layout. */
    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
