/*
 * Task that makes sure a URL's content is cached as a file, built on FileDownloadTask around a
 * CachedFileDownloader. It forwards success or error to an optional ResourceLoadListener after the
 * parent's own handling. Cancelling drops that listener so no result is delivered afterwards.
 * isSameTask lets the task system treat two loaders for the same URL and file path as one.
 */
package net.vallara.ads.common.download;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.ads.common.task.AdTask;
import net.vallara.common.utils.ErrorInfo;

public class CachedFileLoader extends FileDownloadTask {
    private ResourceLoadListener listener;


    public CachedFileLoader(Context context, String url, String filePath) {
        super(new CachedFileDownloader(context, url, filePath));
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        // The listener gets no data here; the result is the file at the downloader's path.
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void setListener(ResourceLoadListener l) {
        listener = l;
    }

    @Override
    protected void onError(ErrorInfo ec) {
        super.onError(ec);
        if (listener != null) {
            listener.onError(ec);
        }

    }

    @Override
    public boolean isSameTask(AdTask other) {
        boolean isSame = false;
        // Matching classes guarantee both wrapped tasks are CachedFileDownloaders created by this
        // constructor, so the casts hold. Two loaders match only when both URL and file path are
        // equal, with TextUtils.equals treating two nulls as equal.
        if (getClass() == other.getClass()) {
            CachedFileDownloader t1 = (CachedFileDownloader) task;
            CachedFileDownloader t2 = (CachedFileDownloader) ((CachedFileLoader) other).task;
            isSame = TextUtils.equals(t1.url, t2.url) && TextUtils.equals(t1.filePath, t2.filePath);
        }
        return isSame;
    }


    @Override
    public void onCancel() {
        super.onCancel();
        // Cleared after super.onCancel so a success or error arriving later is not reported to the
        // caller.
        listener = null;
    }

    public interface ResourceLoadListener {
        void onSuccess();

        void onError(ErrorInfo ec);
    }
}
