package app.remote;

import android.os.Bundle;

import java.util.Properties;

import app.dexguard.core.Logger;

public abstract class BundleHelper {

    /**
     * Returns null when the key is missing, mapped to null, or not readable as a String.
     */
    public static String getString(Bundle bundle, String key) {
        return getStringOr(bundle, key, null);
    }

    public static int getInt(Bundle bundle, String key, int defaultVal) {
        // A missing key returns the default quietly; a present but unparsable value is logged as
        // an error first.
        if (bundle != null && bundle.containsKey(key)) {
            try {
                // Parses the value's text, so a stored String "42" or an Integer 42 both yield 42.
                return (Integer) getValue(bundle, key, int.class);
            } catch (Exception e) {
                Logger.errorWithExceptionFormat("InvokerHelper", e, "getInt() [ %s = %s ] error!", key, bundle.get(key));
            }
        }
        return defaultVal;
    }

    public static long getLong(Bundle bundle, String key, long defaultVal) {
        if (bundle != null && bundle.containsKey(key)) {
            try {
                return (Long) getValue(bundle, key, long.class);
            } catch (Exception e) {
                Logger.errorWithExceptionFormat("InvokerHelper", e, "getLong() [ %s = %s ] error!", key, bundle.get(key));
            }
        }
        return defaultVal;
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean defaultVal) {
        if (bundle != null && bundle.containsKey(key)) {
            try {
                return (Boolean) getValue(bundle, key, boolean.class);
            } catch (Exception e) {
                Logger.errorWithExceptionFormat("InvokerHelper", e, "getBoolean() [ %s = %s ] error!", key, bundle.get(key));
            }
        }
        return defaultVal;
    }

    public static Properties getProperties(Bundle bundle, String key) {
        if (bundle != null && bundle.containsKey(key)) {
            try {
                // A non-Bundle value under key yields null from getBundle, so this also ends in
                // null.
                Bundle cfg = bundle.getBundle(key);
                if (cfg != null) {
                    Properties properties = new Properties();
                    for (String k : cfg.keySet()) {
                        // Values that are not Strings are read as null, and Properties rejects
                        // null values, so the catch turns such a Bundle into a null result.
                        properties.put(k, cfg.getString(k, null));
                    }
                    return properties;
                }
            } catch (Exception e) {
                Logger.errorWithExceptionFormat("InvokerHelper", e, "getProperties() [ %s = %s ] error!", key, bundle.get(key));
            }
        }
        return null;
    }

    public static String getStringOr(Bundle bundle, String key, String defaultVal) {
        if (bundle != null && bundle.containsKey(key)) {
            try {
                // The cast fails for non-String values, which drop to the default with only a
                // debug log.
                return (String) getValue(bundle, key, String.class);
            } catch (Exception e) {
                Logger.debugFormat("InvokerHelper", "getString() [ %s = %s ] error: %s", key, bundle.get(key), e);
            }
        }
        return defaultVal;
    }

    /**
     * Every branch works on value.toString(), so the stored type matters only through its text.
     */
    private static Object getValue(Bundle bundle, String key, Class wanted) {
        Object value = bundle.get(key);
        if (value == null) {
            throw new IllegalArgumentException("no value for key " + key);
        } else if (wanted == String.class) {
            return value;
        } else if (wanted == boolean.class) {
            // Unrecognised text parses as false here, not as an error, so the caller's default is
            // not used.
            return PropertyHelper.parseBoolean(value.toString());
        } else if (wanted == int.class) {
            return Integer.parseInt(value.toString());
        } else if (wanted == long.class) {
            return Long.parseLong(value.toString());
        } else if (wanted == float.class) {
            return Float.parseFloat(value.toString());
        } else if (wanted == double.class) {
            return Double.parseDouble(value.toString());
        }
        throw new IllegalArgumentException("unknown type " + wanted);
    }

}
