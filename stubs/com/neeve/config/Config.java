// Stand-in for the messaging platform's configuration: values are Java system properties (-Dkey=value).
package com.neeve.config;

public final class Config {
    private Config() {}

    public static String getValue(final String key) {
        return System.getProperty(key);
    }

    public static boolean getValue(final String key, final boolean defaultValue) {
        final String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
