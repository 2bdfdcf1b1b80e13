/*
 * Static helpers for ad requests: copying custom targeting onto AdTargetingOptions, applying debug
 * overrides from a properties file named in the app's manifest meta-data to a WebRequest, wrapping
 * an AdListener, and checking whether an Activity is destroyed. The only state the helpers share
 * is the logger, so they can be called in any order.
 */
package com.amazon.device.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

class CommonUtils {

    public static final String TEST_OVERRIDE_FILE = "com.amazon.device.ads.dtb.override";
    private static final MobileAdsLogger logger = new MobileAdsLoggerFactory().createMobileAdsLogger(CommonUtils.class.getSimpleName());

    /**
     * The private constructor stops instances from being created, since the class offers only
     * static methods.
     */
    private CommonUtils() {

    }

    public static void attachCustomTargeting(final AdTargetingOptions options, final Map<String, String> customTargets) {
        // Custom targets are copied only when the "testingEnabled" setting reads true, with false
        // passed as the default for an unset value; otherwise the options are left untouched.
        if(Settings.getInstance().getBoolean("testingEnabled", false)) {
            if(customTargets.size() > 0) {
                logger.d("Setting the following custom targetting for the ad request.");
                for(final Map.Entry<String, String> entry : customTargets.entrySet()) {
                    logger.d("Key: " + entry.getKey() + ", Value: " + entry.getValue());
                    options.setAdvancedOption(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * For debugging and testing purposes only.
     * Pass in "com.amazon.device.ads.dtb.override" to AndroidManifest.xml as an application meta-data to run this test.
     * Value is the override file path, looked up on the classpath first and then as an absolute file path.
     */
    public static void attachOverrides4Debug(final Context context, final WebRequest webRequest){
        try{
            final PackageManager packageMgr = context.getPackageManager();
            // GET_META_DATA is needed for ai.metaData to be filled in. A failed package lookup, or
            // a null bundle, throws and lands in the catch below, so overrides are skipped.
            final ApplicationInfo ai = packageMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = ai.metaData;
            final String overrideFile = bundle.getString(TEST_OVERRIDE_FILE);
            if(!StringUtils.isNullOrEmpty(overrideFile)){
                logger.v("Override file: " + overrideFile);

                // get any override params
                final WebRequest.QueryStringParameters params = new WebRequest.QueryStringParameters();
                // Class.getResourceAsStream resolves a name without a leading slash against this
                // class's package. A null result means no such resource, which triggers the
                // file-system fallback.
                InputStream input = CommonUtils.class.getResourceAsStream(overrideFile);
                if(input == null) {
                    logger.v("Failed to read override from classpath, trying to read override file from absolute location: " + overrideFile);
                    File f = new File(overrideFile);
                    if(f.exists()){
                        input = new FileInputStream(f);
                    }else{
                        logger.v("Couldn't find the override file, skipping.");
                        return;
                    }
                }
                // The finally closes whichever stream was opened, even when parsing throws; that
                // exception still reaches the outer catch.
                try{
                    Properties props = new Properties();
                    props.load(input);
                    for(Map.Entry<Object, Object> entry : props.entrySet()){
                        String key = (String)entry.getKey();
                        String value = (String)entry.getValue();
                        logger.v("Overrides found: " + key + " --> " + value);
                        // A key equal to "hostname" in any letter case sets the request host
                        // instead of becoming a parameter. For example, a file holding HostName=h
                        // and a=1 sets host h and one unencoded query parameter a=1.
                        if(key.equalsIgnoreCase("hostname")){
                            webRequest.setHost(value);
                        }else {
                            params.putUnencoded(key, value);
                        }
                    }
                }finally{
                    input.close();
                }

                // When the file held only a hostname, setQueryStringParameters is not called, so
                // the request's own parameters stay as they were.
                if(params.size() > 0){
                    logger.v("Setting custom query params to the web request.");
                    webRequest.setQueryStringParameters(params);
                }
            }

        } catch (Exception e) {
            // Any exception from the package lookup, file access or parsing ends here and is only
            // logged. The request goes on without the remaining overrides, but a host set before
            // the failure stays set.
            logger.w("Failed to read the package info.", e);
        }
    }

    // Wraps the publisher's ad listener, forwarding each callback when it is set
    public static AdListener createAdListener(AdListener publisherAdListener) {
        // Only these five callbacks are forwarded, and any other AdListener method keeps the base
        // class behavior. A null publisher listener yields a listener that ignores every callback.
        return new AdListener() {
            @Override
            public void onAdClosed() {
                if (null != publisherAdListener) publisherAdListener.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                if (null != publisherAdListener) publisherAdListener.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                if (null != publisherAdListener) publisherAdListener.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                if (null != publisherAdListener) publisherAdListener.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                if (null != publisherAdListener) publisherAdListener.onAdOpened();
            }
        };
    }

    /**
     * Checks whether the activity is destroyed; always false below API 17.
     * @param activity
     * @return if activity isDestory
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityDestroyed(Activity activity ){
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            return activity.isDestroyed();
        } else {
            return false;
        }
    }
}
