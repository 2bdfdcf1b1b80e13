/*
 * Shows a full-screen promotion whose title, detail, button text and image all come from
 * LockerPromoteUtils. The "from" intent extra decides whether the page counts as default content,
 * which is passed to the OK action and gates the viewed log. OK returns RESULT_OK and close
 * returns RESULT_CANCELED, and both finish the activity. While canGoBack is false, back is
 * swallowed by both onBackPressed and onKeyDown. The show time is stored in preferences on every
 * creation.
 */
package com.zalrano.ledflashlight.washer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.framework.activity.HSActivity;
import com.zalrano.ledflashlight.washer.util.EventLogger;
import com.zalrano.ledflashlight.washer.util.LockerPromoteUtils;
import com.zalrano.ledflashlight.washer.util.StatusBarUtils;
import com.zalrano.ledflashlight.washer.views.RevealFlashButton;
import com.zalrano.ledflashlight.washer.welcome.AllFeatureGuideActivity;
import com.sunspotmix.torch.R;

public class AppLockPromoteFullScreenActivity extends HSActivity {
    /**
     * Starts false, so back presses do nothing unless this flag becomes true.
     */
    private boolean canGoBack = false;

    @Override
    public void onBackPressed() {
        if (canGoBack)
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title, detail, buttonText, imageName;
        title = LockerPromoteUtils.getPromoteTitle();
        detail = LockerPromoteUtils.getPromoteDetail();
        buttonText = LockerPromoteUtils.getPromoteButtonText();
        imageName = LockerPromoteUtils.getPromoteImageName();

        Intent intent = getIntent();
        // A missing "from" extra counts as the default source (111)
        int from = 111;
        if (intent != null && intent.getExtras() != null)
            from = intent.getExtras().getInt("from", 111);
        // True when "from" is 111, which includes the case of no extras at all.
        final boolean flag = from == 111 ? true : false;
        int whichImage = 0;
        // Maps the configured name to an index: "Flashlight" gives 0, "Upgrade1" gives 1, and any
        // other name gives -1.
        switch (imageName) {
            case "Flashlight":
                whichImage = 0;
                break;
            case "Upgrade1":
                whichImage = 1;
                break;
            default:
                whichImage = -1;
                break;
        }

        // All three cases inflate the same layout; only index 1 replaces the album image
        // afterwards.
        switch (whichImage) {
            case 0:
                setContentView(R.layout.promote_fullscreen_dialog_flashlight);
                break;
            case 1:
                setContentView(R.layout.promote_fullscreen_dialog_flashlight);
                ImageView icon = findViewById(R.id.full_screen_dialog_album);
                icon.setImageResource(R.drawable.promote_fullscreen_upgrade1);
                break;
            default:
                setContentView(R.layout.promote_fullscreen_dialog_flashlight);
        }

        StatusBarUtils.applyStatusBarStyle(this);


        AllFeatureGuideActivity.setupLegalLinks(this);


        TextView titleView = findViewById(R.id.dialog_title);
        TextView desView = findViewById(com.bravoria.call.R.id.dialog_desc);

        titleView.setText(title);
        desView.setText(detail);

        final RevealFlashButton button = findViewById(R.id.promote_page_ok);
        button.setText(buttonText);
        button.show();
        final boolean defaultContent = flag;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells LockerPromoteUtils whether this page was opened from the default source
                // when the user accepts.
                LockerPromoteUtils.onAlertAction(defaultContent);
                // The result codes let a caller that started this screen for a result tell OK
                // apart from close.
                AppLockPromoteFullScreenActivity.this.setResult(RESULT_OK);
                AppLockPromoteFullScreenActivity.this.finish();
            }
        });

        ((ImageView) findViewById(R.id.promote_page_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("CallReminder_GuideAlert_Cancel");
                AppLockPromoteFullScreenActivity.this.setResult(RESULT_CANCELED);
                AppLockPromoteFullScreenActivity.this.finish();
            }
        });

        if (LockerPromoteUtils.isBladeShown()) {
            // Schedules three reveal animations at 1500, 3000 and 4500 ms after creation.
            for (int i = 1; i <= 3; i++) {
                button.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        button.startReveal();
                    }
                }, 1500 * i);
            }

        }

        // The show time that canShowPromote's interval counts from.
        com.tormerio.commons.utils.Preferences.getDefault().putLong("LockerPromotion_show_time", System.currentTimeMillis());
        // The viewed event is logged only for the default source, while the show time above is
        // stored for every source.
        if (flag)
            LockerPromoteUtils.logPromoteAlertViewed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed by returning true, so it never reaches default handling even
        // when canGoBack is false; other keys pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack) {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
