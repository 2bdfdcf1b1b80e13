/*
 * Holds the charging report settings. Identity and alert values come from the Builder. Time
 * thresholds in milliseconds, the scene flags and the bar, guide and push switches are read from
 * ConfigStore by loadConfig and read again on reload. The manager reads the fields directly and
 * calls the scene getters and isExtraConditionMet. A SceneChecker given to the Builder replaces
 * the remote scene flags, and an ExtraCondition, if given, decides the extra condition. Instances
 * are made only through Builder.build, which runs the private constructor.
 */
package com.tormerio.chargingreport;

import net.vallara.common.config.ConfigStore;

/**
 * Charging report settings read from the remote config, with optional overrides supplied through the builder.
 */
public final class ChargingReportConfig {
    final String  name;
    final int     type;
    final String  title;
    /**
     * Fields that are not final are rewritten by loadConfig, both at construction and on each
     * reload, and the manager reads them directly, so a reload takes effect on the next event it
     * handles.
     */
    long    timeThresholdMillis;
    long    intervalMillis;
    private boolean plugUnlockedScene;
    private boolean plugLockedScene;
    private boolean chargingScene;
    private boolean unplugUnlockedScene;
    private boolean unplugLockedScene;
    boolean barEnabled;
    boolean guideEnabled;
    boolean pushEnabled;
    long    installTime;
    final boolean alertEnabled;
    final String  alertText;
    long    plugUntilLastUnplugMillis;
    long    plugUnlockDelayMillis;
    long    unplugMinChargeMillis;
    long    unplugUnlockDelayMillis;

    final SceneChecker sceneChecker;
    final ExtraCondition extraCondition;

    private ChargingReportConfig(Builder builder) {
        name = builder.name;
        // Adds the configured hours times 3,600,000 ms to the builder's time; with the default of
        // 6 hours and a builder time of T, reports stay suppressed until T + 21,600,000 ms. This
        // is computed only here, so reload does not change it.
        installTime = builder.installTime + ConfigStore.getInt(6, "Application", "ChargingReport", "ActivateChargingReportTime") *
                3600000L;
        type = builder.type;
        title = builder.title;
        sceneChecker = builder.sceneChecker;
        alertEnabled = builder.alertEnabled;
        alertText = builder.alertText;
        extraCondition = builder.extraCondition;

        loadConfig();
    }

    private void loadConfig() {
        // Each value is read as whole seconds and multiplied by a long literal, so the product is
        // computed in long; the default 900 becomes 900,000 ms.
        timeThresholdMillis = ConfigStore.getInt(900, "Application", "ChargingReport", "TimeThresholdSecond") * 1000l;
        intervalMillis = ConfigStore.getInt(600, "Application", "ChargingReport", "TimeIntervalSecond") * 1000l;

        // Plug
        plugUntilLastUnplugMillis = ConfigStore.getInt(60, "Application", "ChargingReport", "Plug_UntilLastUnplug") * 1000l;
        plugUnlockDelayMillis = ConfigStore.getInt(30, "Application", "ChargingReport", "Plug_UnlockTime") * 1000l;

        // Unplug
        unplugMinChargeMillis = ConfigStore.getInt(900, "Application", "ChargingReport", "Unplug_MinChargeTime") * 1000l;
        unplugUnlockDelayMillis = ConfigStore.getInt(180, "Application", "ChargingReport", "Unplug_UnlockTime") * 1000l;

        // The five scene flags default to false, so with no remote values and no SceneChecker, no
        // scene is enabled.
        plugUnlockedScene = ConfigStore.getBoolean(false, "Application", "ChargingReport", "ChargeReportScene", "Plug_Unlocked");
        plugLockedScene = ConfigStore.getBoolean(false, "Application", "ChargingReport", "ChargeReportScene", "Plug_Locked");
        chargingScene = ConfigStore.getBoolean(false, "Application", "ChargingReport", "ChargeReportScene", "Charging");
        unplugUnlockedScene = ConfigStore.getBoolean(false, "Application", "ChargingReport", "ChargeReportScene", "Unplug_Unlocked");
        unplugLockedScene = ConfigStore.getBoolean(false, "Application", "ChargingReport", "ChargeReportScene", "Unplug_Locked");

        // The bar, guide and push switches default to true when the remote config has no value.
        barEnabled = ConfigStore.getBoolean(true, "Application", "ChargingReport", "BarSwitch");
        guideEnabled = ConfigStore.getBoolean(true, "Application", "ChargingReport", "GuideSwitch");
        pushEnabled = ConfigStore.getBoolean(true, "Application", "ChargingReport", "PushSwitch");
    }

    /**
     * Re-reads every value loadConfig covers; name, type, title, the alert values, sceneChecker,
     * extraCondition and installTime keep their construction values.
     */
    public void reload() {
        loadConfig();
    }

    boolean isExtraConditionMet() {
        // With no ExtraCondition the result is false, which sends the manager down its ordinary
        // paths.
        return extraCondition != null ? extraCondition.isSatisfied() : false;
    }

    boolean isPlugUnlockedSceneEnabled() {
        // When a SceneChecker is set it replaces the remote flag entirely for this scene, even
        // when the checker returns false; the four getters below follow the same rule.
        return sceneChecker != null ? sceneChecker.isPlugUnlockedScene() : plugUnlockedScene;
    }

    boolean isPlugLockedSceneEnabled() {
        return sceneChecker != null ? sceneChecker.isPlugLockedScene() : plugLockedScene;
    }

    boolean isChargingSceneEnabled() {
        return sceneChecker != null ? sceneChecker.isChargingScene() : chargingScene;
    }

    boolean isUnplugUnlockedSceneEnabled() {
        return sceneChecker != null ? sceneChecker.isUnplugUnlockedScene() : unplugUnlockedScene;
    }

    boolean isUnplugLockedSceneEnabled() {
        return sceneChecker != null ? sceneChecker.isUnplugLockedScene() : unplugLockedScene;
    }

    public static class Builder {

        /**
         * Defaults used when a setter is not called: empty strings, zero times, no checker or
         * condition, and alerts on.
         */
        private String name = "";
        private long   installTime = 0;
        private int    type = 0;
        private String title = "";
        private SceneChecker sceneChecker = null;
        private boolean      alertEnabled = true;
        private String       alertText = "";
        private ExtraCondition extraCondition = null;

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setInstallTime(long installTime) {
            this.installTime = installTime;
            return this;
        }

        public Builder setSceneChecker(SceneChecker sceneChecker) {
            this.sceneChecker = sceneChecker;
            return this;
        }

        public Builder setExtraCondition(ExtraCondition extraCondition) {
            this.extraCondition = extraCondition;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public ChargingReportConfig build() {
            return new ChargingReportConfig(this);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    public interface SceneChecker {

        boolean isPlugUnlockedScene();

        boolean isPlugLockedScene();

        boolean isChargingScene();

        boolean isUnplugUnlockedScene();

        boolean isUnplugLockedScene();
    }

    public abstract static class ExtraCondition {

        public abstract boolean isSatisfied();
    }
}
