/*
 * Process-wide hub holding the app's CallConfig, an ad placement name, a lazily built image loader
 * and a theme factory. initialize must run before getInstance or getConfig; otherwise both throw
 * IllegalStateException. Creating the instance subscribes Theme to config-change notifications and
 * adds a NotificationLog to ListenerRegistry. The image loader picks between a resource ID, a
 * named drawable and a download from each Theme's image type.
 */
package com.bravoria.call.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bravoria.call.ThemeImageLoader;
import com.bravoria.call.receiver.IncomingCallReceiver;
import com.bravoria.call.themes.Theme;
import com.bravoria.notification.ListenerRegistry;
import com.bravoria.notification.NotificationLog;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;

public class CallManager {


    /**
     * Volatile, so a thread that reads a non-null instance also sees its constructed fields.
     */
    private static volatile CallManager instance = null;
    private ThemeFactory themeFactory;

    public static interface ThemeFactory {
        Theme createTheme(Map<String, ?> data);
    }

    public boolean enabled = false;
    private CallConfig config;
    private ThemeImageLoaderImpl imageLoader;
    private NotificationLog notificationListener;

    /**
     * Static, so it holds for the whole process and already exists before initialize. initialize
     * replaces it only with a non-empty name.
     */
    private static String adPlacement = "Washer_A(NativeAds)Lumen";


    private CallManager(Context context, CallConfig config) {
        this.config = config;

        // Registered once, because the constructor runs only for the first initialize; each config
        // change then calls Theme.onConfigChanged.
        com.tormerio.commons.notification.NotificationCenter.addObserver("hs.commons.config.CONFIG_CHANGED", new com.tormerio.commons.notification.NotificationObserver() {
            @Override
            public void onReceive(String s, com.tormerio.commons.utils.DataBundle bundle) {
                Theme.onConfigChanged();
            }
        });

        notificationListener = new NotificationLog();
        ListenerRegistry.getInstance().addListener(notificationListener);
    }

    public static CallManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must call init before get Instance!");
        }

        return instance;
    }

    public static void setPlacement(String placement) {
        adPlacement = placement;
    }

    public static String getPlacement() {
        return adPlacement;
    }


    public static CallManager initialize(String adPlacementName, CallConfig config) {
        // Only the first call creates the instance. Later calls keep the original config and
        // ignore the one passed in, though they still repeat receiver registration and may change
        // the placement.
        if (instance == null) {
            instance = new CallManager(HSApplication.getAppContext(), config);
        }

        // A failure to register the call receiver is only printed, and initialize still returns
        // the instance.
        try {
            IncomingCallReceiver.CallReceiverRegistrar.register(HSApplication.getAppContext());
        } catch (Exception e){
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(adPlacementName)) {
            adPlacement = adPlacementName;
        }

        return instance;
    }

    public CallConfig getConfig() {
        // Covers an initialize call that was given a null config.
        if (config == null) {
            throw new IllegalStateException("Must call init before get Instance!");
        }
        return config;
    }


    public ThemeImageLoader getImageLoader() {
        // Built on first use and reused afterwards, so every theme shares one downloader.
        if (imageLoader == null) {
            imageLoader = new ThemeImageLoaderImpl();
        }
        return imageLoader;
    }


    public ThemeFactory getThemeFactory() {
        if (themeFactory == null) {
            // The default factory creates a plain Theme and fills it from the map.
            themeFactory = new ThemeFactory() {
                @Override
                public Theme createTheme(Map<String, ?> data) {
                    Theme theme = new Theme();
                    Theme.fillFromMap(theme, data);
                    return theme;
                }
            };
        }
        return themeFactory;
    }

    public static class ThemeImageLoaderImpl extends ThemeImageLoader {

        net.vallara.common.b.ImageDownloader loader = new net.vallara.common.b.ImageDownloader(HSApplication.getAppContext());

        @Override
        public void loadImage(final Theme theme, final String imagePath) {
            // Only themes whose image type is "url" are prefetched. The bitmap is only logged, not
            // kept, and failures are ignored.
            if ("url".equals(theme.getImageType())) {
                loader.load(HSApplication.getAppContext(), imagePath, "",new net.vallara.common.b.ImageDownloadListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        Logger.debug("ImageLoader", "load [" + imagePath + "] success:");
                    }

                    @Override
                    public void onFailure(net.vallara.common.utils.ErrorInfo appCloudError) {

                    }
                }, null);
            }
        }

        @Override
        public void loadImageInto(final Theme theme, final String imagePath, int defaultRes, final ImageView target) {
            Logger.debug("ImageLoader","start load [" + imagePath + "]");
            // The tag records which path this view now expects, so a late download for an earlier
            // path can be dropped.
            target.setTag(imagePath);
            if ("resID".equals(theme.getImageType())) {
                int resId;
                try {
                    // A path that is not an integer, or that is "0", falls back to defaultRes.
                    // "abc" fails to parse, becomes 0 and shows defaultRes, while "12" is used as
                    // resource 12.
                    resId = Integer.parseInt(imagePath);
                } catch (NumberFormatException e) {
                    resId = 0;
                }
                if (resId == 0) {
                    resId = defaultRes;
                }
                target.setImageResource(resId);
            } else if ("resName".equals(theme.getImageType())) {
                Drawable drawable = theme.loadDrawable(HSApplication.getAppContext(), imagePath);
                // A name that theme.loadDrawable cannot resolve shows defaultRes.
                if (drawable != null) {
                    target.setImageDrawable(drawable);
                } else {
                    target.setImageResource(defaultRes);
                }


            } else {

                // Any other image type, including null, is downloaded. A non-zero defaultRes shows
                // as a placeholder meanwhile, and it stays if the download fails.
                if (defaultRes != 0) {
                    target.setImageResource(defaultRes);
                }
                // Held weakly so a pending download does not keep the view alive.
                final WeakReference<ImageView> targetRef = new WeakReference<>(target);
                loader.load(HSApplication.getAppContext(), imagePath, "",new net.vallara.common.b.ImageDownloadListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {

                        Logger.debug("ImageLoader","load [" + imagePath + "] success:");

                        // Only apply if the view has not been reused for another image
                        ImageView target = targetRef.get();
                        // The tag check uses ==, so only the exact String object stored by this
                        // call matches.
                        if (target != null&&target.getTag()==imagePath) {

                            target.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onFailure(net.vallara.common.utils.ErrorInfo appCloudError) {

                    }
                }, null);
            }
        }
    }


}
