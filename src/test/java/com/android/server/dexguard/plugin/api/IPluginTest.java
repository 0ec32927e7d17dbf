package com.android.server.dexguard.plugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;

public class IPluginTest extends PluginTestBase {

    @Test
    public void theProxysParcelsReachTheModuleAndTheRepliesComeBack() throws Exception {
        IPlugin module = makePlugin();
        IPlugin proxy = IPlugin.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return module.asBinder().transact(code, data, reply, flags);
            }
        });
        assertFalse(proxy instanceof PluginModule);

        assertEquals(module.dump(null), proxy.dump(new Bundle()));
        assertEquals(module.invokeHelp(null), proxy.invokeHelp(null));
        Bundle registered = new Bundle();
        registered.putBundle("config", bundle("mode", "remote"));
        assertTrue(result(proxy.invoke(PluginModule.METHOD_INTERNAL_ON_REGISTERED, registered, null)));
        assertEquals("remote", ((PluginModule) module).prop().getProperty("mode"));
        assertEquals(module.invokeHelp(null), proxy.invoke("help", bundle("proxy", "1"), new Bundle()).getString("result"));
        assertNull(proxy.invoke("echo", null, new Bundle()));
    }
}
