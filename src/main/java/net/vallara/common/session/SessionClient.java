/*
 * Static client for session state held by the content provider whose authority is the package name
 * plus ".common_session". Each query or notice is a ProviderCallUtils.call with a method name and
 * an optional Bundle, and any answer is read from the returned Bundle. A null result maps to 0 or
 * false, so callers cannot tell a missing answer from a real zero. The class also builds the start
 * and end URIs on which SessionManager notifies content changes.
 */
package net.vallara.common.session;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.tormerio.commons.utils.Logger;

import net.vallara.common.utils.AppContextHolder;
import net.vallara.common.utils.ProviderCallUtils;

/**
 * 使用方法:
 * <br> 1) 在Application内使用,获取内置的{@link net.vallara.common.session.SessionManager}即可,唯一入口
 * {@linkplain net.vallara.common.session.SessionManager#getInstance()}
 * <br> 2) 在其它进程通过provider获得Session信息, 对外接口,
 * {@linkplain #getCurrentSessionId()}
 * {@linkplain #getFirstSessionStartTime()}
 * {@linkplain #getTotalUsageSeconds()}
 * {@linkplain #notifyActivityStart(Activity)}
 * {@linkplain #notifyActivityStop(Activity, boolean)}
 *
 */
public class SessionClient {

    public static void notifyActivityStart(Activity activity) {
        Logger.info("CommonSessionUtils", "--------- onActivityStart() start, activity = " + activity + ", thread id = " + Thread.currentThread().getId());

        ProviderCallUtils.call(getSessionUri(AppContextHolder.getContext()), "METHOD_ON_ACTIVITY_START", null, null);

        Logger.info("CommonSessionUtils", "--------- onActivityStart() end, activity = " + activity+ ", thread id = " + Thread.currentThread().getId());
    }

    public static void notifyActivityStop(Activity activity, boolean isBackPressed) {
        Logger.info("CommonSessionUtils", "--------- onActivityStop() start, activity = " + activity + ", thread id = " + Thread.currentThread().getId());

        // The back-key flag is the only data sent; the activity itself is only logged.
        Bundle extra = new Bundle();
        extra.putBoolean("EXTRA_IS_BACK_PRESSED", isBackPressed);
        ProviderCallUtils.call(getSessionUri(AppContextHolder.getContext()), "METHOD_ON_ACTIVITY_STOP", null, extra);
        Logger.info("CommonSessionUtils", "--------- onActivityStop() end, activity = " + activity + ", thread id = " + Thread.currentThread().getId());
    }

    public static int getCurrentSessionId() {
        Bundle bundle = ProviderCallUtils.call(getSessionUri(AppContextHolder.getContext()), "METHOD_GET_CURRENT_SESSION_ID", null, null);
        // A null Bundle yields 0, and getInt also gives 0 when the key is absent.
        return (bundle == null) ? 0 : bundle.getInt("EXTRA_SESSION_ID");
    }

    public static boolean isFirstSessionSinceInstallation() {
        Bundle bundle = ProviderCallUtils.call(getSessionUri(AppContextHolder.getContext()), "METHOD_IS_FIRST_SESSION_SINCE_INSTALLATION", null, null);
        return (bundle == null) ? false : bundle.getBoolean("EXTRA_IS_FIRST_SESSION");
    }

    public static long getFirstSessionStartTime() {
        Bundle bundle = ProviderCallUtils.call(getSessionUri(AppContextHolder.getContext()), "METHOD_GET_FIRST_SESSION_START_TIME", null, null);
        return (bundle == null) ? 0 : bundle.getLong("EXTRA_TIME");
    }

    public static float getTotalUsageSeconds() {
        Bundle bundle = ProviderCallUtils.call(getSessionUri(AppContextHolder.getContext()), "METHOD_GET_TOTAL_USAGE_SECONDS", null, null);
        return (bundle == null) ? 0 : bundle.getFloat("EXTRA_TOTAL_USAGE_SECONDS");
    }



    public static void forceEndSession() {
        ProviderCallUtils.call(getSessionUri(AppContextHolder.getContext()), "METHOD_FORCE_END_SESSION", null, null);
    }

    public static Uri getSessionUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".common_session");
    }

    public static Uri getStartUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".common_session/start");
    }

    public static Uri getEndUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".common_session/end");
    }
}
