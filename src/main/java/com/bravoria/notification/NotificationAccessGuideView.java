/*
 * Overlay view that guides the user toward granting notification access. Its layout (bottom or
 * center tip), icon, app name and animation all come from the access-guide config, read from
 * CallManager when the view is created. NotificationPopupManager creates the view and adds it to
 * the window. Any key event, or a touch outside its bounds, makes the view call that manager's
 * hide, which removes it.
 */
package com.bravoria.notification;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravoria.call.R;
import com.bravoria.call.config.CallManager;
import com.airbnb.lottie.LottieAnimationView;

public class NotificationAccessGuideView extends RelativeLayout {

    /**
     * Field initializers run before the constructor body, so config is already set when inflate
     * calls getLayout.
     */
    private final NotificationAccessGuideAlertActivity.AccessGuideConfig config = CallManager.getInstance()
            .getConfig().getAccessGuideConfig();

    private WindowManager.LayoutParams layoutParams;

    public NotificationAccessGuideView(Context context) {
        super(context);
        inflate(context, getLayout(), this);
        bindViews();
    }

    private void bindViews() {
        ((ImageView) findViewById(R.id.app_icon)).setImageResource(config.getIconResId());
        ((TextView) findViewById(R.id.app_name)).setText(config.getAppName());
        LottieAnimationView lottieAnimationView = (LottieAnimationView) findViewById(R.id.lottie_anim);
        if (config.shouldAnimate()) {
            lottieAnimationView.playAnimation();
            lottieAnimationView.loop(true);
        } else {
            // When animation is off, the animation is shown frozen at 60% progress instead of
            // playing.
            lottieAnimationView.setProgress(0.6f);
        }
    }

    private int getLayout() {
        return config.isBottomTip() ?
                R.layout.acb_phone_notification_usage_access_bottom_tip :
                R.layout.acb_phone_notification_usage_access_center_tip;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hiding happens before the event is dispatched, so any key press closes the guide.
        NotificationPopupManager.getInstance().hide();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // ACTION_OUTSIDE arrives only because the window is added with
            // FLAG_WATCH_OUTSIDE_TOUCH.
            case MotionEvent.ACTION_OUTSIDE:
                NotificationPopupManager.getInstance().hide();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setDescText(String text) {
        ((TextView) findViewById(R.id.description)).setText(text);
    }

    public void setParams(WindowManager.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
        setLayoutParams(this.layoutParams);
    }
}
