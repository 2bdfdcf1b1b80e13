/*
 * Runs the main flashlight screen: it turns either the camera torch or, on devices without a
 * flash, a full-screen white cover on and off, and it keeps the home-screen widgets in step with
 * the light. onCreate may start a welcome guide first, then sizes the skin from the display, opens
 * the TorchController, adds the dial view and cover, and registers for session and config
 * notifications. Lifecycle callbacks, the back key and the home key all stop the light, save
 * settings through one-file-per-key SharedPreferences and refresh the widgets. Shared state sits
 * in static AppConstants fields and in the static sInstance, which other classes read through
 * getInstance(). After a session starts, a delayed runnable picks at most one feature guide or
 * hint to show, using remote config and show-count limits.
 */
package com.zalrano.ledflashlight.washer;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.commons.utils.DataBundle;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;
import net.vallara.common.config.ConfigStore;
import com.tormerio.commons.utils.Preferences;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bravoria.call.HomeKeyWatcher;
import com.bravoria.call.service.InCallWindow;
import com.ralraria.led.AppConstants;
import com.ralraria.led.FeatureFlags;
import com.ralraria.led.FlashManager;
import com.ralraria.led.WasherLedSkin;
import com.ralraria.torch.control.TorchController;
import com.ralraria.view.AdLoadingView;
import com.ralraria.view.FlashlightDialView;
import com.tormerio.app.framework.activity.HSActivity;
import com.tormerio.chargingalert.ChargingAlertFullScreenActivity;
import com.zalrano.ledflashlight.washer.manager.InterstitialAdManager;
import com.zalrano.ledflashlight.washer.util.ConfigGate;
import com.zalrano.ledflashlight.washer.util.GuideAlertUtils;
import com.zalrano.ledflashlight.washer.util.LockerPromoteUtils;
import com.zalrano.ledflashlight.washer.util.Utils;
import com.zalrano.ledflashlight.washer.util.WasherSettings;
import com.zalrano.ledflashlight.washer.settings.SettingsActivity;
import com.zalrano.ledflashlight.washer.welcome.AllFeatureGuideActivity;
import com.zalrano.ledflashlight.washer.welcome.WelcomeActivity;
import com.zalrano.ledflashlight.washer.welcome.WelcomeGuideConfig;
import com.zalrano.ledflashlight.washer.widget.WasherWidget;
import com.zalrano.ledflashlight.washer.widget.WasherWidgetSmall;
import com.sunspotmix.torch.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Listens for session start/end and config-change notifications through onReceive, after onCreate
 * registers it with NotificationCenter.
 */
public class FlashlightActivity extends HSActivity implements NotificationObserver {

	private static final String TAG = FlashlightActivity.class.getName();

	private FlashlightDialView lightView;
	private View coverView;
	private View settingsHintView;
	private TextView lockScreenGuideHint;
	public float scaleX, scaleY;
	public int screenWidth;
	/**
	 * Every confirm dialog shown is added here so that onStop can dismiss them all.
	 */
	List<AlertDialog> dialogs = new ArrayList<AlertDialog>();
	public boolean m_isHomeExitPending = false;
	/**
	 * Static, so it outlives the instance: onStop sets it after stopping a lit torch, and the next
	 * onResume reopens the controller.
	 */
	private static boolean needRestartTorch = false;
	/**
	 * The current instance. It is set in onCreate and onResume, and onDestroy clears it only if it
	 * still points at this object.
	 */
	private static FlashlightActivity sInstance;
	/**
	 * Static, so the splash timer in onCreate runs only for the first activity created in the
	 * process.
	 */
	private static boolean isFirstLaunch = true;

	private boolean m_dialogShowing = false;
	private boolean m_isInCallFlow = false;
	private boolean m_isInLockFlow = false;
	/**
	 * Set through setSkipResume; the next onResume clears it and returns early, skipping its setup
	 * once.
	 */
	private boolean skipResumeOnce = false;
	/**
	 * True while a guide, settings or promo screen this activity started is in front; onStop then
	 * leaves the light on, and onResume skips the auto-on step once.
	 */
	private boolean isLaunchingGuide = false;
	private boolean shouldRefresh = true;
	private boolean isBackPressed = false;

	private FlashManager flashManager;
	private TorchController torchController;

	private Handler handler;
	private RelativeLayout mainViewLayout;
	private RelativeLayout fullscreenLoadAdView;
	private LinearLayout fullscreenLoadView;
	private AdLoadingView adProgressWheel;
	private FrameLayout appSettingsEntry, appWallEntry;
	private HomeKeyWatcher homeKeyWatcher;
	private net.vallara.ads.expressads.AcbExpressAdView bannerAd;

	private boolean isForeground = false;
	/**
	 * Static, so the WasherLedSkin layout is loaded only once per process; later instances only
	 * recompute scaleX and scaleY.
	 */
	private static boolean resolutionApplied = false;
	private boolean isTorchAvailable;
	private boolean isGuideShown = false;
	/**
	 * "Invalid" means no guide. resolveGuideType recomputes it, and tryShowGuide and the settings
	 * click handler read it.
	 */
	private String guideType = "Invalid";
	private String guideShowKey = "";
	private String toastKey = "";
	private int guideShowTimes = 0;

	private boolean showWelcome;
	private boolean isAwaitingWelcome;

