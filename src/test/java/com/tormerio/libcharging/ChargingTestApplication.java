package com.tormerio.libcharging;

import com.tormerio.app.framework.HSApplication;

/**
 * The framework's Application reading the app's config file, config-r.ya, as MyApplication does.
 */
public class ChargingTestApplication extends HSApplication {
    @Override
    protected String h() {
        return "config-r.ya";
    }
}
