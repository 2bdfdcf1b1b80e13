/*
 * A ProgressDownload built around a VerifiedDownload that also reports success or failure to a
 * single Listener, on top of the parent's progress and data callbacks. It also lets the task
 * system treat two downloads of the same url into the same file as one conflicting job.
 */
package net.vallara.common.download;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.common.task.Task;
import net.vallara.common.utils.ErrorInfo;

public class CachedDownload extends ProgressDownload {
    public interface Listener {
        void onSuccess();

        void onFailure(ErrorInfo error);
    }

    private Listener listener;

    public CachedDownload(Context context, String url, String filePath) {
        // An empty filePath is replaced by a path derived from the url, so every instance holds a
        // resolved path.
        super(new VerifiedDownload(context, url, filePath));
    }

    @Override
    public void cancel() {
        super.cancel();

        // Clearing the listener after cancelling means a cancelled download reports neither
        // success nor failure.
        listener = null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFail(ErrorInfo error) {
        super.onFail(error);

        if (listener != null) {
            listener.onFailure(error);
        }
    }

    // Two downloads conflict when they fetch the same url into the same file.
    @Override
    public boolean conflictsWith(Task task) {
        // Exact class equality means subclasses never conflict with this class. The casts below
        // rely on the constructor always wrapping a VerifiedDownload.
        if (getClass() != task.getClass())
            return false;
        VerifiedDownload group1 = (VerifiedDownload) this.group;
        VerifiedDownload group2 = (VerifiedDownload) ((CachedDownload) task).group;
        // The resolved paths are compared, so a download given an empty path conflicts with one
        // given the url-derived path explicitly.
        return TextUtils.equals(group1.url, group2.url)
                && TextUtils.equals(group1.filePath, group2.filePath);
    }

    @Override
    protected void onSucceed() {
        super.onSucceed();

        if (listener != null) {
            listener.onSuccess();
        }
    }
}
