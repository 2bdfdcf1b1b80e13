/*
 * Hosts one BallWaveView in a vertical layout and drives it from a 0 to 100 progress value.
 * setProgress picks a color, hands progress and color to the wave view, and pushes the wave down
 * with a top margin, so a higher progress leaves a smaller gap above it. The color comes either
 * from fixed thresholds or, when two bounds are given, from a blend between them. Progress
 * survives state saving through SavedState, and the margin is recomputed when the window gains
 * focus, because the height is zero before layout.
 */
package com.zalrano.ledflashlight.washer.lockscreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sunspotmix.torch.R;

public class BallAnimationView extends LinearLayout{
    private int redColor;
    private int orangeColor;
    private int greenColor;
    private BallWaveView waveView;
    private int progress;

    public BallAnimationView(Context context) {
        this(context,null);
    }

    public BallAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BallAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Defaults are a wave height of 3 dp, speed 1, offset 0.1 and red as the wave color.
        this(context, attrs, defStyleAttr, dpToPx(context,3), 1, 0.1f, Color.RED);
    }

    private BallAnimationView(Context context, AttributeSet attrs, int defStyleAttr, int waveHeight, float waveSpeed, float offset, int color) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        redColor = getResources().getColor(R.color.clean_app_red);
        orangeColor = getResources().getColor(R.color.clean_app_orange);
        greenColor = getResources().getColor(R.color.clean_app_green);

        setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Starting at 80 makes the threshold color red until a caller sets another value.
        progress = 80;
        // The wave view gets its parameters and color before init and startWave are called on it.
        waveView = new BallWaveView(context, null);
        waveView.setWaveParams(waveHeight, waveSpeed, offset);
        waveView.setWaveColor(color);
        waveView.init();
        waveView.startWave();

        addView(waveView);
        // This runs before layout, so getHeight is 0 and the top margin starts at 0 until window
        // focus arrives.
        setProgress(progress);
    }

    /**
     * Maps progress to a color by threshold: below 40 is green, 40 to 79 is orange, and 80 and
     * above is red. For example, 39 gives green and 80 gives red.
     */
    private int updateColor(int progress){
        int color;

        if(progress < 40){
            color = greenColor;
        }else if(progress < 80){
            color = orangeColor;
        }else{
            color = redColor;
        }
        return color;
    }

    /**
     * Blends the threshold colors of the two bounds, weighting the red bound's color by (progress
     * - green) / (red - green) and the green bound's color by (red - progress) / (red - green).
     * Unequal colors imply red != green, so the divisor is never zero. Example with red = 90 and
     * green = 30: progress 70 is above the midpoint 60, so the end color becomes orange, and each
     * channel is 40 * start / 60 + 20 * orange / 60, with each term divided in integer math before
     * the sum.
     */
    private int updateColor(int progress, int red, int green){
        int startColor, endColor;
        int startRed, startGreen, startBlue, endRed, endGreen, endBlue;
        int newRed, newGreen, newBlue;
        int newColor;

        startColor = updateColor(red);
        endColor = updateColor(green);

        if(startColor != endColor){
            // keep progress within the end value
            if(progress < green){
                // Progress is only raised to the green bound here. It is not capped at the red
                // bound.
                progress = green;
            }

            // When the bounds span red to green, orange replaces the color on the side away from
            // progress. The blend therefore runs red to orange above the midpoint and orange to
            // green at or below it.
            if(startColor == redColor && endColor == greenColor){
                if(progress > (red + green)/2)
                    endColor = orangeColor;
                else
                    startColor = orangeColor;
            }

            startRed = Color.red(startColor);
            startGreen = Color.green(startColor);
            startBlue = Color.blue(startColor);
            endRed = Color.red(endColor);
            endGreen = Color.green(endColor);
            endBlue = Color.blue(endColor);

            newRed = (progress - green) * startRed /(red - green)
                    + (red - progress) * endRed /(red - green) ;
            newGreen = (progress - green) * startGreen /(red - green)
                    + (red - progress) * endGreen /(red - green) ;
            newBlue = (progress - green) * startBlue /(red - green)
                    + (red - progress) * endBlue /(red - green) ;
            newColor = Color.rgb(newRed,newGreen,newBlue);
            return newColor;
        }
        else{
            return startColor;
        }
    }
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }
    private void updateWaveMargin() {
        // At a height of 400 and progress 80, the margin is 400 * 0.2 = 80 px.
        int top = (int) (getHeight() * (1f - progress / 100f));
        ViewGroup.LayoutParams params = waveView.getLayoutParams();

        // The cast is to LinearLayout's LayoutParams, which addView gives the wave view by default
        // when it joins this layout.
        if (params != null) {
            ((LayoutParams) params).topMargin = top;
        }

        waveView.setLayoutParams(params);
    }


    public void startWave(){
        waveView.startWave();
    }

    public void setProgress(int progress, int...excellentAndClean){
        int color;

        // With no extra arguments the fixed thresholds apply. Otherwise the first two extra
        // arguments are read as the red and green bounds, so at least two must be passed.
        if(excellentAndClean.length == 0){
            color = updateColor(progress);
        }else{
            color = updateColor(progress, excellentAndClean[0], excellentAndClean[1]);
        }

        // Only the stored field is capped at 100. The color above and the wave view below get the
        // argument as passed.
        this.progress = progress > 100 ? 100 : progress;

        waveView.setProgress(progress);
        waveView.setProgressColor(color);

        updateWaveMargin();

    }

    public void stopWave(){
        waveView.stopWave();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state not produced by this class's onSaveInstanceState makes this cast throw
        // ClassCastException.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Going through setProgress reapplies the color, the wave progress and the margin, not
        // just the field.
        setProgress(ss.progress);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.progress = this.progress;
        return ss;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            updateWaveMargin();
        }
    }

    /**
     * Adds the progress value to the view's saved state.
     */
    private static class SavedState extends View.BaseSavedState {

        /**
         * Required field that makes Parcelables from a Parcel
         */
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
        int progress;

        /**
         * Constructor called from {@link BallAnimationView#onSaveInstanceState()}
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * private constructor for CREATOR
         */
        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel writes: superclass data first, then the int.
            progress = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(progress);
        }


    }
}
