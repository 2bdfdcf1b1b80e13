/*
 * Sends two kinds of tap to one stored listener. A click on the content view is wired when the
 * content is set, and a touch outside the window is caught by the touch interceptor. With no
 * listener set, outside touches fall through to PopupWindow's own handling. The listener can be
 * set before or after the content, because both paths read the field at tap time.
 */
package com.tormerio.chargingreport.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A small popup that wraps its content; a tap on the content or outside it goes to one click listener.
 */
public class TipPopup extends PopupWindow {

    private View.OnClickListener onClickListener;

    /** A focusable, outside-touchable popup the size of its content. */
    public TipPopup(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // Colour 0 is fully transparent, so only the content shows.
        setBackgroundDrawable(new ColorDrawable(0));
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the outside touch, so PopupWindow does not handle it too
                // and the listener alone decides what happens. Returning false leaves every other
                // touch to the default handling.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE && onClickListener != null) {
                    onClickListener.onClick(v);
                    return true;
                }
                return false;
            }
        });
    }

    /** Sets the content; a tap on it goes to the click listener. */
    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
        // Replaces any click listener the content view already had; a later setContentView wires
        // the new view the same way.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
    }

    /** Called on a tap on the content or outside the popup. */
    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    /** Fills the popup's background with the colour (0 is transparent). */
    public void setBackgroundColor(int color) {
        setBackgroundDrawable(new ColorDrawable(color));
    }
}
