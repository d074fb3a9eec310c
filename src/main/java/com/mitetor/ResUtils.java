/*
 * Both lookups share one reflective reader that never throws.
 */
package com.mitetor;

/**
 * Looks up the SDK's resource ids by name.
 */
public class ResUtils {
    public static int getStringId(String name) {
        return getId(R.string.class, name);
    }

    public static int getDrawableId(String name) {
        return getId(R.drawable.class, name);
    }

    /**
     * Reads the public static int field with this name on the given class; a missing or unreadable
     * field is logged and gives 0, so getStringId with an unknown name returns 0.
     */
    private static int getId(Class<?> type, String name) {
        try {
            return type.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            LogUtils.getInstance().info("ResUtils", "no resource " + name);
            return 0;
        }
    }
}
