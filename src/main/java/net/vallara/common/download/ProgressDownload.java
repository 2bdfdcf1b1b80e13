/*
 * A Task that passes its progress, failure and success to optional listeners, handing the
 * downloaded bytes to the data listener on success.
 */
package net.vallara.common.download;

import net.vallara.common.task.Task;
import net.vallara.common.task.TaskGroup;
import net.vallara.common.utils.ErrorInfo;

public class ProgressDownload extends Task {
    public interface ProgressListener {
        void onProgress(float progress);
    }

    public interface DataListener {
        void onData(byte[] data);

        void onError(ErrorInfo error);
    }

    private ProgressListener progressListener;
    private DataListener dataListener;

    protected ProgressDownload(TaskGroup group) {
        super(group);
    }

    @Override
    public void cancel() {
        super.cancel();

        dataListener = null;
        // Both listeners are dropped on cancel, so no callback fires afterwards.
        progressListener = null;
    }

    @Override
    protected void onProgress(float progress) {
        super.onProgress(progress);

        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    protected void onFail(ErrorInfo error) {
        super.onFail(error);

        if (dataListener != null) {
            dataListener.onError(error);
        }
    }


    @Override
    protected void onSucceed() {
        super.onSucceed();

        if (dataListener != null) {
            // The cast assumes the task group is a UrlDownload. The bytes come from the request
            // body even when a subclass has also written them to a file.
            dataListener.onData(((UrlDownload) group).request.getBody());
        }
    }
}
