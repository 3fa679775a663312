package com.galvera.Galvera.device;

import java.lang.reflect.Field;

/** DeviceInfo keeps the first screen it measures for the life of the process: tests of another screen forget it. */
public final class ScreenCache {
    public static void forget() throws Exception {
        for (String name : new String[] {"displayMetrics", "screenSizeInches", "cachedScreenLayout"}) {
            Field f = DeviceInfo.class.getDeclaredField(name);
            f.setAccessible(true);
            // Each field goes back to its not-yet-measured value: -1 for the numbers, null for the
            // rest.
            f.set(null, f.getType() == double.class ? (Object) (-1.0) : f.getType() == int.class ? (Object) (-1) : null);
        }
    }
}
