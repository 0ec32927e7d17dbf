package com.android.dexguard.plugin;

import android.os.Bundle;
import android.text.TextUtils;

import util.IoUtils;

import app.dexguard.core.Logger;
import app.remote.BundleHelper;

import com.android.server.dexguard.plugin.api.PluginModule;

public abstract class PluginModuleBase extends PluginModule {
    private static final String TAG = "PluginModuleBase";

    private void tryMigrateLegacyConfig() {
        try {
            String legacyConfigPath = getLegacyConfigPath();
            String configPath = getConfigPath();
            // Migrates only when a legacy path is given, the legacy file exists and the new config
            // does not, so an existing config is never overwritten.
            if (TextUtils.isEmpty(legacyConfigPath) || !IoUtils.exists(legacyConfigPath) || IoUtils.exists(configPath)) {
                return;
            }
            // A ".bak" copy stays at the legacy location because the move removes the original.
            IoUtils.copy(legacyConfigPath, legacyConfigPath + ".bak");
            IoUtils.move(legacyConfigPath, configPath);
            Logger.infoFormat(TAG, "tryMigrateLegacyConfig() from %s to %s", legacyConfigPath, configPath);
        } catch (Throwable th) {
            Logger.errorWithException(TAG, "tryMigrateLegacyConfig() failed", th);
        }
    }

    public final String getConfigPath() {
        // Example: a module named "x" stores its config at "/data/misc/dg/x.prop".
        return "/data/misc/dg/" + getName() + ".prop";
    }

    @Override
    protected void onCreate(boolean isSystemBooting) {
        super.onCreate(isSystemBooting);
        tryMigrateLegacyConfig();
    }

    @Override
    public final Bundle onInvoke(String method, Bundle params, Bundle extras) {
        InvokeSessionClient invokeSessionClient = null;
        try {
            invokeSessionClient = new InvokeSessionClient(extras);
            // Every command except "help" goes to the subclass's session-based onInvoke.
            if (!"help".equals(method)) {
                return onInvoke(method, params, invokeSessionClient);
            }
            // A proxied help request returns the text in the "result" key instead of writing it to
            // the caller's stdout.
            if (BundleHelper.getBoolean(params, "proxy", false)) {
                Bundle result = new Bundle();
                result.putString("result", onInvokeHelp());
                return result;
            }
            invokeSessionClient.println(onInvokeHelp());
            return null;
        } finally {
            // Runs on every path, including exceptions, so the session's descriptors and the
            // incoming session Bundle are released after each invocation.
            IoUtils.closeQuietly(invokeSessionClient);
            IoUtils.recycle(extras);
        }
    }

    protected String getLegacyConfigPath() {
        return null;
    }

    /**
     * Default for modules that handle no commands: returns null.
     */
    public Bundle onInvoke(String method, Bundle params, InvokeSessionClient invokeSessionClient) {
        return null;
    }
}
