package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteHelpersTest {

    @Test
    public void bundleValuesAreReadThroughTheirText() {
        Bundle bundle = new Bundle();
        bundle.putString("text", "42");
        bundle.putInt("number", 42);
        bundle.putString("word", "yes");
        bundle.putString("nothing", null);
        assertEquals(42, BundleHelper.getInt(bundle, "text", -1));
        assertEquals(42L, BundleHelper.getLong(bundle, "number", -1));
        assertEquals(-1, BundleHelper.getInt(bundle, "word", -1));
        assertEquals(-1, BundleHelper.getInt(bundle, "missing", -1));
        assertFalse(BundleHelper.getBoolean(bundle, "word", true));
        assertTrue(BundleHelper.getBoolean(bundle, "missing", true));
        assertEquals("42", BundleHelper.getString(bundle, "text"));
        assertNull(BundleHelper.getString(bundle, "number"));
        assertNull(BundleHelper.getString(bundle, "nothing"));
        assertEquals("default", BundleHelper.getStringOr(null, "text", "default"));
    }

    @Test
    public void propertiesComeOnlyFromABundleOfStrings() {
        Bundle config = new Bundle();
        config.putString("mode", "test");
        Bundle bundle = new Bundle();
        bundle.putBundle("config", config);
        bundle.putString("text", "mode=test");
        assertEquals("test", BundleHelper.getProperties(bundle, "config").getProperty("mode"));
        assertNull(BundleHelper.getProperties(bundle, "text"));
        config.putInt("count", 1);
        assertNull(BundleHelper.getProperties(bundle, "config"));
    }

    @Test
    public void propertyBooleansAcceptOnlyOneZeroTrueAndFalse() {
        assertTrue(PropertyHelper.parseBooleanOr("1", false));
        assertTrue(PropertyHelper.parseBooleanOr("TRUE", false));
        assertFalse(PropertyHelper.parseBooleanOr("0", true));
        assertFalse(PropertyHelper.parseBooleanOr("False", true));
        assertTrue(PropertyHelper.parseBooleanOr(" 1", true));
        assertTrue(PropertyHelper.parseBooleanOr(null, true));
        Properties props = new Properties();
        props.setProperty("flag", "yes");
        assertFalse(PropertyHelper.getBooleanProp(props, "flag", true));
        assertTrue(PropertyHelper.getBooleanProp(props, "missing", true));
    }

    @Test
    public void eventCallbacksAreIdentifiedByTheirBinder() throws Exception {
        EventCallback callback = new Recorder();
        assertEquals(callback, callback);
        assertNotEquals(callback, new Recorder());
        JSONObject json = callback.toJson();
        assertTrue(json.getBoolean("isLocal"));
        assertTrue(json.getBoolean("isAlive"));
        callback.binderDied();
        assertFalse(callback.isAlive());
    }

    private static class Recorder extends EventCallback {
        @Override
        public void onCallback(String action, Bundle data) {
        }
    }
}
