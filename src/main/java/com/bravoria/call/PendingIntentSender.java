/*
 * Holds at most one PendingIntent in a process-wide singleton, so one part of the app can store an
 * action and another can fire it later. sendAndClear clears the field after every attempt, so a
 * second call without a new setPendingIntent does nothing.
 */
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
     * Keeps the intent (such as a call notification's answer action) for sendAndClear().
     */
    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }


    public void sendAndClear(){
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent is only logged; the field is still cleared below.
                e.printStackTrace();
            }
        }
        pendingIntent = null;
    }


}
