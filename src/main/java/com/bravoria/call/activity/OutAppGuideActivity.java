/*
 * A prompt activity that reads its listener and OutAppGuideConfig from the current CallConfig and
 * shows the privacy line when the config says so. It reports shown, enable and close to the
 * listener. Enabling writes the call-assistant preference before notifying and finishing; closing
 * only notifies and finishes. No result is set and back keeps the default behaviour, so back
 * finishes without onGuideClosed.
 */
package com.bravoria.call.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.R;
import com.bravoria.call.config.CallManager;

import net.vallara.common.config.ConfigStore;

/**
 * Offers the call assistant to a user outside the app: an enable button and a close button, and
 * the privacy policy line when the config asks for it.
 */
public class OutAppGuideActivity extends Activity {
    /**
     * Read once in onCreate; the button handlers use this copy.
     */
    private OutAppGuideListener listener;

    /**
     * What the guide shows.
     */
    public interface OutAppGuideConfig {
        /** Whether the privacy policy line is shown. */
        boolean isPolicyShown();
    }

    /**
     * Told what the user does with the guide.
     */
    public interface OutAppGuideListener {
        /** The guide was shown. */
        void onGuideShown();

        /** The call assistant was turned on from the guide. */
        void onEnableClicked();

        /** The guide was closed. */
        void onGuideClosed();
    }

    /**
     * The stock guide: the policy line follows Application/Policy/CallAssistantShow.
     */
    public static class OutAppGuideDefaults implements OutAppGuideConfig {
        @Override
        public boolean isPolicyShown() {
            return ConfigStore.getBoolean(false, "Application", "Policy", "CallAssistantShow");
        }
    }

    /**
     * The stock listener, which does nothing.
     */
    public static class OutAppGuideItem implements OutAppGuideListener {
        @Override
        public void onGuideShown() {
        }

        @Override
        public void onEnableClicked() {
        }

        @Override
        public void onGuideClosed() {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = CallManager.getInstance().getConfig().getOutAppGuideListener();
        setContentView(R.layout.acb_out_app_guide_layout);
        // The privacy line is only ever made visible here, never hidden, so its other state is
        // whatever the layout declares.
        if (CallManager.getInstance().getConfig().getOutAppGuideConfig().isPolicyShown()) {
            findViewById(R.id.outapp_guide_privacy_policy).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.outapp_guide_enable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written first, so the listener and anything it starts see the
                // assistant already on.
                CallAssistantPrefs.setCallAssistantEnabled(true);
                listener.onEnableClicked();
                finish();
            }
        });
        findViewById(R.id.outapp_guide_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGuideClosed();
                finish();
            }
        });
        // Reported last, after both buttons are wired.
        listener.onGuideShown();
    }
}
