/*
 * Shows text toasts from any thread by posting to the main looper. One shared Toast is reused, so
 * a new message replaces the text of the previous one rather than stacking.
 */
package com.bravoria.util;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.framework.HSApplication;

public class ToastUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Toast toast;

    public static void showToast(int resId) {
        showToastWithDuration(resId, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(int resId, int toastDuration) {
        String message = HSApplication.getAppContext().getString(resId);
        showMessage(message, toastDuration);
    }

    public static void showMessage(final String message, int toastDuration) {
        mainHandler.post(new Runnable() {
            public void run() {
                // The toast is built only on the first call, so its duration and centered gravity
                // come from that call. Later calls change only the text and show it again.
                if (toast == null) {
                    toast = Toast.makeText(HSApplication.getAppContext(), message, toastDuration);
                    // A text toast has no view from API 30 on.
                    TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                    if( v != null) v.setGravity(Gravity.CENTER);
                }

                toast.setText(message);
                toast.show();
            }
        });
    }


}
