package com.galvera.Galvera.communication;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed key-value store shared by the Java side and the native side (encoder, host): each side
 * sets values that the other reads. A getter returns its default when the key is unset or holds
 * another type.
 */
public final class GalveraNativeBridge {

    /**
     * ConcurrentHashMap lets both sides read and write from their own threads. It rejects null
     * keys and null values.
     */
    private static final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

    private static <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        // isInstance is false for null, so an unset key gives the default. A key set with setInt
        // and read with getBoolean gives the default too.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return get(key, Boolean.class, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return get(key, Integer.class, defaultValue);
    }

    public static void setInt(String key, int value) {
        values.put(key, value);
    }

    public static String getString(String key, String defaultValue) {
        return get(key, String.class, defaultValue);
    }
}
