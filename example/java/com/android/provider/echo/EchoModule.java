package com.android.provider.echo;

import android.os.Bundle;

import app.remote.BundleHelper;

import com.android.dexguard.plugin.InvokeSessionClient;
import com.android.dexguard.plugin.PluginModuleBase;
import com.android.dexguard.plugin.PluginModuleProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The example plugin: "echo text=..." prints the text to the caller's stdout.
 */
public class EchoModule extends PluginModuleBase {

    public static class Provider extends PluginModuleProvider {}

    @Override
    public Bundle onInvoke(String method, Bundle params, InvokeSessionClient session) {
        if ("echo".equals(method)) {
            session.println(BundleHelper.getString(params, "text"));
        } else {
            session.printErr("unknown command: %s, try help", method);
        }
        return null;
    }

    @Override
    public String onInvokeHelp() {
        return "echo text=<text>: prints the text\nhelp: prints this help";
    }

    @Override
    public JSONObject onDump() {
        Map<String, Object> dump = new HashMap<>();
        dump.put("name", getName());
        dump.put("versionCode", versionCode());
        dump.put("prop", prop());
        return new JSONObject(dump);
    }
}
