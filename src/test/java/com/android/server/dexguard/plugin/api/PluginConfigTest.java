package com.android.server.dexguard.plugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginConfigTest {

    @Test
    public void metaDataGivesTheDefaultsAndTheConfigJsonOverridesThem() {
        PluginConfig plain = config("a.b.plugin.foo", null);
        assertEquals("foo", plain.name);
        assertEquals(7, plain.version);
        assertTrue(plain.persistent);
        assertFalse(plain.isCritical);
        assertEquals(-1, plain.criticalTimeout);
        assertEquals("a.b.Foo", plain.getPluginClassName("a.b.Foo"));

        PluginConfig json = config("a.b.plugin.foo", "{\"class\": \"a.b.Bar\", \"versionCode\": 9, \"persistent\": false,"
                + " \"isCritical\": true, \"criticalTimeout\": 30000, \"owner\": \"me\"}");
        assertEquals("a.b.Bar", json.getPluginClassName("a.b.Foo"));
        assertEquals(9, json.version);
        assertFalse(json.persistent);
        assertTrue(json.isCritical);
        assertEquals(30000, json.criticalTimeout);
        assertEquals("me", json.owner);
        assertEquals(plain, config("a.b.plugin.foo", "{\"owner\": \"other\"}"));

        PluginConfig broken = config("a.b.plugin.foo", "{\"criticalTimeout\": 30000");
        assertEquals(7, broken.version);
        assertEquals(-1, broken.criticalTimeout);
    }

    @Test
    public void anAuthorityOutsidePackagePluginOrWithoutANameIsRefused() {
        for (String authority : new String[]{"a.c.plugin.foo", "a.b.plugin.", null}) {
            try {
                config(authority, null);
                fail(authority);
            } catch (RuntimeException expected) {
            }
        }
    }

    private static PluginConfig config(String authority, String json) {
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = "a.b";
        provider.authority = authority;
        if (json != null) {
            provider.metaData = new Bundle();
            provider.metaData.putString("config", json);
        }
        PackageInfo pkg = new PackageInfo();
        pkg.versionCode = 7;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.sourceDir = "/data/app/a.b/base.apk";
        return new PluginConfig(provider, pkg);
    }
}
