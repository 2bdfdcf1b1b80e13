/*
 * AbstractTask that runs one WebRequest and maps its callbacks onto the task lifecycle. Starting
 * with an empty URL fails at once without a request; otherwise the request runs asynchronously.
 * Received-data callbacks become a 0 to 1 progress value. A finished request becomes complete() or
 * an error carrying the HTTP response code. Cancelling the task also cancels the request.
 */
package net.vallara.ads.common.download;

import android.text.TextUtils;

import net.vallara.common.http.WebRequest;
import net.vallara.ads.common.task.AbstractTask;
import net.vallara.common.utils.ErrorInfo;
import com.tormerio.commons.utils.Logger;

public class UrlDownloadTask extends AbstractTask {
    /**
     * Taken from the request itself, so it always matches what is downloaded.
     */
    protected final String url;
    protected final WebRequest downloader;

    UrlDownloadTask(String url) {
        this(new WebRequest(url));
    }

    protected UrlDownloadTask(WebRequest downloader) {
        this.url = downloader.getUrl();
        this.downloader = downloader;

        downloader.setDataReceivedListener(new WebRequest.DataReceivedListener() {
            @Override
            public void onDataReceived(WebRequest d, byte[] data, long downloaded, long total) {
                float progress;

                // Without a known total length, progress stays at 0 until completion. For example,
                // 512 of 2048 bytes gives 0.25. A downloaded count at or beyond the total gives
                // 1.0, so progress never exceeds 1.
                if (total <= 0) {
                    progress = 0f;
                } else {
                    if (downloaded >= total) {
                        progress = 1.0f;
                    } else {
                        progress = downloaded / (float) total;
                    }
                }
                UrlDownloadTask.this.onProgress(progress);
            }
        });


        downloader.setFinishedListener(new WebRequest.FinishedListener() {


            @Override
            public void onFinished(WebRequest d) {
                // Marks the request as answered before completion or error is reported.
                finished = true;
                int ec = d.getResponseCode();
                if (d.isSucceeded()) {
                    complete();
                } else {
                    // The error code is the HTTP response code and the message is empty; transport
                    // failures instead arrive through onFailed with the request's own ErrorInfo.
                    onError(new ErrorInfo(ec, ""));
                }
            }

            @Override
            public void onFailed(WebRequest downloadSource, ErrorInfo error) {
                onError(error);
            }
        });
    }


    @Override
    protected void onStart() {
        Logger.log(url);
        if (TextUtils.isEmpty(url)) {
            // Reported as a 404 without touching the network, so callers see the same error path
            // as a missing resource.
            onError(new ErrorInfo(404, "url empty"));
        } else {
            downloader.startAsync();
        }

    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // The task state is updated first, then the in-flight request is stopped.
        downloader.cancel();
    }
}
