/*
 * Task wrapper for a URL download that relays the wrapped task's progress, success and error to
 * optional listeners. It passes the wrapped AbstractTask to AdTask and overrides the callback
 * hooks AdTask invokes. Each hook calls the parent first and then the listener. Cancelling clears
 * both listeners.
 */
package net.vallara.ads.common.download;

import net.vallara.ads.common.task.AbstractTask;
import net.vallara.ads.common.task.AdTask;
import net.vallara.common.utils.ErrorInfo;

public class FileDownloadTask extends AdTask {
    private DownloadListener listener;
    private ProgressListener progressListener;

    protected FileDownloadTask(AbstractTask task) {
        super(task);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        if (listener != null) {
            // Assumes the wrapped task is a UrlDownloadTask, and hands over the raw response body,
            // not a file.
            listener.onSuccess(((UrlDownloadTask) task).downloader.getBody());
        }
    }

    @Override
    protected void onProgress(float p) {
        super.onProgress(p);
        // Values come from UrlDownloadTask's progress calculation, from 0 to 1.
        if (progressListener != null) {
            progressListener.onProgress(p);
        }
    }

    public void setProgressListener(ProgressListener pl) {
        progressListener = pl;
    }


    @Override
    protected void onError(ErrorInfo ec) {
        super.onError(ec);
        if (listener != null) {
            listener.onError(ec);
        }
    }


    @Override
    public void onCancel() {
        // After cancel, no progress or result reaches the old listeners even if the request still
        // reports back.
        super.onCancel();
        listener = null;
        progressListener = null;
    }

    public interface DownloadListener {
        void onSuccess(byte[] data);

        void onError(ErrorInfo ec);

    }

    public interface ProgressListener {
        void onProgress(float progress);
    }
}
