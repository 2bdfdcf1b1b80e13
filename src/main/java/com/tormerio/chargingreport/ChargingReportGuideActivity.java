/*
 * Shows a guide alert that slides up from the bottom when created and leaves in one of three ways.
 * Tapping the button or the alert accepts it: the guide logs, launches the charging report for the
 * current report and closes. Tapping the empty area, flinging down, or a handler message after 6
 * seconds runs dismissAlert, which slides the alert down and then finishes. isShowing and
 * isDismissing stop the slide-in and dismiss animations from starting twice. The activity also
 * closes itself whenever it stops.
 */
package com.tormerio.chargingreport;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.tormerio.app.framework.activity.HSActivity;
import com.tormerio.chargingreport.utils.ChargingReportLauncher;
import com.tormerio.chargingreport.utils.DeviceUtils;
import com.tormerio.commons.utils.Logger;

public class ChargingReportGuideActivity extends HSActivity {

    private View alertContent;

    private boolean isDismissing = false;
    private boolean isShowing = false;

    /**
     * A fling must move at least 20 px downward, at any non-zero vertical speed, to dismiss the
     * alert.
     */
    private int flingMinDistance = 20;
    private int flingMinVelocity = 0;

    @SuppressLint("HandlerLeak")
    private Handler autoDismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    dismissAlert();
                    break;
            }
        }
    };

    private void initViews() {
        alertContent = findViewById(R.id.alert_content);
        // The alert starts 1000 px down, matching the first value of the slide-in animation, so it
        // is off its resting spot until the slide runs.
        alertContent.setTranslationY(1000);

        if (DeviceUtils.isRtl()) {
            alertContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.charging_report_guide_alert_bg_rtl));
        }

        View alertButton = findViewById(R.id.alert_content_button);
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlertAccepted();
            }
        });

        View emptyContent = findViewById(R.id.alert_empty_content);
        emptyContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlert();
            }
        });
    }

    // Show the alert
    private void slideIn() {
        if (isShowing) {
            return;
        }
        isShowing = true;

        Interpolator interpolator = PathInterpolatorCompat.create(0.26f, 1f, 0.48f, 1f);
        // The animated value goes from 1 to 0 and is scaled by 1000, so the alert moves up from
        // 1000 px to 0 over 600 ms along the eased curve.
        ValueAnimator slideAnimator = ValueAnimator.ofFloat(1f, 0f);
        slideAnimator.setDuration(600);
        slideAnimator.setInterpolator(interpolator);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                alertContent.setTranslationY(value * 1000);

            }
        });

        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                isShowing = false;
            }
        });

        alertContent.setVisibility(View.VISIBLE);
        slideAnimator.start();

        // Gestures are attached only once the alert is shown, and the 6000 ms timeout starts at
        // the same moment.
        setupGestureDetector();

        autoDismissHandler.sendEmptyMessageDelayed(100, 6 * 1000);
    }

    // Enable gesture detection
    private void setupGestureDetector() {
        final GestureDetector gestureDetector =
                new GestureDetector(this, new GestureDetector.OnGestureListener() {

                    @Override
                    public boolean onSingleTapUp(MotionEvent ev) {
                        onAlertAccepted();
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                    }

                    // Close alert when swipe
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        float ey1 = e1.getY();
                        float ey2 = e2.getY();

                        // Only downward movement counts, because e2 must be more than
                        // flingMinDistance below e1. An upward or sideways fling is consumed but
                        // ignored.
                        if (ey2 - ey1 > flingMinDistance && Math.abs(velocityY) > flingMinVelocity) {
                            Logger.log("ChargingReportGuideActivity", "向下手势");
                            dismissAlert();
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                    }

                    // Returning true from onDown lets the detector keep tracking the gesture, so
                    // it can report taps and flings.
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }
                });

        // The touch listener consumes every event, so touches on the alert never reach the views
        // behind it.
        alertContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

    }

    // Close this activity
    private void closeActivity() {
        finish();
        overridePendingTransition(0, 0);
    }

    // Hide the alert
    private void dismissAlert() {
        if (isDismissing) {
            return;
        }
        isDismissing = true;

        // Reverses the slide: translation goes from 0 to 1000 px over 600 ms, and the activity
        // finishes only when the animation ends.
        ValueAnimator closeAnimator = ValueAnimator.ofFloat(0f, 1f);
        closeAnimator.setDuration(600);
        closeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                alertContent.setTranslationY(value * 1000);
            }
        });
        closeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isDismissing = false;
                ChargingReportGuideActivity.this.finish();
                overridePendingTransition(0, 0);
            }
        });
        closeAnimator.start();
    }

    // When alert is clicked
    private void onAlertAccepted() {
        // Both events are logged before launching, with the second tagged as coming from the
        // guide.
        ChargingReportManager.getInstance().logEvent("ChargeReport_Guide_Clicked", true);
        ChargingReportManager.getInstance().logEvent("ChargeReport_Charging_Shown", true, "From", "Guide");

        ChargingReportLauncher.launchChargingReportActivity(ChargingReportManager.getInstance().getCurrentReport());
        closeActivity();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        closeActivity();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charging_report_guide);

        overridePendingTransition(0, 0);
        // Bottom padding equal to the navigation bar height keeps the alert above the system
        // navigation bar.
        findViewById(R.id.root_view).setPadding(0, 0, 0, DeviceUtils.getNavigationBarHeight(this));

        initViews();
        slideIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (autoDismissHandler != null) {
            autoDismissHandler.removeMessages(100);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        closeActivity();
    }
}
