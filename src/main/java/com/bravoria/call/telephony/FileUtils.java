/*
 * File helpers: a WASH_GIF directory under getFilesDir, creating a file at a path, and reading and
 * writing java.util.Properties files. loadProperties relies on ensureFile with keepExist set, so a
 * missing config file is created empty and read as empty properties. saveProperties overwrites the
 * whole file. Errors are logged rather than thrown, so callers can receive null, an empty
 * Properties or a file that was not actually created.
 */
package com.bravoria.call.telephony;

import android.util.Log;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class FileUtils {
    private static String logTag = "FileUtils";

    public static File getOrCreateWashGifDir() {
        File filesDir = HSApplication.getAppContext().getFilesDir();
        // The split yields each path level, so missing levels are created one at a time with
        // mkdir; with the single name used here that is one level. Returns null if a level cannot
        // be created.
        String[] parts = "WASH_GIF".split(File.separator);
        for (String part : parts) {
            filesDir = new File(filesDir, part);
            if (!filesDir.exists() && !filesDir.mkdir()) {
                Logger.warn(logTag, "Error making directory");
                return null;
            }
        }
        return filesDir;
    }

    /**
     * Creates the file at the given path; an existing file is replaced unless keepExist is set.
     */
    public static File ensureFile(String path, boolean keepExist) {
        File file = new File(path);
        // The path must have a parent directory, otherwise getParentFile returns null and this
        // throws. A failure to create the parent is only logged, and createNewFile below then
        // throws an IOException that is logged too.
        if (!file.getParentFile().exists()) {
            Log.d(logTag, "目标文件所在路径不存在，准备创建……");
            if (!FileUtils.makeDirs(file.getParent())) {
                Log.d(logTag, "创建目录文件所在的目录失败！文件路径【" + path + "】");
            }

        }
        if (file.exists()) {
            if (keepExist) {
                return file;
            } else {
                // An existing file is renamed to its path plus the current millisecond time and
                // that copy is deleted, so a fresh empty file can be created below.
                File tmpFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(tmpFile);
                tmpFile.delete();
            }
        }
        try {
            if (file.createNewFile()) {
                Log.d(logTag, "创建文件成功:" + file.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The File is returned whether or not creation succeeded.
        return file;
    }

    /**
     * @param filePath config file
     * @return Properties
     */
    public static Properties loadProperties(File filePath) {
        Properties properties = new Properties();
        if (!filePath.exists()) {
            ensureFile(filePath.getPath(), true);
        }

        FileInputStream fs = null;
        try {
            fs = new FileInputStream(filePath);
            properties.load(fs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }

    public static void saveProperties(File filePath, Properties pro) {
        FileOutputStream fos = null;
        try {
            // append is false, so the file is truncated and holds only pro; store writes no
            // comment line but still writes a timestamp line.
            fos = new FileOutputStream(filePath, false);
            pro.store(fos, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();  //这句话是为了清楚缓存,保证存入全部的文件
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the folder did not exist and mkdirs created it; an existing folder
     * returns false, just like a failed creation.
     */
    public static boolean makeDirs(String filePath) {
        File folder = new File(filePath);
        if (!folder.exists()) {//folder不存在
            if (!folder.mkdirs()) {
                Log.d(logTag, "创建失败，请检查路径和是否配置文件权限！");
                return false;
            }
            return true;
        }
        return false;

    }
}
