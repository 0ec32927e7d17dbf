package com.android.dexguard.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemProperties;
import android.widget.Toast;

import app.dexguard.core.Logger;

import com.android.server.dexguard.plugin.api.PluginTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PluginApplicationTest extends PluginTestBase {

    @Test
    @Config(qualifiers = "fr-rFR")
    public void startLogsAtThePersistedLevelAndFollowsLevelEvents() throws Exception {
        SystemProperties.set("persist.dg.log_level", "4");
        start();
        assertEquals(Locale.US, Locale.getDefault());
        assertNotNull(ApplicationUtils.getApplicationContext());
        Logger.debug("Test", "hidden");
        Logger.info("Test", "shown");
        assertFalse(logged("Test: hidden"));
        assertTrue(logged("Test: shown"));

        server.publish("dg.log_level_changed", new Bundle());
        server.publish("dg.log_level_changed", bundle("level", "-1"));
        Logger.debug("Test", "still hidden");
        assertFalse(logged("Test: still hidden"));

        server.setLogLevel(3);
        Logger.debug("Test", "now shown");
        assertTrue(logged("Test: now shown"));
    }

    @Test
    public void toastShowsTheNewestAndPostsRunOnTheMainLooper() {
        start();
        ApplicationUtils.toast("first");
        ApplicationUtils.toast("second");
        ShadowLooper.idleMainLooper();
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        List<Toast> shown = shadowOf(app).getShownToasts();
        assertTrue(shadowOf(shown.get(shown.size() - 2)).isCancelled());

        List<String> ran = new ArrayList<>();
        Runnable removed = () -> ran.add("removed");
        ApplicationUtils.post(() -> ran.add("post"));
        ApplicationUtils.postDelayed(() -> ran.add("delayed"), 1000);
        ApplicationUtils.postDelayed(removed, 500);
        ApplicationUtils.removeCallback(removed);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("post"), ran);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("post", "delayed"), ran);
    }
}
