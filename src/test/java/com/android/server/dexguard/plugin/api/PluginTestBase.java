package com.android.server.dexguard.plugin.api;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

import com.android.dexguard.plugin.InvokeSessionClient;
import com.android.dexguard.plugin.PluginModuleBase;
import com.android.provider.echo.EchoModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import stubs.DexGuardServer;

/**
 * The example app of example/AndroidManifest.xml, started behind the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class PluginTestBase {
    /**
     * What the service was asked, as "module.method=result".
     */
    protected final List<String> told = new ArrayList<>();
    protected DexGuardServer server = recording(14);
    protected Application app;

    protected DexGuardServer recording(long protocolVersion) {
        return new DexGuardServer(protocolVersion) {
            @Override
            public synchronized Bundle invokeModule(String module, String method, Bundle params) {
                Bundle reply = super.invokeModule(module, method, params);
                told.add(module + "." + method + "=" + (reply != null && result(reply)));
                return reply;
            }
        };
    }

    protected Application start() {
        server.install();
        return app = RuntimeEnvironment.getApplication();
    }

    protected Bundle call(String method) {
        return app.getContentResolver().call(Uri.parse("content://com.android.provider.echo.plugin.echo"), method, null, null);
    }

    protected IPlugin makePlugin() {
        start();
        return IPlugin.Stub.asInterface(call(PluginProvider.METHOD_INTERNAL_MAKE_PLUGIN).getBinder("service"));
    }

    protected static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    protected static boolean result(Bundle reply) {
        return reply.getBoolean("result");
    }

    protected static boolean logged(String message) {
        return ShadowLog.getLogsForTag("plugin-echo").stream().anyMatch(item -> item.msg.equals(message));
    }

    /**
     * A module of the tests' own, attached with the example provider's config: it records where
     * its callbacks ran and fails where a test needs a failure.
     */
    protected TestModule attachTestModule() throws Exception {
        start();
        PackageManager pm = app.getPackageManager();
        ProviderInfo info = pm.getProviderInfo(new ComponentName(app, EchoModule.Provider.class), PackageManager.GET_META_DATA);
        TestModule module = new TestModule();
        ((PluginModule) module).attach(app, info, new PluginConfig(info, pm.getPackageInfo(app.getPackageName(), 0)));
        return module;
    }

    protected static class TestModule extends PluginModuleBase {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        String legacyConfigPath;

        @Override
        protected void onBootComplete() {
            calls.add("onBootComplete@" + Thread.currentThread().getName());
        }

        @Override
        protected void onUpdate(Properties configs) {
            calls.add("onUpdate@" + Thread.currentThread().getName());
        }

        @Override
        protected void onEvent(String action, Bundle extras) {
            calls.add(action + "=" + extras.getString("value") + "@" + Thread.currentThread().getName());
        }

        @Override
        protected String getLegacyConfigPath() {
            return legacyConfigPath;
        }

        @Override
        public Bundle onInvoke(String method, Bundle params, InvokeSessionClient session) {
            throw new IllegalStateException("cannot " + method);
        }

        @Override
        public String onInvokeHelp() {
            return "test help";
        }

        @Override
        public JSONObject onDump() {
            throw new IllegalStateException("no dump");
        }
    }
}
