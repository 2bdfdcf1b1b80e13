/*
 * Downloads a URL to a file on disk and skips the network when that file already exists. The
 * target path is either given or derived from the URL through FileStore. Its own finished listener
 * writes the response body to that path and reports completion only after the write succeeds. A
 * failed write, a non-success response or a transport failure each go to onError.
 */
package net.vallara.ads.common.download;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import net.vallara.common.file.FileStore;
import net.vallara.common.http.WebRequest;
import net.vallara.common.utils.ErrorInfo;

public class CachedFileDownloader extends UrlDownloadTask {
    /**
     * Never empty after construction unless FileStore returns an empty path for this URL.
     */
    protected final String filePath;


    public CachedFileDownloader(Context context, String url, String filePath) {
        super(url);
        if (TextUtils.isEmpty(filePath)) {
            this.filePath = FileStore.getFilePath(context, url);
        } else {
            this.filePath = filePath;
        }
        // Set after UrlDownloadTask's constructor has set its own finished listener, so completion
        // here depends on writing the file.
        downloader.setFinishedListener(new WebRequest.FinishedListener() {
            @Override
            public void onFinished(WebRequest d) {
                if (d.isSucceeded()) {
                    final byte[] data = d.getBody();

                    boolean result = FileStore.write(CachedFileDownloader.this.filePath, data);
                    if (result) {
                        complete();
                    } else {
                        // Reported with code -1000 and an empty message when the response arrived
                        // but FileStore.write returned false.
                        onError(new ErrorInfo(-1000, ""));
                    }
                } else {
                    onError(d.getError());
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
        // Any existing file at the path counts as cached, whatever its size or age. Only a missing
        // file starts the download.
        if (TextUtils.isEmpty(filePath) || !(new File(filePath).exists())) {
            super.onStart();
        } else {
            complete();
        }
    }


}