	/**
	 * Order matters: initScreen loads the saved prefs and the skin before the torch opens, and the
	 * light view is added before the cover, so the cover sits on top of it in the root layout.
	 */
	private void initState() {
		scaleX = 1.0f;
		scaleY = 1.0f;
		AppConstants.tipsShown = false;
		m_isHomeExitPending = false;
		needRestartTorch = false;

		initScreen();
		torchController = new TorchController();

		torchController.open();
		if (AppConstants.tipsShown) {
			showConfirmDialog(getResources().getString(R.string.camera_tip),
					false);
		}
		// The LCD tip dialog appears only while its saved state is still -1 (never confirmed) and
		// the rated flag is set; confirming it saves 1, so it will not show again.
		if (-1 == AppConstants.widgetRestartState && AppConstants.rated) {
			showConfirmDialog(getResources().getString(R.string.lcd_tips),
					true);
		}
		isTorchAvailable = torchController.hasFlash();
		if (isTorchAvailable) {
			com.tormerio.app.alerts.AlertAgent.showRateAlert();
			AppConstants.stateUnset = 0;
		}
		initLightView(getApplicationContext());
		if (coverView == null) {
			addCoverView();
		}
		// While the welcome guide is pending, playback waits for onActivityResult with request
		// code 2.
		if (!showWelcome || WelcomeGuideConfig.isGuideDone()) {
			lightView.startPlayback();
		}
	}

	private void initScreen() {
		/* get all prefs */
		loadPrefs();
		setupResolution();

		/* flash manager */
		initFlashManager(getApplicationContext());
	}

	/**
	 * An exact match on a known resolution picks its layout; any other screen gets the layout
	 * whose sample ratio lies nearest to height/width. For example, a 480x800 screen loads
	 * loadLayout8, and scaleY then becomes 800 divided by the skin background's height.
	 */
	private void setupResolution() {
		WasherLedSkin resolutionHelper = WasherLedSkin.getInstance();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		Logger.debug("Intellectual App", "screen height is:" + dm.heightPixels
				+ ", width is:" + dm.widthPixels + ", display dpi is "
				+ dm.densityDpi + ", density rate is " + dm.density);

		// inTargetDensity equals inDensity, so bitmaps are decoded without density scaling.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = dm.densityDpi;
		options.inDensity = dm.densityDpi;
		if (!resolutionApplied) {
			resolutionApplied = true;
			Logger.debug("resol", "width: " + dm.widthPixels + "height: "
					+ dm.heightPixels);

			if (800 == dm.heightPixels && 480 == dm.widthPixels) {
				resolutionHelper.loadLayout8(getResources(), options);
			} else if (854 == dm.heightPixels && 480 == dm.widthPixels) {
				resolutionHelper.loadLayout85(getResources(), options);
			} else if (480 == dm.heightPixels && 320 == dm.widthPixels) {
				resolutionHelper.loadLayout4(getResources(), options);
			} else if (1280 == dm.heightPixels && 720 == dm.widthPixels) {
				resolutionHelper.loadLayout720x1280(getResources(), options);
			} else if (1184 == dm.heightPixels && 720 == dm.widthPixels) {
				resolutionHelper.loadLayout11(getResources(), options);
			} else if (640 == dm.heightPixels && 480 == dm.widthPixels) {
				resolutionHelper.loadLayout6(getResources(), options);
			} else if (1184 == dm.heightPixels && 768 == dm.widthPixels) {
				resolutionHelper.loadLayout1184x768(getResources(), options);
			} else {
				// pick the layout whose aspect ratio is closest to the screen's
				float flRate = 1.0f * dm.heightPixels / dm.widthPixels;
				Log.d("Intellectual App", "height / width = "
						+ flRate);

				float[] fSampleRates = new float[] { AppConstants.scaleXLarge,
						AppConstants.scaleSmall, AppConstants.scaleMedium,
						AppConstants.scaleLarge, AppConstants.scaleMax,
						AppConstants.scaleUltra };
				// fValue starts high enough that the first sample always wins at first; on a tie
				// the earlier index is kept, because the test is a strict less-than.
				float fValue = 100.f;
				int nResoluation = 0;
				for (int i = 0; i < fSampleRates.length; i++) {
					float f = Math.abs(fSampleRates[i] - flRate);
					if (f < fValue) {
						fValue = f;
						nResoluation = i;
					}
				}

				// Indexes follow the order of fSampleRates above: 0 is scaleXLarge and loads
				// loadLayout4, and so on up to 5, which is scaleUltra and loads
				// loadLayout720x1280.
				switch (nResoluation) {
				case 0:
					resolutionHelper.loadLayout4(getResources(), options);
					break;

				case 1:
					resolutionHelper.loadLayout6(getResources(), options);
					break;

				case 2:
					resolutionHelper.loadLayout8(getResources(), options);
					break;

				case 3:
					resolutionHelper.loadLayout85(getResources(), options);
					break;

				case 4:
					resolutionHelper.loadLayout11(getResources(), options);
					break;

				case 5:
					resolutionHelper.loadLayout720x1280(getResources(), options);
					break;

				default:
					resolutionHelper.loadLayout8(getResources(), options);
					break;
				}
			}
		}

		// These ratios map skin coordinates to screen pixels, and they are recomputed on every
		// call, even when the layout was loaded earlier in the process.
		scaleY = 1.0f * dm.heightPixels / resolutionHelper.background.getHeight();
		scaleX = 1.0f * dm.widthPixels / resolutionHelper.background.getWidth();
	}

	/**
	 * Each stored value reads -1 when it has never been saved, and is then replaced by its
	 * default: frequency 0, light state 1 (which also sets lcdTipShown), sound 1, exit light state
	 * 1. onStop writes them back.
	 */
	private void loadPrefs() {
		/* lighting frequency */
		AppConstants.lcdTipShown = false;
		AppConstants.stateDefault = getIntPref("ihandy_lighting_frequency");
		if (AppConstants.stateDefault == -1)
			AppConstants.stateDefault = 0;
		
		/* light on/off state */
		AppConstants.statePending = getIntPref("ihandy_light_state");
		if (-1 == AppConstants.statePending) {
			AppConstants.statePending = 1;
			AppConstants.lcdTipShown = true;
		}
		AppConstants.stateUnset = AppConstants.statePending;

		/* sound on/off state */
		AppConstants.stateActive = getIntPref("ihandy_sound_state");
		if (AppConstants.stateActive == -1)
			AppConstants.stateActive = 1;

		/* light on/off state on exit */
		AppConstants.stateNone = getIntPref("ihandy_light_state_exit");
		if (AppConstants.stateNone == -1)
			AppConstants.stateNone = 1;

		AppConstants.widgetRestartState = getIntPref(AppConstants.lcdTipsKey);
	}

