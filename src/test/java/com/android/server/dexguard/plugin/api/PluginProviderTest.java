package com.android.server.dexguard.plugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.provider.echo.EchoModule;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.DexGuardServer;

public class PluginProviderTest extends PluginTestBase {

    @Test
    public void makePluginAnswersTheModuleAndItsConfig() {
        start();
        Bundle made = call(PluginProvider.METHOD_INTERNAL_MAKE_PLUGIN);
        assertTrue(made.getBinder("service") instanceof EchoModule);
        assertEquals("echo", made.getString("name"));
        assertEquals(3, made.getLong("versionCode"));
        assertEquals("com.android.provider.echo", made.getString("pkg"));
        assertFalse(made.getBoolean("isCritical"));
        assertEquals(-1, made.getLong("criticalTimeout"));
        assertTrue(made.containsKey("uid"));
    }

    @Test
    public void makePluginKeepsTheInstanceUntilItIsDestroyed() throws Exception {
        start();
        IBinder first = call(PluginProvider.METHOD_INTERNAL_MAKE_PLUGIN).getBinder("service");
        assertSame(first, call(PluginProvider.METHOD_INTERNAL_MAKE_PLUGIN).getBinder("service"));
        IPlugin.Stub.asInterface(first).invoke(PluginModule.METHOD_INTERNAL_ON_DESTROY, null, null);
        assertNotSame(first, call(PluginProvider.METHOD_INTERNAL_MAKE_PLUGIN).getBinder("service"));
        assertNull(call("unknown"));
    }

    @Test
    public void makePluginWithAWrongAuthorityOrClassAnswersNoService() {
        start();
        for (String[] provider : new String[][]{
                {EchoModule.Provider.class.getName(), "com.android.provider.other.plugin.echo"},
                {"com.android.provider.echo.Missing$Provider", "com.android.provider.echo.plugin.missing"}}) {
            ProviderInfo info = new ProviderInfo();
            info.packageName = app.getPackageName();
            info.name = provider[0];
            info.authority = provider[1];
            PluginProvider plugins = Robolectric.buildContentProvider(EchoModule.Provider.class).create(info).get();
            Bundle made = plugins.call(PluginProvider.METHOD_INTERNAL_MAKE_PLUGIN, null, null);
            assertTrue(made.containsKey("service"));
            assertNull(made.getBinder("service"));
        }
    }

    @Test
    public void bootRegistersTheModuleOnlyBeforeProtocol14() {
        server = new DexGuardServer(13);
        start();
        assertNotNull(call(PluginProvider.METHOD_INTERNAL_BOOT));
        assertTrue(server.getModule("echo") instanceof EchoModule);

        server = new DexGuardServer(14);
        server.install();
        assertNull(call(PluginProvider.METHOD_INTERNAL_BOOT));
        assertNull(server.getModule("echo"));
    }
}
