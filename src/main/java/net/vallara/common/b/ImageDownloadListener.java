package net.vallara.common.b;

import android.graphics.Bitmap;

import net.vallara.common.utils.ErrorInfo;

/**
 * Told the outcome of one image load of {@link ImageDownloader}, on the Looper of the thread that asked for it.
 */
public interface ImageDownloadListener {
    /** The image was fetched (or found in the cache) and decoded. */
    void onSuccess(Bitmap bitmap);

    /** The image could not be fetched or decoded. */
    void onFailure(ErrorInfo error);
}
