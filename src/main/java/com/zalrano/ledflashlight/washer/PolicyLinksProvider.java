package com.zalrano.ledflashlight.washer;

import com.tormerio.chargingalert.ChargingAlertFullScreenActivity;
import com.sunspotmix.torch.R;

/**
 * Returns the same four policy and terms strings as CallScreenProvider's ScreenFlashGuideSettings,
 * in a different method order. Keep both in step.
 */
public class PolicyLinksProvider extends ChargingAlertFullScreenActivity.ChargingAlertConfig {

    @Override
    public String getPrivacyPolicyUrl() {
        return MyApplication.a().getString(R.string.policy_url);
    }

    @Override
    public String getPrivacyPolicyText() {
        return MyApplication.a().getString(R.string.privacy_policy_without_hyperlink);
    }

    @Override
    public String getTermsOfServiceUrl() {
        return MyApplication.a().getString(R.string.term_service_url);
    }

    @Override
    public String getTermsOfServiceText() {
        return MyApplication.a().getString(R.string.terms_of_service);
    }
}
