/*
 * Static helpers: building the content URI that TopicLogger and VariationReader call, picking a
 * Handler looper, starting and stopping services with their errors logged rather than thrown,
 * checking connectivity and requesting garbage collection.
 */
package com.bravoria.autopilot.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.tormerio.app.framework.HSApplication;

public class AutopilotUtils {

    public static <T> Uri getProviderUri(Class<T> tClass) {
        String authority = HSApplication.getAppContext().getPackageName() + "." + tClass.getName();
        StringBuilder builder = new StringBuilder("content://");
        builder.append(authority);
        return Uri.parse(builder.toString());
    }

    /**
     * A non-null handler is returned as is. Otherwise a new one is bound to the calling thread's
     * looper, or to the main looper if that thread has none.
     */
    public static Handler ensureLooperHandler(Handler handler) {
        if (handler == null) {
            if (Looper.myLooper() == null) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                handler = new Handler(Looper.myLooper());
            }
        }
        return handler;
    }

    public static void startServiceSafely(Context context, Intent intent) {
        // A null context or intent does nothing. The call goes through the application context,
        // and any Throwable is logged at debug level instead of thrown.
        if (context != null && intent != null) {
            try {
                context.getApplicationContext().startService(intent);
            } catch (Throwable ex) {
                AutopilotLog.d("error-->" + ex);
            }
        }
    }

    /**
     * 检测是否有可用的网络流量
     */
    public static boolean isNetworkConnected() {
        Context context = HSApplication.getAppContext();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that gives false.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void stopServiceSafely(Context context, Intent intent) {
        if (context != null && intent != null) {
            try {
                context.getApplicationContext().stopService(intent);
            } catch (Throwable ex) {
                AutopilotLog.d("error-->" + ex);
            }
        }
    }

    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {}

        @Override
        public void onServiceDisconnected(ComponentName name) {}

    };

    public static void triggerGc() {
        AutopilotLog.d("trySystemGC System.gc()");
        // System.gc and runFinalization are only requests, and the runtime may not collect
        // anything.
        System.gc();
        System.runFinalization();
    }
}