	@SuppressLint({ "InlinedApi", "InflateParams" })
	private void addCoverView() {
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(com.bravoria.chargingad.R.id.root_view);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ABOVE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View halfTransView = inflater.inflate(R.layout.halftrans, null);
		relativeLayout.addView(halfTransView, lp);

		coverView = halfTransView.findViewById(R.id.cover_view);
		coverView.setVisibility(View.INVISIBLE);
	}
	
	private void showChargingAlert() {
		isLaunchingGuide = true;
		ChargingAlertFullScreenActivity.launchChargingAlert(this, -1, "inApp", new PolicyLinksProvider());
		this.overridePendingTransition(R.anim.acb_phone_alert_anim_in, R.anim.acb_phone_alert_anim_out);
	}

	private void showAllFeatureGuide() {
		isLaunchingGuide = true;
		startActivity(new Intent(this, AllFeatureGuideActivity.class));
		this.overridePendingTransition(R.anim.acb_phone_alert_anim_in, R.anim.acb_phone_alert_anim_out);
	}

	/**
	 * If the promoted app is installed, its service is started by an explicit component name, and
	 * any failure is only logged to the crash reporter. Otherwise the promo screen opens with
	 * source code 111.
	 */
	private void launchAppLockPromote() {
		String packageName = LockerPromoteUtils.getPromoteAppPackage();
		if (Utils.isPackageInstalled(packageName)) {
			Logger.debug("FlashLight", "app lock already installed. Try starting service...");
			try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName, "com.fasttrack.lockscreen.LockService"));
				startService(intent);
			} catch (Exception e) {
				com.crashlytics.android.Crashlytics.getInstance();
				com.crashlytics.android.Crashlytics.logException(e);
			}
		} else {
			isLaunchingGuide = true;
			Intent i = new Intent(this, AppLockPromoteFullScreenActivity.class);
			i.putExtra("from", 111);
			startActivity(i);
			this.overridePendingTransition(R.anim.acb_phone_alert_anim_in, R.anim.acb_phone_alert_anim_out);
		}
	}

	@SuppressLint("NewApi")
	private void setMaxBrightness() {
		final WindowManager.LayoutParams attributes = getWindow()
				.getAttributes();
		attributes.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(attributes);
	}

	/**
	 * Both widget images follow lightView.isPlaying(); a playing light also sets stateUnset to 1.
	 * Nothing is updated while lightView is null.
	 */
	private void updateWidgets() {
		Logger.debug(TAG, "restoreWidgetState");

		if (lightView != null) {
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.washer_widget_layout);
			if (lightView.isPlaying()) {
				AppConstants.stateUnset = 1;
				views.setImageViewResource(R.id.widgetbtn,
						R.drawable.widget_large_3);
			} else {
				views.setImageViewResource(R.id.widgetbtn,
						R.drawable.widget_large_1);
			}

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);
			appWidgetManager.updateAppWidget(new ComponentName(
					getApplicationContext(), WasherWidget.class), views);

			views = new RemoteViews(getPackageName(),
					R.layout.washer_widget_layout_small);
			if (lightView.isPlaying()) {
				AppConstants.stateUnset = 1;
				views.setImageViewResource(R.id.widgetbtnsmall,
						R.drawable.widgetsmallonselector);
			} else {
				views.setImageViewResource(R.id.widgetbtnsmall,
						R.drawable.widgetsmallselector);
			}
			appWidgetManager = AppWidgetManager.getInstance(this);
			appWidgetManager.updateAppWidget(new ComponentName(
					getApplicationContext(), WasherWidgetSmall.class), views);
			// The layouts above carry no tap target: the update services bind it again.
			startService(new Intent(this, com.zalrano.ledflashlight.washer.service.UpdateWidgetService.class));
			startService(new Intent(this, com.zalrano.ledflashlight.washer.service.UpdateWidgetServiceSmall.class));
		}
	}

	/**
	 * Each setting is stored in its own preferences file whose name equals the key; -1 means the
	 * value is missing.
	 */
	private int getIntPref(String name) {
		SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
		if (sp != null) {
			return sp.getInt(name, -1);
		} else {
			return -1;
		}
	}

	private void initFlashManager(Context context) {
		flashManager = new FlashManager(context);
	}

	public static FlashlightActivity getInstance() {
		return sInstance;
	}

	private void initLightView(Context context) {
		lightView = new FlashlightDialView(context);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(com.bravoria.chargingad.R.id.root_view);
		relativeLayout.addView(lightView);
	}

	private void showMainView() {
		fullscreenLoadView.setVisibility(View.GONE);
		mainViewLayout.setVisibility(View.VISIBLE);
	}

	private void showAdLoadFailed() {
		adProgressWheel.stopLoading();
		fullscreenLoadAdView.setVisibility(View.GONE);
		mainViewLayout.setVisibility(View.VISIBLE);
	}

	private void showAdLoadSucceeded() {
		fullscreenLoadView.setVisibility(View.GONE);
		adProgressWheel.startLoading();
		fullscreenLoadAdView.setVisibility(View.VISIBLE);
	}

	private void showFullscreenLoad() {
		// The first runnable shows the ad-loading wheel when the interstitial is scheduled, and
		// the second brings back the main view if it fails.
		InterstitialAdManager.getInstance().scheduleShow(new Runnable() {
			@Override
			public void run() {
				showAdLoadSucceeded();
			}
		}, new Runnable() {
			@Override
			public void run() {
				showAdLoadFailed();
			}
		});
	}

	/**
	 * Creates the banner once and adds it to ad_position only when it has no parent, so repeated
	 * onResume calls never attach it twice.
	 */
	private void loadBannerAd() {
		if (bannerAd == null) {
			bannerAd = new net.vallara.ads.expressads.AcbExpressAdView(this, "Banner");
			bannerAd.setCustomUiAssetsPath("uiStyle_banner");
			bannerAd.setExpressAdViewListener(new net.vallara.ads.expressads.AcbExpressAdView.AcbExpressAdViewListener() {
				@Override
				public void onAdClicked(net.vallara.ads.expressads.AcbExpressAdView acbBannerAdView) {
				}

				@Override
				public void onAdShown(net.vallara.ads.expressads.AcbExpressAdView acbBannerAdView) {
				}
			});
		}
		if (bannerAd.getParent() == null) {
			ViewGroup adPosition = (ViewGroup) findViewById(R.id.ad_position);
			adPosition.addView(bannerAd, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		bannerAd.setAutoSwitchAd(true);
	}

	/**
	 * The home key is handled the same way as back; recent-apps presses are ignored. onDestroy
	 * releases the watcher.
	 */
	private void initHomeKeyWatcher() {
		homeKeyWatcher = new HomeKeyWatcher(getApplicationContext());
		homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
			@Override
			public void onHomeKeyPressed() {
				onHomeOrBackPressed();
			}

			@Override
			public void onRecentAppsPressed() {
			}
		});
		homeKeyWatcher.register();
	}

	/**
	 * Shared by the back key and the home key. It stops the light, resets the blink index, updates
	 * the widgets and, when an exit interstitial is queued and allowed, finishes the activity and
	 * hands off to the ad manager.
	 */
	private void onHomeOrBackPressed() {
		Logger.debug(TAG, "onHomeOrBackPressed");
		this.m_isHomeExitPending = false;
		// With a flash, the light always goes off. Without one, it goes off only when the exit
		// setting (stateNone) is 1 and no call or lock flow is active.
		if (isTorchAvailable) { // when the torch device is available
			if ((lightView != null) && lightView.isPlaying()) {
				lightView.restoreState();
				stopTorch();
				AppConstants.stateUnset = 0;
			}
			AppConstants.stateDefault = 0;
			lightView.resetIndex();
			lightView.invalidate();
		}
		else if (1 == AppConstants.stateNone) {
			if ((!this.m_isInCallFlow) && lightView.isPlaying()
					&& (!this.m_isInLockFlow)) {
				lightView.restoreState();
				stopTorch();
				AppConstants.stateUnset = 0;
				AppConstants.stateDefault = 0;
				lightView.resetIndex();
				lightView.invalidate();
			}
		} else if (((0 == AppConstants.stateUnset) && (!this.m_isInCallFlow))
				&& (!this.m_isInLockFlow)) {
			AppConstants.stateDefault = 0;
			lightView.resetIndex();
			lightView.invalidate();
		}
		updateWidgets();
		// Unless an interstitial is in progress, the torch is stopped again and the shared
		// Flashlight instance is released, whatever branch ran above.
		if (!InterstitialAdManager.getInstance().isInProgress()) {
			lightView.restoreState();
			stopTorch();
			com.tormerio.flashlight.Flashlight.getInstance().release();
		}

		if (InterstitialAdManager.getInstance().shouldShowOnExit() && InterstitialAdManager.getInstance().shouldShowAds()
				&& InterstitialAdManager.getInstance().queueSize() > 0) {
			Logger.info(TAG, "onReceive showInterstitialWhenExit ");

			finish();
			InterstitialAdManager.getInstance().onExit();
		}

		isLaunchingGuide = false;
		isBackPressed = false;
	}

	/**
	 * Picks one guide in this order: the remotely configured first guide, if enabled; then the
	 * first enabled feature guide; then a random enabled alert type. If none applies, it tries the
	 * settings-toast hints for call, lock screen and screen flash, in that order. The final switch
	 * sets the preference key and maximum count that tryShowGuide passes to Utils.runLimited.
	 */
	private void resolveGuideType() {
		guideType = "Invalid";
		String firstToShowGuide = ConfigStore.getStringWithDefault("Invalid",
				new String[] { "Application", "FeaturesGuide", "ShowWhichGuideAlertFirst" });
		List<String> toastGuides = new ArrayList<String>(4);
		if (GuideAlertUtils.isGuideTypeEnabled(firstToShowGuide)) {
			guideType = firstToShowGuide;
		} else {
			for (String guide: GuideAlertUtils.featureGuideTypes) {
				if (GuideAlertUtils.isGuideTypeEnabled(guide)) {
					guideType = guide;
					break;
				}
			}
			if (TextUtils.equals(guideType, "Invalid")) {
				for (String guide: GuideAlertUtils.alertTypes) {
					if (GuideAlertUtils.isGuideTypeEnabled(guide))
						toastGuides.add(guide);
				}
				if (!toastGuides.isEmpty())
					guideType = toastGuides.get(new Random().nextInt(toastGuides.size()));
			}
		}

		if (TextUtils.equals(guideType, "Invalid") && !"AllInOne".equals(guideType)) {
			if (ConfigStore.getBoolean(false,
					new String[] { "Application", "FeaturesGuide", "CallReminderGuide", "GuideSettingToastShow" })) {
				toastKey = "ShowCallGuideHint";
				// A hint qualifies only while its counter is below 1 and the feature it promotes
				// is still off; the label text is set now, and updateHintVisibility shows it
				// later.
				if (WasherSettings.getInt(toastKey, 0) < 1 && !WasherSettings.isCallReminderEnabled()) {
					lockScreenGuideHint.setText(R.string.call_guide_toast_content);
					guideType = "Toast";
				}
			}
			if (!"Toast".equals(guideType) &&
					ConfigStore.getBoolean(false,
							new String[] { "Application", "FeaturesGuide", "LockScreenGuide", "GuideSettingToastShow" })) {
				toastKey = "ShowLockScreenGuideHint";
				if (WasherSettings.getInt(toastKey, 0) < 1 && !WasherSettings.isLockScreenModuleEnabled()) {
					lockScreenGuideHint.setText(R.string.settings_activity_lock_screen_settings_title);
					guideType = "Toast";
				}
			}
			if (!"Toast".equals(guideType) && 
					ConfigStore.getBoolean(false,
							new String[] { "Application", "FeaturesGuide", "ScreenFlashGuide", "GuideSettingToastShow" })) {
				toastKey = "ShowScreenFlashGuideHint";
				if (WasherSettings.getInt(toastKey, 0) < 1 && !com.bravoria.call.CallAssistantPrefs.isScreenFlashEnabled()) {
					lockScreenGuideHint.setText(R.string.acb_theme_guide_content);
					guideType = "Toast";
				}
			}
		}

		// "Toast", "Invalid" and any unlisted type fall to default, which leaves guideShowKey and
		// guideShowTimes as they were.
		switch (guideType) {
		case "LockScreen":
			guideShowKey = "ShowLockScreenGuideDialog";
			guideShowTimes = ConfigStore.getInt(0,
					new String[] { "Application", "FeaturesGuide", "LockScreenGuide", "GuideAlertShowTime" });
			break;
		case "CallReminder":
			guideShowKey = "ShowCallGuideDialog";
			guideShowTimes = ConfigStore.getInt(0,
					new String[] { "Application", "FeaturesGuide", "CallReminderGuide", "GuideAlertShowTime" });
			break;
		case "ScreenFlash":
			guideShowKey = "ShowScreenFlashGuideDialog";
			guideShowTimes = ConfigStore.getInt(0,
					new String[] { "Application", "FeaturesGuide", "ScreenFlashGuide", "GuideAlertShowTime" });
			break;
		case "AllInOne":
			guideShowKey = "PREFS_ALL_IN_ONE_GUIDE_SHOW_TIMES";
			guideShowTimes = GuideAlertUtils.getAllInOneMaxShowTime();
			break;
		case "AllFeatureGuide":
			guideShowKey = "PREFS_ALL_FEATURE_GUIDE_SHOW_TIMES";
			guideShowTimes = GuideAlertUtils.getAllFeatureAlertShowTime();
			break;
		case "Charging":
			guideShowKey = "prefs_charging_show_max";
			guideShowTimes = ConfigStore.getInt(0,
					new String[] { "Application", "FeaturesGuide", "ChargingGuide", "GuideAlertShowMaxTime" });
			break;
		case "AppLockPromote":
			guideShowKey = "PREFS_KEY_CALL_REMINDER_ENABLE_COUNT";
			guideShowTimes = LockerPromoteUtils.getMaxShowCount();
			break;
		default:
			break;
		}
	}

	public void setBrightness(int bright) {
		if (flashManager != null) {
			flashManager.setBrightness(bright);
		}
	}

	/**
	 * Writes synchronously with commit(), into a file named after the key, matching getIntPref.
	 */
	public void savePrefInt(String name, int value) {
		SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(name, value);
		ed.commit();
	}

	@Override
	public void onReceive(String s, DataBundle arg1) {
		Logger.info(TAG, "onReceive s == " + s);
		if ("hs.app.session.SESSION_START".equals(s)) {
			com.tormerio.flashlight.Flashlight.getInstance().hasFlash();

			if (isForeground) {
				GuideAlertUtils.incrementMainViewShowTimes();
				EventLogger.logEvent("FlashLight_MainView_Open");

				handler.postDelayed(showGuideRunnable, net.vallara.common.session.SessionManager.getInstance().isFirstSession() ? 4000 : 1000);
			}
			if (ConfigStore.getBoolean(false, new String[] { "Application", "ShowRateAlertOnClose" }))
				com.tormerio.app.alerts.AlertAgent.showRateAlert();
		}

		if ("hs.app.session.SESSION_END".equals(s)) {
			isGuideShown = false;
		}

		if ("hs.commons.config.CONFIG_CHANGED".equals(s)) {
			if (!InterstitialAdManager.getInstance().isNewUserConfig()) {
				int showType = ConfigStore.getInt(InterstitialAdManager.ShowType.NEVER.ordinal(),
						new String[] { "Application", "Interstitial", "ShowType" });
				InterstitialAdManager.getInstance().setNewUserConfig(showType);
			}
			InterstitialAdManager.getInstance().checkAds();
		}
	}

	/**
	 * The dialog cannot be cancelled. When flag is true, pressing OK saves widgetRestartState 1
	 * under lcdTipsKey, so initState will not show the LCD tip again.
	 */
	public void showConfirmDialog(String s, final boolean flag) {
		m_dialogShowing = true;
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage(s)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								m_dialogShowing = false;
								dialog.cancel();
								if (flag) {
									AppConstants.widgetRestartState = 1;
									savePrefInt(AppConstants.lcdTipsKey,
											AppConstants.widgetRestartState);
								}
							}
						});
		final AlertDialog alert = build.create();
		alert.setTitle(android.R.string.dialog_alert_title);
		alert.setIcon(android.R.drawable.ic_dialog_info);
		alert.show();
		dialogs.add(alert);
	}

	/**
	 * Has no effect when there is no flash, because then the cover, not the light view, is the
	 * light.
	 */
	public void setLightVisible(boolean visible) {
		if (isTorchAvailable && (lightView != null)) {
			if (visible) {
				lightView.setVisibility(View.VISIBLE);
			} else {
				lightView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setSkipResume(boolean skip) {
		skipResumeOnce = skip;
	}

	/**
	 * Shows at most one guide per session: isGuideShown blocks repeats until SESSION_END clears
	 * it. Each guide type must also pass its own interval check. AppLockPromote and Toast have no
	 * such check.
	 */
	public void tryShowGuide() {
		if (isGuideShown) {
			return;
		}

		resolveGuideType();
		switch (guideType) {
		case "ScreenFlash":
		case "CallReminder":
		case "LockScreen":
		case "Charging":
			if (!GuideAlertUtils.shouldShowFeatureGuide()) {
				return;
			}
			break;
		case "AllInOne":
			if (!GuideAlertUtils.isAllInOneIntervalMatched()) {
				return;
			}
			break;
		case "AllFeatureGuide":
			if (!GuideAlertUtils.isGuideIntervalReached()) {
				return;
			}
			break;
		default:
			break;
		}

		// The screen-flash guide bypasses Utils.runLimited and counts as shown at once; every
		// other type counts only when runLimited returns true.
		if ("ScreenFlash".equals(guideType)) {
			showThemeGuide();
			isGuideShown = true;
		}
		else if (Utils.runLimited(new Runnable() {
			public void run() {
				switch (guideType) {
				case "AllFeatureGuide":
					showAllFeatureGuide();
					break;
				case "CallReminder":
				case "LockScreen":
					showLockScreenGuide();
					break;
				case "AllInOne":
					showAllInOneGuide();
					break;
				case "Charging":
					showChargingAlert();
					break;
				case "AppLockPromote":
					launchAppLockPromote();
					break;
				default:
					break;
				}
			}
		}, guideShowKey, guideShowTimes)) {
			isGuideShown = true;
		}
	}

	public WasherLedSkin getResolutionHelper() {
		return WasherLedSkin.getInstance();
	}

	/** Whether the light is the screen itself (a white cover) because the device has no flash. */
	public boolean isScreenLightMode() {
		return !isTorchAvailable;
	}

	/** Turns the light on: the torch, or the white cover in screen-light mode. */
	public void startFlashing() {
		setFlashOn(true);
	}

	/** Turns the light on at once, for the doubled-speed blink. */
	public void startFlashingImmediately() {
		setFlashOn(true);
	}

	/** Turns the light off. */
	public void stopFlashing() {
		setFlashOn(false);
	}

	/** Turns the light over: on when off, off when on; one step of the blink. */
	public void toggleFlash() {
		// Reads the current state from the cover's visibility in screen-light mode, or otherwise
		// from the torch controller, and sets the opposite.
		setFlashOn(isScreenLightMode() ? coverView.getVisibility() != View.VISIBLE : !torchController.isFlashOn());
	}

	/**
	 * In torch mode the controller is started first if it is idle, so that setFlashOn acts on a
	 * running torch.
	 */
	private void setFlashOn(boolean on) {
		if (isScreenLightMode()) {
			coverView.setBackgroundColor(Color.WHITE);
			coverView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
		} else if (torchController != null) {
			startTorchIfIdle();
			torchController.setFlashOn(on);
		}
	}

	public void onTorchOn() {

	}

	public void onTorchOff() {

	}

	public void startTorchIfIdle() {
		if (torchController != null && !torchController.isRunning()) {
			torchController.start();
		}
	}

	public void pauseTorch() {
		if (torchController != null) {
			torchController.pause();
		}
	}

	/**
	 * Makes the light view visible again before stopping the controller.
	 */
	public void stopTorch() {
		setLightVisible(true);
		if (torchController != null) {
			torchController.stop();
		}
	}

	public boolean isTorchAvailable() {
		return isTorchAvailable;
	}

	public View getCoverView() {
		return coverView;
	}

	/**
	 * Request code 100 reaches onActivityResult, but only code 2 is handled there.
	 */
	public void showLockScreenGuide() {
		isLaunchingGuide = true;
		Intent intent = new Intent(this, LockScreenAlertFullScreenActivity.class);
		intent.putExtra("guide_type", guideType);
		intent.putExtra("from", 100);
		startActivityForResult(intent, 100);
		this.overridePendingTransition(R.anim.acb_phone_alert_anim_in, R.anim.acb_phone_alert_anim_out);
	}

	public void showThemeGuide() {
		isLaunchingGuide = true;
		ThemeGuideActivity.launch(this, 100);
		this.overridePendingTransition(R.anim.acb_phone_alert_anim_in, R.anim.acb_phone_alert_anim_out);
	}
	
	public void showAllInOneGuide() {
		isLaunchingGuide = true;
		Intent intent = new Intent(this, AllInOneGuideActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.acb_phone_alert_anim_in, R.anim.acb_phone_alert_anim_out);
	}
	
	public View getRootView() {
		return this.findViewById(com.bravoria.chargingad.R.id.root_view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			isAwaitingWelcome = false;
			lightView.startPlayback();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");

		// The welcome screen is started with request code 2 before the content view is set.
		// onActivityResult starts the light view when it returns; until then initState holds back
		// lightView.startPlayback() unless the guide is already done.
		showWelcome = WelcomeGuideConfig.shouldShowWelcome();
		if (showWelcome) {
			Intent intent = !WelcomeGuideConfig.isNewGuideEnabled() ?
					new Intent(this, WelcomeActivity.class) : new Intent(this, AllFeatureGuideActivity.class);
			isAwaitingWelcome = true;
			startActivityForResult(intent, 2);
			isLaunchingGuide = true;

			Preferences.getDefault().putBoolean("WELCOME_HAS_SHOWED", true);
			Preferences.getDefault().putInt("WELCOME_SHOWED_SESSION_ID",
					net.vallara.common.session.SessionManager.getInstance().getSessionId());
		}

		// The handler must exist before any SESSION_START notification posts showGuideRunnable.
		handler = new Handler();
		initHomeKeyWatcher();

		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// On the first launch after a version change, the interstitial show type is set to NEVER
		// if none is set yet.
		if (com.tormerio.app.c.LaunchState.isFirstLaunchAfterVersionChange() && !InterstitialAdManager.getInstance().isNewUserConfig()) {
			InterstitialAdManager.getInstance().setNewUserConfig(InterstitialAdManager.ShowType.NEVER.ordinal());
		}

		setContentView(R.layout.main);

		fullscreenLoadView = (LinearLayout) findViewById(R.id.fullscreen_load_view);
		mainViewLayout = (RelativeLayout) findViewById(R.id.main_view_layout);
		fullscreenLoadAdView = (RelativeLayout) findViewById(R.id.fullscreen_load_ad_view);
		adProgressWheel = (AdLoadingView) findViewById(R.id.adProgressWheel);
		appWallEntry = (FrameLayout)findViewById(R.id.app_wall_entry);
		appSettingsEntry = (FrameLayout)findViewById(R.id.app_settings_entry);
		appSettingsEntry.setVisibility(ConfigGate.isSettingsEntryEnabled() ? View.VISIBLE : View.GONE);

		appSettingsEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks a launch in progress so that onStop keeps the light on and onResume skips
				// its auto-on step for this return.
				isLaunchingGuide = true;
				Intent intent = new Intent(FlashlightActivity.this, SettingsActivity.class);
				startActivity(intent);
				// A click is logged only for the call and screen-flash toasts, and only while
				// Preferences has no entry for that toastKey.
				if ("Toast".equals(guideType) &&
						!Preferences.getDefault().contains(toastKey)
						&& !TextUtils.equals(toastKey, "ShowLockScreenGuideHint")) {
					if (TextUtils.equals(toastKey, "ShowCallGuideHint"))
						EventLogger.logEvent("CallReminder_GuideToast_Clicked");
					else if (TextUtils.equals(toastKey, "ShowScreenFlashGuideHint"))
						EventLogger.logEvent("ScreenFlash_GuideToast_Clicked");
				}
				settingsHintView.setVisibility(View.INVISIBLE);
				lockScreenGuideHint.setVisibility(View.INVISIBLE);
				Preferences.getDefault().putInt("ShowLockScreenGuideRedPoint", 1);
			}
		});
		settingsHintView = (View)findViewById(R.id.app_settings_hint);
		lockScreenGuideHint = (TextView) findViewById(R.id.lock_screen_guide_hint);

		if (isFirstLaunch) {
			isFirstLaunch = false;
			if (((!InterstitialAdManager.getInstance().isNewUserConfig()) || InterstitialAdManager.getInstance().shouldShowAds())
					&& InterstitialAdManager.getInstance().shouldShowOnEnter()
					&& !InterstitialAdManager.getInstance().isPending()) {
				Runnable splashRunnable = new Runnable() {
					@Override
					public void run() {
						showMainView();
					}
				};
				Handler splashTimer = new Handler();
				// SplashTime comes in seconds; for example, 2.5 gives a 2500 ms delay before the
				// main view replaces the splash.
				float timeLimit = ConfigStore.getFloat(0.0f,
						new String[] { "Application", "Interstitial", "SplashTime" }) * 1000;
				splashTimer.postDelayed(splashRunnable, (long) timeLimit);
			}
		}

		needRestartTorch = false;
		// sInstance is set before initState, so code reached from it can use getInstance().
		sInstance = this;
		initState();

		NotificationCenter.addObserver("hs.app.session.SESSION_START", this);
		NotificationCenter.addObserver("hs.app.session.SESSION_END", this);
		NotificationCenter.addObserver("hs.commons.config.CONFIG_CHANGED", this);

		InterstitialAdManager.getInstance().setCallback(new InterstitialAdManager.InterstitialListener() {
			@Override
			public void onAdDismissed() {
			}

			@Override
			public void onScreenChanged(boolean success) {
				if (success) {
					isBackPressed = true;
				} else {
					showFullscreenLoad();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "onDestroy");

		needRestartTorch = false;
		if (homeKeyWatcher != null) {
			homeKeyWatcher.release();
		}

		AppConstants.rated = false;

		lightView.release();
		if (this == sInstance) {
			AppConstants.stateUnset = 0;
		}
		savePrefInt("ihandy_lighting_frequency", 0);
		flashManager.release();
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(com.bravoria.chargingad.R.id.root_view);
		relativeLayout.removeAllViews();
		updateWidgets();

		try {
			Thread.sleep(800);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (bannerAd != null)
			bannerAd.destroy();
		bannerAd = null;

		NotificationCenter.removeObserver(this);
		InterstitialAdManager.getInstance().reset();

		if (this == sInstance) {
			sInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isBackPressed = true;
			onHomeOrBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Logger.debug(TAG, "onPause");
		InCallWindow.dismiss(this);
		this.m_isHomeExitPending = false;

		if (isTorchAvailable) { // when the torch device is available
			if ((lightView != null) && lightView.isPlaying()) {
				lightView.restoreState();
				stopTorch();
				AppConstants.stateUnset = 0;
			}
			AppConstants.stateDefault = 0;
			lightView.resetIndex();
			lightView.invalidate();
		}
		else {
			if ((!this.m_isInCallFlow) && (!this.m_isInLockFlow)) {
				AppConstants.stateDefault = 0;
				lightView.resetIndex();
				lightView.invalidate();
			}
		}
		super.onPause();
	}

	/**
	 * The camera tip is shown again on restart unless a call flow is active or a dialog is already
	 * open.
	 */
	protected void onRestart() {
		if (AppConstants.tipsShown && !m_isInCallFlow && !m_dialogShowing) {
			showConfirmDialog(getResources().getString(R.string.camera_tip),
					false);
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume");

		sInstance = this;

		// A pending skip consumes this one resume, and nothing below it runs; otherwise
		// FeatureFlags.Toggle is switched off.
		if (skipResumeOnce) {
			skipResumeOnce = false;
			return;
		} else {
			FeatureFlags.Toggle.enabled = false;
		}

		if (needRestartTorch) {
			torchController.open();
			needRestartTorch = false;
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setMaxBrightness();
		// Coming back to the front ends any call or lock flow marked on this instance.
		this.m_isInCallFlow = false;
		this.m_isInLockFlow = false;
		m_isHomeExitPending = false;
		if (!isLaunchingGuide || isAwaitingWelcome) {
			if (!torchController.hasFlash()) {
				AppConstants.stateUnset = 1;
			}
			// Without a flash the light view turns on by itself on resume, but not while the
			// welcome guide is pending. lcdTipCount 1 (a widget tap) turns it on with or without a
			// flash and also sets stateUnset; onStop resets it to 0.
			if (lightView != null && !torchController.hasFlash() &&
					(!showWelcome || WelcomeGuideConfig.isGuideDone())) {
				lightView.beginHold();
			}
			if (1 == AppConstants.lcdTipCount &&
					(!showWelcome || WelcomeGuideConfig.isGuideDone())) {
				AppConstants.stateUnset = 1;
				lightView.beginHold();
			}
			showWelcome = false;
		} else {
			// Returning from a guide only clears the flag, so the following resume runs the
			// auto-on branch again.
			isLaunchingGuide = false;
		}
		loadBannerAd();
		WidgetEventStore.sendSavedWidgetEvents(this);
		InterstitialAdManager.getInstance().checkAds();
		// The enter interstitial is shown only when ads are allowed, shown on enter, queued, and
		// none is already pending.
		if (InterstitialAdManager.getInstance().shouldShowAds() && InterstitialAdManager.getInstance().shouldShowOnEnter()
				&& InterstitialAdManager.getInstance().queueSize() > 0) {
			if (!InterstitialAdManager.getInstance().isPending()) {
				showFullscreenLoad();
			}
		}
		isBackPressed = false;

		// The settings red point and the toast hint stay hidden until GuideAlertUtils says the red
		// point should show.
		if (!GuideAlertUtils.isGuideRedPointShown()) {
			settingsHintView.setVisibility(View.INVISIBLE);
			lockScreenGuideHint.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onStart() {
		// isForeground decides whether SESSION_START schedules the guide check.
		super.onStart();
		Logger.debug(TAG, "onStart");
		isForeground = true;
	}

	@Override
	protected void onStop() {
		Logger.debug(TAG, "onStop");
		isForeground = false;

		adProgressWheel.stopLoading();
		handler.removeCallbacksAndMessages(null);

		AppConstants.lcdTipShown = false;
		savePrefInt("ihandy_light_state", AppConstants.statePending);
		savePrefInt("ihandy_sound_state", AppConstants.stateActive);
		savePrefInt("ihandy_light_state_exit", AppConstants.stateNone);
		savePrefInt(AppConstants.runTimesKey, AppConstants.stateError);
		savePrefInt(AppConstants.runAlertStateKey, AppConstants.runIncrement);
		// Clears the widget-tap marker that onResume reads, so a later resume does not turn the
		// light on by itself.
		AppConstants.lcdTipCount = 0;
		dismissDialogs();

		if (AppConstants.stateUnset == 1 && !InterstitialAdManager.getInstance().isInProgress() && this == sInstance && !isLaunchingGuide) {
			lightView.restoreState();
			stopTorch();
			AppConstants.stateUnset = 0;
			needRestartTorch = true;
		}
		// The widgets get the light's state once it is off.
		updateWidgets();
		lightView.invalidate();
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			if (isTorchAvailable && (lightView != null)
					&& lightView.isPlaying()) {
				lightView.restoreState();
			}
		}
			break;
		}

		return super.onTouchEvent(event);
	}

	private void dismissDialogs() {
		for (AlertDialog dialog : dialogs) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	public void showLightView() {
		lightView.showPanel();
	}

	public void hideLightView() {
		lightView.hidePanel();
	}

	/**
	 * Restarts the dial playback and makes sure the torch controller is running.
	 */
	public void resetLight() {
		lightView.startPlayback();
		startTorchIfIdle();
	}

	/**
	 * Removes any other queued copy of itself first, so a guide check runs once even if
	 * SESSION_START posted it more than once.
	 */
	private Runnable showGuideRunnable = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(showGuideRunnable);

			tryShowGuide();
			updateHintVisibility();
		}
	};

	/**
	 * The toast hint is shown at most once per toastKey, through Utils.runLimited with a limit of
	 * 1, and only when no full guide was shown this session.
	 */
	private void updateHintVisibility() {
		if (!isGuideShown && "Toast".equals(guideType)) {
			Utils.runLimited(new Runnable() {
				@Override
				public void run() {
					lockScreenGuideHint.setVisibility(View.VISIBLE);
				}
			}, toastKey, 1);
		}
		if (GuideAlertUtils.isGuideRedPointShown()) {
			settingsHintView.setVisibility(View.VISIBLE);
		} else {
			settingsHintView.setVisibility(View.GONE);
		}
	}
}
