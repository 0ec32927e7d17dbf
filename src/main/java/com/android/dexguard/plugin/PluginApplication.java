package com.android.dexguard.plugin;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.dexguard.core.DexGuardClient;
import app.dexguard.core.Logger;
import app.remote.BundleHelper;
import app.remote.EventCallback;

import java.util.Locale;

public class PluginApplication extends Application {
    private static final String TAG = "PluginApplication";

    private static String getLogTag(Context context) {
        try {
            String packageName = context.getPackageName();
            // Example: package "com.android.provider.foo" gives tag "plugin-foo"; any other
            // package, or an empty suffix, falls back to "dg-plugin".
            if (packageName != null && packageName.startsWith("com.android.provider.")) {
                String pluginName = packageName.substring("com.android.provider.".length());
                if (!TextUtils.isEmpty(pluginName)) {
                    return "plugin-" + pluginName;
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "getPluginName() failed!", th);
        }
        return "dg-plugin";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Logging is configured here, before onCreate, so everything after attachBaseContext is
        // logged under the plugin's tag.
        Logger.configure(getLogTag(base), Logger.androidSink);
        Logger.setLogLevel(Logger.getPersistedLevel(2));
        Logger.debug(TAG, "attachBaseContext()");
        DexGuardClient.subscribeEvent("dg.log_level_changed", new EventCallback() {
            @Override
            public void onCallback(String event, Bundle params) {
                Logger.debugFormat(PluginApplication.TAG, "onEvent() event = %s, params = %s", event, params);
                int level = BundleHelper.getInt(params, "level", -1);
                // A missing or negative "level" leaves the current level unchanged.
                if (level >= 0) {
                    Logger.setLogLevel(level);
                }
            }
        });
        // Forced to US on start and again on every configuration change, so formatted output does
        // not follow the device locale.
        Locale.setDefault(Locale.US);
        Logger.info(TAG, "attachBaseContext()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debugFormat(TAG, "onConfigurationChanged() newConfig = %s", newConfig);
        Locale.setDefault(Locale.US);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede any use of ApplicationUtils posting or toast methods.
        ApplicationUtils.initApplication(this);
        Logger.info(TAG, "onCreate()");
    }
}
