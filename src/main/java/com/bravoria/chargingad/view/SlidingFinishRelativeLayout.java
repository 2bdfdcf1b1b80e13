/*
 * Lets the user drag the layout's content up or to the right, then either slides it off and
 * reports the direction, or springs it back. onTouch, attached to the layout itself, picks a
 * direction once per gesture after the touch slop, follows the finger with scrollBy and starts a
 * Scroller animation on a fling or a far enough release. computeScroll advances that animation
 * each frame and calls the listener when a finishing scroll ends. Once finishing is set, onTouch
 * returns false for every later event.
 */
package com.bravoria.chargingad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.bravoria.chargingad.R;
import com.tormerio.app.framework.HSApplication;

public class SlidingFinishRelativeLayout extends RelativeLayout implements View.OnTouchListener {
    /**
     * A speed in pixels per second from a dimension resource, read once when the class loads and
     * compared with VelocityTracker output in the same units.
     */
    private static final int flingVelocityThreshold = HSApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.charging_screen_unlock_distance_per_second);
    private OnSlidingFinishListener finishListener;
    private boolean finishing;
    private int lastX;
    private int lastY;
    private Scroller scroller;
    private int swipeDirection;
    private VelocityTracker velocityTracker;

    public interface OnSlidingFinishListener {
        /**
         * Receives the swipe direction: 1 for up, 2 for right.
         */
        void onSlidingFinish(int i);
    }

    public SlidingFinishRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingFinishRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.scroller = new Scroller(context, new AccelerateInterpolator(), true);
        setOnTouchListener(this);
    }

    private int downX;
    private int downY;

    // 0: undecided, 1: vertical (up), 2: horizontal (right)
    private int resolveDirection(int startX, int startY, int currX, int currY) {
        // Moving neither right nor up yields 0, so the next move tries again. A move in only one
        // of the two directions picks it; a move both right and up weighs the horizontal distance
        // by 0.2 and the vertical by 0.333, so dx 30 and dy 40 give 150 against about 120 and
        // choose right.
        if (currX <= startX && currY >= startY) {
            return 0;
        }
        if (currX <= startX || currY >= startY) {
            return currX > startX ? 2 : 1;
        } else {
            return (((float) (currX - startX)) / 0.2f) >= (((float) (startY - currY)) / 0.333f) ? 2 : 1;
        }
    }

    private void scrollOutHorizontally() {
        int maxX = getWidth() + getScrollX();
        // Scrolls to one pixel short of a full width off to the right, at 0.18 ms per pixel: width
        // 1080 and scrollX -300 give a move of -779 over 140 ms.
        this.scroller.startScroll(getScrollX(), 0, -maxX + 1, 0, (int) (((float) Math.abs(maxX)) * 0.18f));
        postInvalidate();
    }

    private void scrollOutVertically() {
        int maxY = getHeight() - getScrollY();
        // Scrolls to one pixel short of a full height up: height 1920 and scrollY 700 give a move
        // of 1219 over 219 ms.
        this.scroller.startScroll(0, getScrollY(), 0, maxY - 1, (int) (((float) Math.abs(maxY)) * 0.18f));
        postInvalidate();
    }

    private void scrollBack() {
        int offsetX = -getScrollX();
        int offsetY = -getScrollY();
        // Returns to (0, 0), timed by the larger of the two offsets at 0.18 ms per pixel.
        this.scroller.startScroll(getScrollX(), getScrollY(), offsetX, offsetY, Math.abs(offsetX) > Math.abs(offsetY) ? (int) (((float) Math.abs(offsetX)) * 0.18f) : (int) (((float) Math.abs(offsetY)) * 0.18f));
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset is true on the frame that completes the scroll, when isFinished then
        // holds, so a finishing scroll notifies the listener once; scrollBack ends without a call
        // since finishing stays false.
        if (this.scroller.computeScrollOffset()) {
            scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            invalidate();
            if (this.scroller.isFinished() && this.finishListener != null && this.finishing) {
                this.finishListener.onSlidingFinish(this.swipeDirection);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean shouldConsumeTouchEvent = true;
        if (!this.finishing) {
            // One tracker per gesture, so the velocity spans its movements.
            if (this.velocityTracker == null) {
                this.velocityTracker = VelocityTracker.obtain();
            }
            this.velocityTracker.addMovement(event);
            // Units of 1000 give velocities in pixels per second.
            this.velocityTracker.computeCurrentVelocity(1000);
            // Actions 0, 1 and 2 are down, up and move; any other action, such as cancel, springs
            // the content back unless it is finishing.
            switch (event.getAction()) {
                case 0:
                    this.swipeDirection = 0;
                    this.lastX = (int) event.getX();
                    this.lastY = (int) event.getY();
                    this.downX = this.lastX;
                    this.downY = this.lastY;
                    break;
                case 1:
                    switch (this.swipeDirection) {
                        case 1:
                            // On release the content finishes only past a third of the height up
                            // or a fifth of the width right; for height 1920 that means scrollY
                            // above about 639.
                            if (((float) getScrollY()) > ((float) getHeight()) * 0.333f) {
                                this.finishing = true;
                                scrollOutVertically();
                                break;
                            }
                            break;
                        case 2:
                            if (((float) getScrollX()) < (-((float) getWidth())) * 0.2f) {
                                this.finishing = true;
                                scrollOutHorizontally();
                                break;
                            }
                            break;
                    }
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                    if (!this.finishing) {
                        scrollBack();
                        break;
                    }
                    break;
                case 2:
                    int newX = (int) event.getX();
                    int newY = (int) event.getY();
                    int deltaX = this.lastX - newX;
                    int deltaY = this.lastY - newY;
                    this.lastX = newX;
                    this.lastY = newY;
                    int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.abs(newX - this.downX) >= touchSlop || Math.abs(newY - this.downY) >= touchSlop) {
                        // Cancel the list's own touch handling once a swipe starts
                        if (v instanceof AbsListView) {
                            MotionEvent newEvent = MotionEvent.obtain(event);
                            // Action 3 is cancel, with the pointer index kept in the upper bits.
                            newEvent.setAction((event.getActionIndex() << 8) | 3);
                            v.onTouchEvent(newEvent);
                        }
                        if (this.swipeDirection == 0) {
                            this.swipeDirection = resolveDirection(this.downX, this.downY, newX, newY);
                        }
                        switch (this.swipeDirection) {
                            case 1:
                                // An upward fling needs a negative Y velocity beyond the
                                // threshold; slower moves follow the finger but never take scrollY
                                // below 0.
                                if (this.velocityTracker.getYVelocity() < ((float) (-flingVelocityThreshold))) {
                                    this.finishing = true;
                                    scrollOutVertically();
                                    break;
                                } else if (getScrollY() + deltaY >= 0) {
                                    scrollBy(0, deltaY);
                                    break;
                                }
                                break;
                            case 2:
                                // To the right, a speed above the threshold finishes; slower moves
                                // follow the finger but keep scrollX at 0 or less, so the content
                                // only moves right.
                                if (this.velocityTracker.getXVelocity() <= ((float) flingVelocityThreshold)) {
                                    if (getScrollX() + deltaX <= 0) {
                                        scrollBy(deltaX, 0);
                                    }
                                    break;
                                } else {
                                    this.finishing = true;
                                    scrollOutHorizontally();
                                    break;
                                }
                        }
                    }
                    break;
                default:
                    if (!this.finishing) {
                        scrollBack();
                        break;
                    }
                    break;
            }
            // For a ScrollView or list the event also goes to that view, whose answer decides
            // consumption; any other view always consumes.
            if (((v instanceof ScrollView) || (v instanceof AbsListView)) && !v.onTouchEvent(event)) {
                shouldConsumeTouchEvent = false;
            }
            return shouldConsumeTouchEvent;
        }
        return false;
    }

    public void setSlidingFinishListener(OnSlidingFinishListener listener) {
        this.finishListener = listener;
    }
}
