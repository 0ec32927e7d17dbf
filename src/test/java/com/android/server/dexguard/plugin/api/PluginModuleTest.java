package com.android.server.dexguard.plugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import app.dexguard.core.ClientException;

import com.android.provider.echo.EchoHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class PluginModuleTest extends PluginTestBase {
    private static final String WORKER = "@dg-plugin-echo-worker";

    @Test
    public void registerAndUnregisterAnswerTheManagersResult() {
        PluginModule module = (PluginModule) makePlugin();
        assertTrue(module.register());
        assertSame(module, server.getModule("echo"));
        assertTrue(module.unregister());
        assertFalse(module.unregister());
    }

    @Test
    public void lifecycleCallbacksRunOnceAndConfigReachesProp() throws Exception {
        IPlugin plugin = makePlugin();
        Bundle registered = new Bundle();
        registered.putBundle("config", bundle("mode", "test"));
        for (String method : new String[]{PluginModule.METHOD_INTERNAL_ON_REGISTERED,
                PluginModule.METHOD_INTERNAL_ON_SYSTEM_RUNNING, PluginModule.METHOD_INTERNAL_ON_BOOT_COMPLETE}) {
            assertTrue(method, result(plugin.invoke(method, registered, null)));
            assertFalse(method, result(plugin.invoke(method, registered, null)));
        }
        assertEquals("test", ((PluginModule) plugin).prop().getProperty("mode"));
        assertTrue(result(plugin.invoke(PluginModule.METHOD_INTERNAL_LOG_LEVEL_CHANGED, bundleOf("level", 3), null)));
        assertFalse(result(plugin.invoke(PluginModule.METHOD_INTERNAL_LOG_LEVEL_CHANGED, new Bundle(), null)));
        assertFalse(result(plugin.invoke("dg.onUnknown", null, null)));
        assertTrue(result(plugin.invoke(PluginModule.METHOD_INTERNAL_ON_DESTROY, null, null)));
        assertFalse(result(plugin.invoke(PluginModule.METHOD_INTERNAL_ON_DESTROY, null, null)));
    }

    @Test
    public void lifecycleCallsFromABinderThreadRunOnTheMainThread() throws Exception {
        TestModule module = attachTestModule();
        FutureTask<Bundle> call = new FutureTask<>(() -> module.invoke(PluginModule.METHOD_INTERNAL_ON_BOOT_COMPLETE, null, null));
        new Thread(call).start();
        while (!call.isDone()) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(result(call.get()));
        assertEquals("onBootComplete@" + Thread.currentThread().getName(), module.calls.poll());
    }

    @Test
    public void onUpdateRunsOnTheWorkerAndReplacesProp() throws Exception {
        TestModule module = attachTestModule();
        Bundle update = new Bundle();
        update.putBundle("config", bundle("mode", "new"));
        assertFalse(result(module.invoke(PluginModule.METHOD_INTERNAL_ON_CONFIG_UPDATE, update, null)));
        assertEquals("onUpdate" + WORKER, module.calls.poll(5, TimeUnit.SECONDS));
        assertEquals("new", module.prop().getProperty("mode"));
    }

    @Test
    public void onSystemRunningMovesTheLegacyConfigAndKeepsABackup() throws Exception {
        File config = new File("/data/misc/dg/echo.prop");
        List<File> made = new ArrayList<>();
        for (File dir = config.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            made.add(dir);
        }
        Path legacy = Files.createTempFile("legacy", ".prop");
        try {
            Files.createDirectories(config.toPath().getParent());
            Files.write(legacy, "mode=legacy".getBytes());
            TestModule module = attachTestModule();
            module.legacyConfigPath = legacy.toString();
            assertTrue(result(module.invoke(PluginModule.METHOD_INTERNAL_ON_SYSTEM_RUNNING, null, null)));
            assertEquals("mode=legacy", new String(Files.readAllBytes(config.toPath())));
            assertEquals("mode=legacy", new String(Files.readAllBytes(new File(legacy + ".bak").toPath())));
            assertFalse(Files.exists(legacy));
        } finally {
            Files.deleteIfExists(legacy);
            Files.deleteIfExists(new File(legacy + ".bak").toPath());
            Files.deleteIfExists(config.toPath());
            for (File dir : made) {
                Files.deleteIfExists(dir.toPath());
            }
        }
    }

    @Test
    public void commandsPrintToTheCallersStreams() throws Exception {
        IPlugin plugin = makePlugin();
        ParcelFileDescriptor[] out = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor[] err = ParcelFileDescriptor.createPipe();
        assertNull(plugin.invoke("echo", bundle("text", "hello"), EchoHost.session(out, err)));
        assertEquals("hello", EchoHost.read(out));
        assertEquals("", EchoHost.read(err));

        out = ParcelFileDescriptor.createPipe();
        err = ParcelFileDescriptor.createPipe();
        assertNull(plugin.invoke("frob", new Bundle(), EchoHost.session(out, err)));
        assertEquals("", EchoHost.read(out));
        assertEquals("unknown command: frob, try help", EchoHost.read(err));
    }

    @Test
    public void helpPrintsOrAnswersTheTextAndFailuresComeBackAsClientException() throws Exception {
        IPlugin plugin = makePlugin();
        String help = plugin.invokeHelp(null);
        assertEquals(help, plugin.invoke("help", bundle("proxy", "true"), new Bundle()).getString("result"));
        ParcelFileDescriptor[] out = ParcelFileDescriptor.createPipe();
        assertNull(plugin.invoke("help", null, EchoHost.session(out, ParcelFileDescriptor.createPipe())));
        assertEquals(help, EchoHost.read(out));

        TestModule module = attachTestModule();
        try {
            module.invoke("frob", null, new Bundle());
            fail();
        } catch (ClientException e) {
            assertEquals("cannot frob", e.getMessage());
        }
        assertNull(module.dump(null));
    }

    @Test
    public void helpAndDumpDescribeTheModule() throws Exception {
        IPlugin plugin = makePlugin();
        assertTrue(plugin.invokeHelp(null).startsWith("echo text=<text>"));
        JSONObject dump = new JSONObject(plugin.dump(null));
        assertEquals("echo", dump.getString("name"));
        assertEquals(3, dump.getLong("versionCode"));
    }

    @Test
    public void criticalStartedTellsTheManagerByProtocolVersion() throws Exception {
        for (long protocol : new long[]{13, 14}) {
            server = recording(protocol);
            PluginModule module = (PluginModule) makePlugin();
            module.register();
            Thread thread = new Thread(module::criticalStarted);
            thread.start();
            thread.join();
            assertTrue(told.contains(protocol < 14 ? "plugin.criticalStarted=true" : "plugin.dg.server.criticalStarted=true"));
            module.invoke(PluginModule.METHOD_INTERNAL_ON_DESTROY, null, null);
        }
    }

    @Test
    public void eventsReachOnEventOnTheWorkerUntilDestroyed() throws Exception {
        TestModule module = attachTestModule();
        assertTrue(module.subscribeEvent("test.event"));
        server.publish("test.event", bundle("value", "1"));
        assertEquals("test.event=1" + WORKER, module.calls.poll(5, TimeUnit.SECONDS));

        module.invoke(PluginModule.METHOD_INTERNAL_ON_DESTROY, null, null);
        assertTrue(told.contains("event.unsubscribe=true"));
        server.publish("test.event", bundle("value", "2"));
        assertNull(module.calls.poll(200, TimeUnit.MILLISECONDS));
    }

    private static Bundle bundleOf(String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        return bundle;
    }
}
