package org.lanvalix.mmct.parentapp.utils;

import android.content.Context;
import android.content.Intent;

/**
 * The launcher badge count (pending notices), handed to the launchers that show a number on the
 * app's icon through their badge-count broadcast, which names the package and the launcher
 * Activity.
 */
public class BadgeUtils {
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setBadge(Context context, int count) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    public static void clearBadge(Context context) {
        setBadge(context, 0);
    }
}
