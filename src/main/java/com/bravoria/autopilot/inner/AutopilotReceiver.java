/*
 * Handles app-session broadcasts and does nothing while the libAutoPilot config section is absent
 * or empty. A session start brings up the assist service, records an app open and asks
 * ConfigManager to check for a refresh. A session end records the close, resets ConfigManager and
 * stops the service. The config-changed action is accepted but has no effect.
 */
package com.bravoria.autopilot.inner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravoria.autopilot.util.AutopilotLog;
import net.vallara.common.config.ConfigStore;

public class AutopilotReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AutopilotLog.debug("ConfigMgr.intent.getAction:" + intent.getAction());
        if(ConfigStore.getMap("libAutoPilot") == null || ConfigStore.getMap("libAutoPilot").isEmpty()) {
            AutopilotLog.info("yaml: libAutopilot is empty");
            return;
        }
        switch (intent.getAction()){
            case "hs.app.session.SESSION_START":
                AutopilotAssistService.startAssist(context);
                EventTracker.getInstance().onAppOpen();
                ConfigManager.getInstance().checkAndRefresh();
                break;
            case "hs.app.session.SESSION_END":
                // The close is tracked before the reset and the service stop, so the event is
                // recorded while session state still exists.
                EventTracker.getInstance().onAppClose();
                ConfigManager.getInstance().reset();
                AutopilotAssistService.stopAssist(context);
                break;
            case "hs.commons.config.CONFIG_CHANGED":
                break;
        }
    }
}
