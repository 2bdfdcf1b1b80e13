/*
 * Base for the charging report screens. It stores the scene name from the launching intent and,
 * for its whole lifetime, listens for a broadcast that closes any open report screen.
 */
package com.tormerio.chargingreport;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.alerts.AlertsManager;
import com.tormerio.app.framework.activity.HSAppCompatActivity;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;

public class BaseActivity extends HSAppCompatActivity implements NotificationObserver {
    protected String sceneName;

    /**
     * The params are reassigned after the height changes so that the view lays out again.
     */
    protected static void setViewHeight(final View view, final int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onReceive(final String s, final DataBundle event) {
        switch (s) {
            // Finishes with no exit animation, so the screen disappears without a transition.
            case "EVENT_FINISH_EXISTING_CHARGING_REPORT":
                finish();
                overridePendingTransition(0, 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // sceneName stays null when the extra is absent.
        if (getIntent() != null) {
            sceneName = getIntent().getStringExtra("EXTRA_SCENE_NAME");
        }

        // Registered here and removed in onDestroy, so a destroyed screen no longer receives the
        // event.
        NotificationCenter.addObserver("EVENT_FINISH_EXISTING_CHARGING_REPORT", this);
        AlertsManager.handleActivityCreated();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        NotificationCenter.removeObserver(this);
    }
}
