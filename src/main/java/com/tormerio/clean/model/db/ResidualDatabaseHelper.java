/*
 * Provides one shared connection to "residual.db", an SQLite file shipped in the assets that links
 * path keys to package names. The constructor copies the asset into the app's database directory
 * when the file is missing or its stored version is below 3, and only then opens it with
 * getWritableDatabase. findBoost turns a file under the external storage root into a relative key,
 * looks up the owning package through three tables, and returns an HSBoost only when that package
 * is not installed. onCreate and onUpgrade are empty because the schema arrives with the copied
 * file.
 */
package com.tormerio.clean.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.clean.HSBoost;
import com.tormerio.clean.HSBoostApp;
import com.tormerio.clean.utils.BoostUtils;
import com.tormerio.clean.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResidualDatabaseHelper extends SQLiteOpenHelper {

    /**
     * External storage root with a trailing separator, e.g. "/storage/emulated/0/", so
     * "/storage/emulated/0/foo/bar" gives the key "foo/bar" in findBoost.
     */
    private static final String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    /**
     * Where SQLiteOpenHelper opens "residual.db", so the copied file is the one used.
     */
    private static final String databaseDir = HSApplication.getAppContext().getDatabasePath("residual.db").getParent() + File.separator;
    private static ResidualDatabaseHelper instance = null;
    private SQLiteDatabase database = null;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public synchronized static ResidualDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new ResidualDatabaseHelper();
        }
        return instance;
    }

    public ResidualDatabaseHelper() {

        // Version 3 here matches the threshold used below for replacing the file.
        super(HSApplication.getAppContext(), "residual.db", null, 3);
        File dbFile = new File(databaseDir + "residual.db");

        // The copy must happen before getWritableDatabase, or the helper would create an empty
        // database at this path instead.
        if (!dbFile.exists()) {
            LogUtils.logStart("copy data base");
            copyDatabaseFromAssets();
            LogUtils.logEnd("copy data base");
        } else {
            // an outdated database is replaced by the copy bundled in the assets
            SQLiteDatabase old = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            // Versions 1 and 2 are replaced with the asset copy; version 3 or higher is kept.
            if (old.getVersion() < 3) {
                // The old connection is closed before its file is deleted.
                old.close();
                // If deletion fails, the old file stays and is opened as it is.
                if (deleteDatabaseFile()) {
                    copyDatabaseFromAssets();
                    LogUtils.log("Update DataBase Succeed");
                } else {
                    Log.e("DataBase", "Update DataBase Failed");
                }
            } else {
                old.close();
                Log.e("DataBase", "no update needed");
            }
        }
        database = getWritableDatabase();
    }

    private boolean deleteDatabaseFile() {
        return new File(databaseDir + "residual.db").delete();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * The parent directory is created first, since the database directory may not exist yet.
     */
    private void copyDatabaseFromAssets() {
        InputStream is = null;
        OutputStream ou = null;
        String filename = databaseDir + "residual.db";
        try {
            is = HSApplication.getAppContext().getAssets().open("residual.db");
            File dbFile = new File(filename);
            File parentFile = dbFile.getParentFile();
            if (!parentFile.exists()) {

                parentFile.mkdirs();
            }

            ou = new FileOutputStream(filename);
            byte[] buffer = new byte[1024];
            int length = 0;
            // Copies in 1024-byte chunks until read returns -1 (or 0).
            while ((length = is.read(buffer)) > 0) {
                ou.write(buffer, 0, length);
            }

            ou.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (ou != null) {
                try {
                    ou.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public HSBoost findBoost(File target) {
        HSBoost boost = null;
        // Reopens the connection if close() ran earlier, since the singleton instance stays in use
        // after that.
        if (!database.isOpen()) {
            database = getWritableDatabase();
        }

        String key = target.getAbsolutePath().substring(target.getAbsolutePath().indexOf(sdCardRoot) + sdCardRoot.length());
        // these top-level folders are never reported as residual junk
        if (key.equalsIgnoreCase("tencent") || key.equalsIgnoreCase("baidu")) {
            return null;
        }
        Cursor cursor = null;
        try {
            // The key, after BoostUtils.computeMd5, selects a pathInfo row, its
            // packagePathRelation row and then the packageInfo row; if any step finds nothing the
            // cursor is empty and null is returned.
            cursor = database.rawQuery("select packageName,appName from packageInfo where _id = (select packageId from packagePathRelation where pathId = (select _id from pathInfo where path = ?))", new String[]{BoostUtils.computeMd5(key)});
            if (cursor.moveToFirst()) {
                String packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                // Folders of installed packages are not treated as residual, so null is returned
                // for them.
                if (!BoostUtils.isPackageInstalled(packageName)) {
                    // The three values of sz are passed in order, the second and third cast to
                    // int.
                    long[] sz = BoostUtils.getFileCountAndSize(target);
                    HSBoostApp app = new HSBoostApp(packageName,
                            sz[0],
                            (int) sz[1],
                            (int) sz[2],
                            TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("appName"))) ? packageName : cursor.getString(cursor.getColumnIndex("appName")),
                            target.getAbsolutePath());

                    boost = new HSBoost(app);
                }

            }
        } catch (Exception e) {
            // Any exception is printed and the method returns null, since boost is only set after
            // the app is built.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return boost;
    }

    @Override
    public synchronized void close() {
        try {
            if (database != null) {
                database.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.close();
    }
}
