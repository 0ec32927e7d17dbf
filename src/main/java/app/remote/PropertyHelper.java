package app.remote;

import java.util.Properties;

import app.dexguard.core.Logger;

public abstract class PropertyHelper {

    public static boolean getBooleanProp(Properties props, String key, boolean defaultVal) {
        // Unlike the Bundle helpers, props must be non-null.
        if (props.containsKey(key)) {
            try {
                return (Boolean) getValue(props, key, boolean.class);
            } catch (Exception e) {
                Logger.errorFormat("PropertyWatcher", "getBooleanProp() [ %s = %s ] error!", key, props.getProperty(key));
            }
        }
        return defaultVal;
    }

    private static Object getValue(Properties properties, String key, Class wanted) {
        Object value = properties.get(key);
        if (value == null) {
            throw new IllegalArgumentException("no value for key " + key);
        } else if (wanted == String.class) {
            return value;
        } else if (wanted == boolean.class) {
            // As with Bundles, text that is neither 1/0 nor true/false becomes false, never the
            // caller's default.
            return parseBoolean(value.toString());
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

    public static boolean parseBoolean(String v) {
        return parseBooleanOr(v, false);
    }

    public static boolean parseBooleanOr(String v, boolean defaultVal) {
        // Accepts exactly "1", "0" and case-insensitive "true"/"false"; "yes", " 1" or null give
        // defaultVal.
        if ("1".equals(v)) return true;
        else if ("0".equals(v)) return false;
        else if ("true".equalsIgnoreCase(v)) return true;
        else if ("false".equalsIgnoreCase(v)) return false;
        else return defaultVal;
    }

}
