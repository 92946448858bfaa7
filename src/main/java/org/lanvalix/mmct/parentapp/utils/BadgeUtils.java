package org.lanvalix.mmct.parentapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher badge count (pending notices). Android has no public call that sets a number on the
 * launcher icon; its launchers badge the app from the notifications it shows. So the count is
 * only kept here, and nothing extra is posted.
 */
public class BadgeUtils {
    private static final String PREFS_NAME = "badge";
    private static final String KEY_BADGE_COUNT = "badge.count";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setBadge(Context context, int count) {
        getPreferences(context).edit().putInt(KEY_BADGE_COUNT, count).apply();
    }

    public static void clearBadge(Context context) {
        getPreferences(context).edit().remove(KEY_BADGE_COUNT).apply();
    }
}
