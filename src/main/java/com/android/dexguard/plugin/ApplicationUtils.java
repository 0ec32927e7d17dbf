package com.android.dexguard.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Static holder for the application context and a main-looper Handler; initApplication must run
 * before post, postDelayed, removeCallback or any toast, or sHandler is null.
 */
public class ApplicationUtils {
    private static Context sApp;
    private static Handler sHandler;
    private static Toast sToast;

    public static void forceToast(final String str) {
        post(new Runnable() {
            @Override
            public void run() {
                // Cancelling the previous toast first keeps rapid calls from queueing behind each
                // other; only the newest message shows.
                if (sToast != null) {
                    sToast.cancel();
                }
                Toast toast = Toast.makeText(sApp, str, Toast.LENGTH_LONG);
                toast.show();
                sToast = toast;
            }
        });
    }

    public static Context getApplicationContext() {
        return sApp;
    }

    public static void initApplication(Context context) {
        // Only the first call takes effect, so later contexts are ignored.
        if (sApp == null) {
            sApp = context;
            sHandler = new Handler(Looper.getMainLooper());
        }
    }

    public static void post(Runnable runnable) {
        sHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        sHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallback(Runnable runnable) {
        sHandler.removeCallbacks(runnable);
    }

    public static void toast(String str) {
        forceToast(str);
    }
}
