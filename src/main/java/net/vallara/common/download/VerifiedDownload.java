/*
 * A UrlDownload that saves the response body to a file and counts an existing file as already
 * downloaded. It swaps the parent's finished listener, so success here means the body was written
 * to disk.
 */
package net.vallara.common.download;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import net.vallara.common.file.FileStore;
import net.vallara.common.http.WebRequest;
import net.vallara.common.utils.ErrorInfo;

public class VerifiedDownload extends UrlDownload {
    protected final String filePath;

    public VerifiedDownload(Context context, String url, String filePath) {
        super(url);

        if (TextUtils.isEmpty(filePath)) {
            // With no path given, FileStore derives one from the url, so filePath is always
            // resolved.
            this.filePath = FileStore.getFilePath(context, url);
        } else {
            this.filePath = filePath;
        }

        // This replaces the listener set by UrlDownload, so its response-code handling no longer
        // applies.
        request.setFinishedListener(new WebRequest.FinishedListener() {
            @Override
            public void onFinished(WebRequest request) {
                if (request.isSucceeded()) {
                    byte[] data = request.getBody();
                    if (FileStore.write(VerifiedDownload.this.filePath, data)) {
                        succeed();
                    } else {
                        // Code -1000 with an empty message marks a failure to write the file.
                        fail(new ErrorInfo(-1000, ""));
                    }
                } else {
                    // This path takes the request's own error instead of building one from the
                    // response code.
                    fail(request.getError());
                }
            }

            @Override
            public void onFailed(WebRequest request, ErrorInfo error) {
                fail(error);
            }
        });
    }

    // An already downloaded file is reused instead of fetching it again.
    @Override
    protected void execute() {
        // Only the file's existence is checked, not its contents, so any file already at that path
        // counts as a completed download.
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            succeed();
        } else {
            super.execute();
        }
    }
}
