package com.android.dexguard.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ShellCallback;

import com.android.internal.os.IShellCallback;
import com.android.provider.echo.EchoHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvokeSessionClientTest {

    @Test
    public void toBundleKeepsTheCallerAndItsStreams() throws Exception {
        ParcelFileDescriptor[] out = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor[] err = ParcelFileDescriptor.createPipe();
        Bundle bundle = EchoHost.session(out, err);
        bundle.putInt("callingPid", 42);
        bundle.putInt("callingUid", 1000);

        InvokeSessionClient copy = new InvokeSessionClient(new InvokeSessionClient(bundle).toBundle());
        assertEquals(42, copy.callingPid);
        assertEquals(1000, copy.callingUid);
        copy.println("out %d", 1).printErr("err %s", "2");
        copy.close();
        assertEquals("out 1", EchoHost.read(out));
        assertEquals("err 2", EchoHost.read(err));
    }

    @Test
    public void theShellCallbacksDeathReachesTheCallbacks() throws Exception {
        MortalBinder remote = new MortalBinder();
        ShellCallback shellCallback = new ShellCallback();
        Field field = ShellCallback.class.getDeclaredField("mShellCallback");
        field.setAccessible(true);
        field.set(shellCallback, IShellCallback.Stub.asInterface(remote));
        Bundle bundle = new Bundle();
        bundle.putParcelable("shellCallback", shellCallback);

        InvokeSessionClient session = new InvokeSessionClient(bundle);
        List<String> died = new ArrayList<>();
        session.addCallback(() -> died.add("died"));
        session.ensureAlive();
        remote.die();
        assertEquals(1, died.size());
        assertFalse(session.isRemoteAlive());
        try {
            session.ensureAlive();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("remote cmd session died"));
        }
    }

    /**
     * A caller's binder that dies when told.
     */
    private static class MortalBinder extends Binder {
        private DeathRecipient recipient;
        private boolean alive = true;

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            this.recipient = recipient;
        }

        @Override
        public boolean isBinderAlive() {
            return alive;
        }

        void die() {
            alive = false;
            recipient.binderDied();
        }
    }
}
