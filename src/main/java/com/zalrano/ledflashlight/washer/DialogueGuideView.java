/*
 * Guide overlay that always uses the dialogue style, because guideStyle is private and only the
 * constructor sets it. The constructor inflates the dialogue layout into the view, and
 * showWithAnimation fades that content in instead of using the parent's slide-up.
 * PermissionGuideView.show asks isPanelStyle and isFingerStyle to choose the window size and
 * position.
 */
package com.zalrano.ledflashlight.washer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.zalrano.ledflashlight.washer.resultpage.AnimationConstants;
import com.sunspotmix.torch.R;

public class DialogueGuideView extends PermissionGuideView {

    private final String noneMode = "None";
    private final String fingerMode = "Finger";
    private final String dialogueMode = "Dialogue";
    private final String panelMode = "Panel";
    private String guideStyle = panelMode;

    public DialogueGuideView(Context context) {
        super(context);

        // The style must be set before inflateGuideLayout runs, because that method switches on
        // it; this replaces the panel value from the field initializer.
        guideStyle = dialogueMode;
        inflateGuideLayout(context);
    }

    private void inflateGuideLayout(Context context) {

        // Only the dialogue case inflates a layout; any other style would leave the view with no
        // children.
        switch (guideStyle) {
            case noneMode: {

                break;
            }
            case fingerMode: {

                break;
            }
            case dialogueMode: {
                inflate(context, R.layout.google_play_guide_tip_dialogue, this);
                break;
            }
            case panelMode: {

                break;
            }
        }
    }

    @Override
    public void showWithAnimation() {
        // Uses the parent's delay rule, 0 ms when showContentImmediately is set and 800 ms
        // otherwise, but fades the content from alpha 0 to 1 over 200 ms instead of sliding it.
        if (TextUtils.equals(guideStyle, dialogueMode)) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setVisibility(VISIBLE);
                    View content = findViewById(R.id.permission_guide_content);
                    if (content != null) {
                        content.setAlpha(0f);
                        content.animate().alpha(1f).setDuration(200).setInterpolator(AnimationConstants.linearInterpolator).start();
                    }
                }
            }, showContentImmediately ? 0 : 800);
        } else {
            super.showWithAnimation();
        }
    }

    public boolean isPanelStyle() {
        return TextUtils.equals(guideStyle, panelMode);
    }

    public boolean isFingerStyle() {
        return TextUtils.equals(guideStyle, fingerMode);
    }
}
