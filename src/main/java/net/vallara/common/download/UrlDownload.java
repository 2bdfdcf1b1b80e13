/*
 * A TaskGroup that runs one WebRequest. It turns byte-count callbacks into a progress fraction and
 * the request's end into succeed or fail. Subclasses can replace the finished listener set here.
 */
package net.vallara.common.download;

import android.text.TextUtils;

import net.vallara.common.http.WebRequest;
import net.vallara.common.task.TaskGroup;
import com.tormerio.commons.utils.Logger;
import net.vallara.common.utils.ErrorInfo;

public class UrlDownload extends TaskGroup {
    protected final String url;
    protected final WebRequest request;

    UrlDownload(String url) {
        this(new WebRequest(url));
    }

    protected UrlDownload(WebRequest request) {
        this.url = request.getUrl();
        this.request = request;

        request.setDataReceivedListener(new WebRequest.DataReceivedListener() {
            @Override
            public void onDataReceived(WebRequest request, byte[] lastData, long current, long total) {
                // For example, 512 of 2048 bytes gives 0.25. An unknown total (zero or less) gives
                // 0, and a count at or past the total is capped at 1, keeping progress within 0 to
                // 1.
                float progress = 0;
                if (total <= 0) {
                    progress = 0;
                } else if (current >= total) {
                    progress = 1;
                } else {
                    progress = (float) current / total;
                }

                dispatchProgress(progress);
            }
        });

        request.setFinishedListener(new WebRequest.FinishedListener() {
            @Override
            public void onFinished(WebRequest request) {
                finished = true;
                int code = request.getResponseCode();
                if (request.isSucceeded()) {
                    succeed();
                } else {
                    // A completed request that did not succeed fails with its response code and an
                    // empty message.
                    fail(new ErrorInfo(code, ""));
                }
            }

            @Override
            public void onFailed(WebRequest request, ErrorInfo error) {
                fail(error);
            }
        });
    }

    @Override
    protected void execute() {
        Logger.log(url);

        if (TextUtils.isEmpty(url)) {
            // An empty url fails at once with code 404 and no network call.
            fail(new ErrorInfo(404, "url empty"));
        } else {
            request.startAsync();
        }
    }

    @Override
    protected void cancel() {
        super.cancel();

        // The group is cancelled first, then the in-flight request.
        request.cancel();
    }
}
