/*
 * Places a tip bar next to an anchor view inside the tip's parent, with a pointer image centred on
 * the anchor. The first pre-draw pass drives it: onPreDraw unregisters itself, gives the tip the
 * container's width, then runs layoutTip when a display mode is present. layoutTip turns screen
 * coordinates into parent-relative ones, centres and clamps the tip horizontally, mirrors it for
 * right-to-left layouts and puts it above the anchor, or below when there is no room above. A
 * click calls dismiss, which removes the tip from its parent only in mode 2.
 */
package com.bravoria.chargingad.tipview;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravoria.chargingad.util.KeyguardUtils;
import com.tormerio.chargingreport.utils.DeviceUtils;

public class TipView extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener {
    private ViewGroup container;
    private boolean laidOut;
    private View pinAnchorView;
    private ImageView pointerImageOne;
    private ImageView pointerImageTwo;
    private int tipWidth;
    private TipDisplayMode tipMode;

    /**
     * The four position accessors use the View methods from API level 11 and ViewCompat below it,
     * so layoutTip and dismiss can call them on any level.
     */
    @Override
    @SuppressLint({"NewApi"})
    public float getX() {
        return Build.VERSION.SDK_INT >= 11 ? super.getX() : ViewCompat.getX(this);
    }

    @Override
    @SuppressLint({"NewApi"})
    public float getY() {
        return Build.VERSION.SDK_INT >= 11 ? super.getY() : ViewCompat.getY(this);
    }

    @Override
    @SuppressLint({"NewApi"})
    public void setX(float x) {
        if (Build.VERSION.SDK_INT >= 11) {
            super.setX(x);
        } else {
            ViewCompat.setX(this, x);
        }
    }

    @Override
    @SuppressLint({"NewApi"})
    public void setY(float y) {
        if (Build.VERSION.SDK_INT >= 11) {
            super.setY(y);
        } else {
            ViewCompat.setY(this, y);
        }
    }

    protected TipView() {
        super(null);
    }

    public void setColor(int color) {
        this.pointerImageOne.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        this.pointerImageTwo.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * centerX is in the parent's coordinates; subtracting the tip's own X makes it local to the
     * tip, and subtracting half the wider pointer centres the image on it. For example, centerX
     * 300, tip X 100 and a 40-pixel pointer give 180.
     */
    public void setPointerCenterX(int centerX) {
        int pointerHalfWidth = Math.max(this.pointerImageOne.getMeasuredWidth(), this.pointerImageTwo.getMeasuredWidth()) / 2;
        ViewCompat.setX(this.pointerImageOne, centerX - pointerHalfWidth - ((int) getX()));
        ViewCompat.setX(this.pointerImageTwo, centerX - pointerHalfWidth - ((int) getX()));
    }

    private void layoutTip() {
        if (this.pinAnchorView != null && getParent() != null) {
            boolean pointerDirectionUp;
            int[] anchorOnScreenXY = new int[2];
            this.pinAnchorView.getLocationOnScreen(anchorOnScreenXY);
            Rect anchorDisplayFrame = new Rect();
            this.pinAnchorView.getWindowVisibleDisplayFrame(anchorDisplayFrame);
            int[] containerOnScreenXY = new int[2];
            ((View) getParent()).getLocationOnScreen(containerOnScreenXY);
            int anchorWidth = this.pinAnchorView.getWidth();
            int anchorHeight = this.pinAnchorView.getHeight();
            // Subtracting the parent's screen position gives coordinates in the parent, the space
            // setX works in; an anchor at screen (250, 600) in a parent at (0, 75) sits at (250,
            // 525).
            int anchorLeftX = anchorOnScreenXY[0] - containerOnScreenXY[0];
            int anchorTopY = anchorOnScreenXY[1] - containerOnScreenXY[1];
            int anchorCenterX = anchorLeftX + (anchorWidth / 2);
            int tipTopYShowAtTop = anchorTopY - getHeight();
            int tipTopYShowAtBottom = Math.max(0, anchorTopY + anchorHeight);
            // Centres the tip on the anchor and keeps its left edge at 0 or more, then pulls it
            // back so its right edge stays inside the visible frame: anchor centre 1000, width 300
            // and frame right 1080 give 850, then 780.
            int tipLeftX = Math.max(0, anchorCenterX - (this.tipWidth / 2));
            if (this.tipWidth + tipLeftX > anchorDisplayFrame.right) {
                tipLeftX = anchorDisplayFrame.right - this.tipWidth;
            }
            // Mirror the horizontal position for right-to-left layouts
            if (DeviceUtils.isRtl()) {
                // For example, screen width 1080, left 100 and tip width 200 give 780.
                tipLeftX = (KeyguardUtils.getScreenWidth(getContext()) - tipLeftX) - this.tipWidth;
            }
            // setX must come before setPointerCenterX, which reads getX to make the pointer offset
            // local.
            setX(tipLeftX);
            setPointerCenterX(anchorCenterX);
            // With no room above, the tip goes below the anchor and the first pointer shows;
            // otherwise the tip sits above and the second pointer shows.
            if (tipTopYShowAtTop < 0) {
                pointerDirectionUp = true;
            } else {
                pointerDirectionUp = false;
            }
            // Below API 11 the unused pointer is only made transparent and keeps its layout space;
            // on newer levels GONE also removes that space.
            if (Build.VERSION.SDK_INT < 11) {
                ViewCompat.setAlpha(this.pointerImageOne, pointerDirectionUp ? 1 : 0);
                ViewCompat.setAlpha(this.pointerImageTwo, pointerDirectionUp ? 0 : 1);
            } else {
                // Exactly one pointer shows.
                this.pointerImageOne.setVisibility(pointerDirectionUp ? View.VISIBLE : View.GONE);
                this.pointerImageTwo.setVisibility(pointerDirectionUp ? View.GONE : View.VISIBLE);
            }
            int tipTopY = pointerDirectionUp ? tipTopYShowAtBottom : tipTopYShowAtTop;
            // Only mode 2 applies the vertical position; in other modes only the horizontal
            // position set above takes effect.
            if (this.tipMode.getMode() == 2) {
                ViewCompat.setY(this, tipTopY);
                ViewCompat.setX(this, tipLeftX);
            }
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    public void dismiss() {
        if (Build.VERSION.SDK_INT < 11) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            setX(layoutParams.leftMargin);
            setY(layoutParams.topMargin);
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            setLayoutParams(layoutParams);
        }
        if (this.tipMode != null && this.tipMode.getMode() == 2 && getParent() != null) {
            ((ViewManager) getParent()).removeView(this);
        }
    }

    /**
     * Unregistering first makes this run for the first pre-draw pass only, and returning true lets
     * that frame draw.
     */
    @Override
    public boolean onPreDraw() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        this.laidOut = true;
        this.tipWidth = this.container.getWidth();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.width = this.tipWidth;
        setLayoutParams(layoutParams);
        if (this.tipMode != null) {
            layoutTip();
        }
        return true;
    }
}
