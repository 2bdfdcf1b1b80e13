/*
 * Maps URLs to fixed file names in the app cache and writes byte arrays to disk. getFilePath
 * hashes the URL, so any URL gives a 32-character name made only of hex digits. write creates
 * missing folders first and reports failure as false instead of throwing.
 */
package net.vallara.common.file;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files that downloads are kept in: one file per URL in the app's cache folder.
 */
public final class FileStore {

    private FileStore() {
    }

    /**
     * The file a URL is downloaded to: the MD5 of the URL, in hex, under the cache folder.
     */
    public static String getFilePath(Context context, String url) {
        StringBuilder name = new StringBuilder();
        try {
            // String.valueOf turns a null url into the text "null", so it is hashed as that string
            // instead of failing.
            for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to support MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
        return new File(new File(context.getCacheDir(), "downloads"), name.toString()).getPath();
    }

    /**
     * Writes the bytes to the file, creating its folder; true when all were written.
     */
    public static boolean write(String path, byte[] data) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        // An existing file is overwritten, not appended to.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
