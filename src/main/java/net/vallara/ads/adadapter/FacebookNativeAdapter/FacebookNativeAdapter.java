/*
 * Loads one Facebook native ad for the first placement id in the VendorRequest and turns the SDK's
 * callbacks into notifyLoadSucceeded or notifyLoadFailed. On success the loaded NativeAd is
 * wrapped in a FacebookNativeAd and the adapter drops its own reference. From then on the item
 * owns the ad and destroys it on release, while release here destroys only a request that has not
 * finished. Failures carry ErrorInfo code 12 for a missing placement id, 1 for an SDK load error,
 * 3 for a null ad and 6 for an exception thrown by loadAd.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.Adapter;
import net.vallara.ads.base.VendorRequest;
import net.vallara.common.utils.ErrorInfo;
import com.tormerio.commons.utils.Logger;

public class FacebookNativeAdapter extends Adapter {
    private String logTag = "AcbLog.FacebookAdapter";

    private NativeAd nativeAd;
    private String primaryViewOption = "IMAGEVIEW"; //MEDIAIEW OR IMAGEVIEW

    /**
     * The extra param overrides the field default. A missing or empty value becomes MEDIAVIEW, and
     * that string is passed to each FacebookNativeAd built from this adapter.
     */
    public FacebookNativeAdapter(Context context, VendorRequest request) {
        super(context, request);
        primaryViewOption = (String) request.getExtraParams().get("primaryViewOption");
        if(TextUtils.isEmpty(primaryViewOption)) {
            primaryViewOption = "MEDIAVIEW";
        }
        Logger.log(primaryViewOption);
    }

    public static boolean initSDK(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        // ICE_CREAM_SANDWICH_MR1 is API level 15, so devices below it cannot create Facebook ads.
        if (sdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Logger.warn("AcbAds", "Failed to Create Ad, The Android version wasn't supported! Facebook support version is 15");
            return false;
        }
        return true;
    }

    @Override
    public void setupCacheConfig() {
        vendorRequest.setCacheConfig(3600, 100, 5, 30);
    }

    @Override
    public void onLoad() {
        // Without a placement id no NativeAd is built, and the failure is reported at once.
        if (!(vendorRequest.getPlacementIds().length > 0)) {
            Logger.warn("AcbAds", "Facebook Adapter onLoad() must have plamentId");
            notifyLoadFailed(new ErrorInfo(12, "App id not set"));
        } else {
            // The SDK is given a wrapped copy of the adapter's context rather than the context
            // itself.
            Adapter.AdContextWrapper wrappedContext = new Adapter.AdContextWrapper(context);
            final String placementId = vendorRequest.getPlacementIds()[0];
            nativeAd = new NativeAd(wrappedContext, placementId);
            // The listener is attached before loadAd is called, so no load callback can arrive
            // before it is in place.
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError facebookAdError) {
                    // Ad failed to load.
                    Map<String, Object> extraInfo = new HashMap<String, Object>();
                    // The SDK error object is placed in this map.
                    extraInfo.put("facebookError", facebookAdError);

                    // The SDK error object goes into extraInfo under "facebookError"; ErrorInfo
                    // carries the code and the message only.
                    notifyLoadFailed(new ErrorInfo(1, "Facebook Ad Load Error : " + facebookAdError.getErrorMessage()));
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Ad finished loading.
                    if (Logger.isEnabled()) {
                        Logger.info(logTag, "onAdLoaded(), ad = " + ad);
                    }

                    // A success callback carrying a null ad is still turned into a failure, with
                    // code 3.
                    if (ad == null) {
                        Logger.info(logTag, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        notifyLoadFailed(new ErrorInfo(3, "Facebook ad is null"));
                    } else {
                        Logger.info(logTag, "onAdLoaded(), Load Success, Facebook!");
                        AdItem adItem = new FacebookNativeAd(vendorRequest, (NativeAd) ad, primaryViewOption);
                        List<AdItem> rst = new ArrayList<AdItem>();
                        rst.add(adItem);
                        // Dropping the reference hands ownership to the new item, so a later
                        // release of this adapter does not destroy an ad that is in use.
                        nativeAd = null;//Clean nativeAd;
                        notifyLoadSucceeded(rst);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            });

            if (Logger.isEnabled()) {
                // Add the device id as the test device while logging is enabled
                if (vendorRequest.getPlacementIds().length > 1 && !TextUtils.isEmpty(vendorRequest.getPlacementIds()[1])) {
                    AdSettings.addTestDevice(vendorRequest.getPlacementIds()[1]);
                }
            }

            try {
                boolean cacheImage = vendorRequest.isPreCacheImage();
                boolean cacheVideo = vendorRequest.isPreCacheVideo();
                Logger.debug(logTag, "isPreCacheImage" + cacheImage);
                Logger.debug(logTag, "isPreCacheVideo" + cacheVideo);
                EnumSet<NativeAd.MediaCacheFlag> cacheOption = EnumSet.noneOf(NativeAd.MediaCacheFlag.class);
                // The SDK is never given an empty flag set. With no caching it gets NONE;
                // otherwise it gets IMAGE, VIDEO or both, so image-only gives {IMAGE}.
                if(!cacheImage && !cacheVideo) {
                    cacheOption.add(NativeAd.MediaCacheFlag.NONE);
                } else {
                    if (cacheImage) {
                        cacheOption.add(NativeAd.MediaCacheFlag.IMAGE);
                    }
                    if (cacheVideo) {
                        cacheOption.add(NativeAd.MediaCacheFlag.VIDEO);
                    }
                }
                // Request an ad
                nativeAd.loadAd(cacheOption);
            } catch (Exception ex) {
                // A synchronous exception from loadAd becomes load failure code 6.
                notifyLoadFailed(new ErrorInfo(6, "Facebook loadAd Exception"));
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // Non-null only while a load is pending or has failed, because a successful load clears
        // the field.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }
}
