/*
 * Launches the in-call theme guide from the parent class with "call.from" set to 100 and a chosen
 * style, and applies the app's status bar style once the parent's onCreate has run.
 */
package com.zalrano.ledflashlight.washer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bravoria.call.activity.InCallThemeGuideActivity;
import com.zalrano.ledflashlight.washer.util.StatusBarUtils;

public class ThemeGuideActivity extends InCallThemeGuideActivity {

    /**
     * The style defaults to 2 when none is given.
     */
    public static void launch(Context context, int requestCode) {
        launch(context, requestCode, 2);
    }

    public static void launch(Context context, int requestCode, int type) {
        Intent intent = new Intent(context, ThemeGuideActivity.class);
        intent.putExtra("call.from", 100);
        intent.putExtra("call.style", type);
        // From an Activity, the guide returns a result for requestCode. Other contexts need
        // FLAG_ACTIVITY_NEW_TASK and get no result, so requestCode is unused there.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyStatusBarStyle(this);
    }

}
