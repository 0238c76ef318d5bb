package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for EasyPrefs' Prefs (the served 1.7 has no ordered sets): the calls the app makes, over
 * the app's default SharedPreferences. An ordered set is stored as a JSON array, keeping its order.
 */
public final class Prefs {

    private static SharedPreferences prefs;

    private Prefs() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static Set<String> getOrderedStringSet(String key, Set<String> defValue) {
        // Used before init, this throws NullPointerException, not EasyPrefs' RuntimeException.
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return defValue;
        }
        Set<String> set = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                set.add(array.getString(i));
            }
        } catch (JSONException e) {
            return defValue;
        }
        return set;
    }

    public static void putOrderedStringSet(String key, Set<String> value) {
        prefs.edit().putString(key, new JSONArray(value).toString()).apply();
    }
}
