package com.bravoria.call.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class CallIdleAlertView extends FrameLayout {

    public CallIdleAlertView(Context context) {
        super(context);
    }

    /**
     * Layout inflation from XML calls this two-argument constructor.
     */
    public CallIdleAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallIdleAlertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Subclasses receive why the alert closed.
     */
    public abstract void dismiss(DismissReason reason);

    /** Called once the view is set as the screen's content. */
    public abstract void onShown();

    public enum DismissReason {
        BACK, //按返回键
        HOME, //返回桌面
        RECENTS, //打开后台
        CLOSE, //点击 x 号
        CALL_BACK, //回拨电话
        MESSAGE, //发短信
        CLICK_AD, //点击广告
        TOUCH_OUTSIDE,//点击外部区域
        ACTIVITY_DESTROY
    }
}
