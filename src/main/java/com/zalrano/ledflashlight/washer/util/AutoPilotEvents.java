package com.zalrano.ledflashlight.washer.util;

public class AutoPilotEvents {

    public static class LockGuideEvents {

        /**
         *  lock guide view
         */
        public static int getLockScreenGuideViewType() {
            // Stays 0 unless the style check passes; the else branch only logs this default.
            int variationType = 0;
            if (FeatureSwitch.isBrightOrSimpleStyle()) {
                // The double read for this topic and key, with 1.0 as the default, is truncated by
                // the cast, so 1.9 gives 1.
                double value = com.bravoria.autopilot.VariationReader.getDouble("topic-1499758444018", "lock_screen_guide_alert_view_type", 1.0);
                variationType = (int) value;
            } else {
                com.tormerio.commons.e.f.b("AutoPilotTest", "variations lock_screen_guide_alert_view_type value " + variationType);
            }

            return variationType;
        }

        /**
         * Same style gate and topic as getLockScreenGuideViewType, so the shown and click counts
         * line up with the variation that was read.
         */
        public static void logLockGuideShown(){
            if (FeatureSwitch.isBrightOrSimpleStyle()) {
                com.tormerio.commons.e.f.b("AutoPilotTest", "LockGuideRate logEvent: lock_screen_guide_alert_shown");
                com.bravoria.autopilot.TopicLogger.logEvent("topic-1499758444018", "lock_screen_guide_alert_shown");
            }
        }
        public static void logLockGuideClickOk(){
            if (FeatureSwitch.isBrightOrSimpleStyle()) {
                com.tormerio.commons.e.f.b("AutoPilotTest", "LockGuideRate logEvent: lock_screen_guide_alert_click_ok");
                com.bravoria.autopilot.TopicLogger.logEvent("topic-1499758444018", "lock_screen_guide_alert_click_ok");
            }
        }
    }

    /**
     * All three events share one topic, separate from the lock guide topic.
     */
    public static class FeatureOpenEvents{
        public static void logLockScreenView(){
            if (FeatureSwitch.isBrightOrSimpleStyle()) {
                com.tormerio.commons.e.f.b("AutoPilotTest", "FeatureOpenRate logEvent: lockscreen_view");
                com.bravoria.autopilot.TopicLogger.logEvent("topic-1499847909973", "lockscreen_view");
            }
        }

        public static void logCallFinishedView(){
            if (FeatureSwitch.isBrightOrSimpleStyle()) {
                com.tormerio.commons.e.f.b("AutoPilotTest", "FeatureOpenRate logEvent: callfinished_view_shown");
                com.bravoria.autopilot.TopicLogger.logEvent("topic-1499847909973", "callfinished_view_shown");
            }
        }

        public static void logChargingView(){
            if (FeatureSwitch.isBrightOrSimpleStyle()) {
                com.tormerio.commons.e.f.b("AutoPilotTest", "FeatureOpenRate logEvent: charging_view");
                com.bravoria.autopilot.TopicLogger.logEvent("topic-1499847909973", "charging_view");
            }
        }
    }
}
