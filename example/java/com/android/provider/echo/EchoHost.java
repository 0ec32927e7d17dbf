package com.android.provider.echo;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.android.server.dexguard.plugin.api.IPlugin;
import com.android.server.dexguard.plugin.api.PluginModule;
import com.android.server.dexguard.plugin.api.PluginProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import stubs.DexGuardServer;

/**
 * The host's part, as the ROM's service plays it, for trying the plugin of example/ under
 * Robolectric. Kept out of "mvn test"; run it by name:
 * mvn -q test -Dtest=EchoHost -Dcmd="echo text=hello" -Dconfig=key=value,key2=value2
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EchoHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        new DexGuardServer().install();
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo provider = app.getPackageManager().queryIntentContentProviders(
                new Intent(PluginProvider.ACTION), PackageManager.GET_META_DATA).get(0).providerInfo;
        Bundle made = app.getContentResolver().call(Uri.parse("content://" + provider.authority),
                PluginProvider.METHOD_INTERNAL_MAKE_PLUGIN, null, null);
        System.out.println("makePlugin: " + made);
        IPlugin plugin = IPlugin.Stub.asInterface(made.getBinder("service"));

        Bundle registered = new Bundle();
        registered.putBundle("config", pairs(System.getProperty("config", "").split(","), 0));
        System.out.println("onRegistered: " + plugin.invoke(PluginModule.METHOD_INTERNAL_ON_REGISTERED, registered, null));
        System.out.println("onSystemRunning: " + plugin.invoke(PluginModule.METHOD_INTERNAL_ON_SYSTEM_RUNNING, null, null));
        System.out.println("onBootComplete: " + plugin.invoke(PluginModule.METHOD_INTERNAL_ON_BOOT_COMPLETE, null, null));

        String[] cmd = System.getProperty("cmd", "help").trim().split("\\s+");
        ParcelFileDescriptor[] out = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor[] err = ParcelFileDescriptor.createPipe();
        System.out.println(cmd[0] + ": " + plugin.invoke(cmd[0], pairs(cmd, 1), session(out, err)));
        System.out.println("stdout: " + read(out));
        System.out.println("stderr: " + read(err));

        System.out.println("help: " + plugin.invokeHelp(null));
        System.out.println("dump: " + plugin.dump(null));
        System.out.println("onDestroy: " + plugin.invoke(PluginModule.METHOD_INTERNAL_ON_DESTROY, null, null));
    }

    private static Bundle pairs(String[] words, int from) {
        Bundle bundle = new Bundle();
        for (int i = from; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            if (pair.length == 2) {
                bundle.putString(pair[0], pair[1]);
            }
        }
        return bundle;
    }

    /**
     * A session Bundle with the write ends of the pipes as the caller's stdout and stderr.
     */
    public static Bundle session(ParcelFileDescriptor[] out, ParcelFileDescriptor[] err) {
        Bundle session = new Bundle();
        session.putParcelable("stdOut", out[1]);
        session.putParcelable("stdErr", err[1]);
        return session;
    }

    /**
     * What the plugin wrote to a pipe, once its end is closed.
     */
    public static String read(ParcelFileDescriptor[] pipe) throws Exception {
        pipe[1].close();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0])) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        return text.toString().trim();
    }
}
