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
            @Override // java.lang.Runnable
            public void run() {
                // Cancelling the previous toast first keeps rapid calls from queueing behind each
                // other; only the newest message shows.
                if (ApplicationUtils.sToast != null) {
                    ApplicationUtils.sToast.cancel();
                }
                Toast makeText = Toast.makeText(ApplicationUtils.sApp, str, 1);
                makeText.show();
                ApplicationUtils.sToast = makeText;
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

    public static void postDelayed(Runnable runnable, long j) {
        sHandler.postDelayed(runnable, j);
    }

    public static void removeCallback(Runnable runnable) {
        sHandler.removeCallbacks(runnable);
    }

    public static void toast(String str) {
        forceToast(str);
    }
}
