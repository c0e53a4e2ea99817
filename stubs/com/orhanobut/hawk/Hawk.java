// Stand-in for the Hawk key-value store: values kept in one SharedPreferences file (written with commit, so they survive a restart).
package com.orhanobut.hawk;

import android.content.Context;
import android.content.SharedPreferences;

public final class Hawk {
    private static volatile SharedPreferences prefs;

    private Hawk() {
    }

    public static Builder init(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public void build() {
            prefs = context.getSharedPreferences("Hawk2", Context.MODE_PRIVATE);
        }
    }

    private static SharedPreferences store() {
        SharedPreferences p = prefs;
        if (p == null) throw new IllegalStateException("Hawk.init(context).build() was not called");
        return p;
    }

    /** The stored value when it has the default's type, otherwise the default. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defaultValue) {
        Object v = store().getAll().get(key);
        if (v == null) return defaultValue;
        if (defaultValue == null || defaultValue.getClass().isInstance(v)) return (T) v;
        return defaultValue;
    }

    /**
     * Only String, Boolean, Integer, Long and Float are accepted, and they are stored unencrypted,
     * whereas Hawk serializes any object and encrypts it by default.
     */
    public static <T> boolean put(String key, T value) {
        SharedPreferences.Editor e = store().edit();
        if (value == null) e.remove(key);
        else if (value instanceof String) e.putString(key, (String) value);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Float) e.putFloat(key, (Float) value);
        else throw new IllegalArgumentException("Unsupported type for " + key + ": " + value.getClass());
        return e.commit();
    }
}
