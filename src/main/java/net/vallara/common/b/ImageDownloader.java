/*
 * Gets an image into a file and decodes it, in two steps joined by a listener. load() picks the
 * target file and hands a CachedDownload to the dispatcher. Only when that download reports
 * success is the file decoded with BitmapFactory. The callback's onSuccess only ever receives a
 * non-null bitmap.
 */
package net.vallara.common.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import net.vallara.common.download.CachedDownload;
import net.vallara.common.file.FileStore;
import net.vallara.common.task.TaskDispatcher;
import net.vallara.common.utils.ErrorInfo;

/**
 * Image loader: fetches an image URL into a file with CachedDownload (an existing file is reused,
 * and loads of the same URL and file share one fetch), then decodes it with BitmapFactory.
 */
public class ImageDownloader {
    /**
     * Shared by all loads of this loader; each load() submits one download to it.
     */
    private final TaskDispatcher dispatcher = new TaskDispatcher();

    /**
     * A loader with its own dispatcher; the context is taken per load.
     */
    public ImageDownloader(Context context) {
    }

    /**
     * Loads the image at url, kept in the file at path (or the FileStore file of the url when path
     * is empty), decoded with the given options (null for defaults), and tells the callback.
     */
    public void load(Context context, String url, String path, final ImageDownloadListener callback, final BitmapFactory.Options options) {
        // With an empty path the url maps to its hashed cache file, so two loads of the same url
        // use the same file.
        final String file = TextUtils.isEmpty(path) ? FileStore.getFilePath(context, url) : path;
        CachedDownload download = new CachedDownload(context, url, file);
        download.setListener(new CachedDownload.Listener() {
            @Override
            public void onSuccess() {
                Bitmap bitmap = BitmapFactory.decodeFile(file, options);
                if (bitmap != null) {
                    callback.onSuccess(bitmap);
                } else {
                    // decodeFile returns null for a file it cannot decode. Code -1 marks that
                    // case, while download errors are passed on unchanged.
                    callback.onFailure(new ErrorInfo(-1, "not an image: " + file));
                }
            }

            @Override
            public void onFailure(ErrorInfo error) {
                callback.onFailure(error);
            }
        });
        dispatcher.submit(download);
    }
}
