package com.tormerio.app.push;

import com.tormerio.app.push.impl.PushManager;

/**
 * Facade method to wrap {@link com.tormerio.app.push.impl.PushManager}
 */

public class PushFacade {

    /**
     * Delegates straight to PushManager and adds no logic of its own.
     */
    public static String getPushSummary(){
        return PushManager.getPushSummary();
    }

}
