package com.bravoria.call;

import android.app.PendingIntent;

public class PendingIntentSender {
    private static final PendingIntentSender instance = new PendingIntentSender();

    private PendingIntent pendingIntent;

    private PendingIntentSender() {
    }

    public static PendingIntentSender getInstance() {
        return instance;
    }


    /**
     * Sends at most once: the field is cleared even when nothing was set or the send was
     * cancelled.
     */
    public void sendAndClear(){
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        pendingIntent = null;
    }


}
