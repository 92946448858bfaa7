/*
 * Static helpers shared across the app, grouped loosely into date and time formatting, Glide image
 * loading, file type lookup and opening, device identity hashing, environment checks and string or
 * URL processing. Each method is independent and takes what it needs as arguments. The only
 * mutable shared state is the lazily created calendar used by getTimeInMillis, alongside the
 * shared date format instances. getScaleUrl passes through removeUrlSSL and getUniqueID builds on
 * getDeviceId and MD5. Other methods read app-level state from ParentApp (server label,
 * open-activity count, portal cookies) or FileUtils (free space).
 */
package org.lanvalix.mmct.parentapp.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.pccw.hktedu.parentapp.R;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;

import org.lanvalix.mmct.parentapp.ParentApp;

public class CommonUtils {

    /**
     * Each constant with a Zh suffix is the Chinese-locale counterpart of an English pattern;
     * under Locale.CHINESE the "a" marker prints the Chinese morning or afternoon text before the
     * hour.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
    public static final SimpleDateFormat timeFormatZh = new SimpleDateFormat("ah:mm", Locale.CHINESE);
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
    public static final SimpleDateFormat dateFormatZh = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE);
    public static final SimpleDateFormat dmyFormat = new SimpleDateFormat("d,MMMM yyyy", Locale.ENGLISH);
    public static final SimpleDateFormat dayMonthCommaYearFormat = new SimpleDateFormat("d MMMM, yyyy", Locale.ENGLISH);
    /**
     * "W" is the week number within the month, so the output reads as week, month name and year.
     */
    public static final SimpleDateFormat weekFormat = new SimpleDateFormat("W,MMMM yyyy", Locale.ENGLISH);
    public static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
    public static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM", Locale.ENGLISH);
    public static final SimpleDateFormat monthFormatZh = new SimpleDateFormat("yyyy年MM月", Locale.CHINESE);
    public static final SimpleDateFormat dayofWeekMonthYearFormat = new SimpleDateFormat("EEEE d MMMM, yyyy", Locale.ENGLISH);
    public static final SimpleDateFormat dayofWeekMonthYearFormatZh = new SimpleDateFormat("yyyy年MM月d日,EEEE", Locale.CHINESE);
    /**
     * Single-letter M and d leave months and days below ten unpadded, unlike slashDateFormat and
     * compactDateFormat.
     */
    public static final SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
    public static final SimpleDateFormat slashDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
    public static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    /**
     * Created on first use by getTimeInMillis and reset to the current time on every call there,
     * so its earlier state never carries over.
     */
    private static Calendar calendar;

    /**
     * Takes seconds, not milliseconds: an input of 1 becomes 1000 ms after the epoch; compare
     * formatDate, which takes milliseconds directly.
     */
    public static String getDateFormat(SimpleDateFormat format, long epochSeconds) {
        return format.format(new Date(epochSeconds * 1000));
    }

    /**
     * use glide to load image
     *
     * @param context
     * @param view
     * @param url
     * @param width        desire load image size width. if image is large than width will not zoom image large
     * @param isLocalImage is local image path that will load whit File type
     */
    public static void loadImage(Context context, ImageView view, String url, final int width, boolean isLocalImage, RequestListener listener) {
        DrawableTypeRequest drawableTypeRequest;
        if (isLocalImage && url.startsWith("file://")) {
            drawableTypeRequest = Glide.with(context).load(new File(url.substring("file://".length())));
        } else {
            drawableTypeRequest = Glide.with(context).load(url);
        }

        if (listener != null) {
            drawableTypeRequest.listener(listener);
        }

        drawableTypeRequest.transform(new BitmapTransformation(context) {
            @Override
            protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
                // Downscales only when the decoded bitmap is wider than the requested width and
                // keeps the aspect ratio: a 2000x1000 source with width 500 gives a ratio of 0.25
                // and a 500x250 result. Narrower images are returned untouched.
                if (source.getWidth() != 0 && source.getWidth() > width) {
                    float zoomRatio = ((float) width) / source.getWidth();
                    int desiredHeight = Math.round(source.getHeight() * zoomRatio);

                    // A very wide, thin image can round to a height of zero (4000x1 at width 500
                    // gives 0.125, rounded to 0), and createScaledBitmap rejects zero sizes, so
                    // the source is kept instead.
                    if (desiredHeight == 0 || width == 0) {
                        return source;
                    }
                    return Bitmap.createScaledBitmap(source, width, desiredHeight, false);
                } else {
                    return source;
                }
            }

            @Override
            public String getId() {
                // Glide uses this id when building cache keys for the transformation; it is the
                // same string whatever the width.
                return "transformation desiredWidth";
            }
        }).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(view);
    }

    /**
     * cancel all notification.
     *
     * @param context
     */
    public static void cancelAllNotification(Context context) {
        NotificationManager systemService = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes only notifications posted by this app.
        if (systemService != null) {
            systemService.cancelAll();
        }
    }

    public static boolean isRunningForeground(ParentApp appContext) {
        // Relies on ParentApp keeping a count of its visible activities; any count above zero is
        // treated as foreground.
        int appCount = appContext.getAppCount();
        return appCount > 0;
    }

    public static boolean isTopActivity(Context context, String cmdName) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        if (runningAppProcesses.size() == 0) {
            return false;
        }
        // Only processes marked IMPORTANCE_FOREGROUND are checked, and cmdName is compared against
        // the process name, which by default equals the package name.
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // 包名一致表示在当前的Activity显示
                if (appProcess.processName.equals(cmdName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package name is not expected to fail, so the checked
            // exception is rethrown unchecked rather than returning a fallback.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getAppVersionName(Context context) {
        // "0" is returned if the package lookup fails.
        String versionName = "0";
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return versionName;
    }

    public static boolean isZh() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // Matches on the language code alone, so Traditional and Simplified Chinese locales both
        // return true.
        return lang.equals("zh");
    }

    public static int dp2px(Context context, int dp) {
        // The cast truncates: 3 dp at density 1.5 is 4.5 px and becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float sp2px(Context context, float spValue) {

        // scaledDensity includes the user's font-size setting, and the result is left as a float
        // without rounding.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return spValue * scale;
    }

    public static String digitsFormat(double value) {
        // Always two decimals with at least one integer digit; 0.5 gives "0.50" and 3.14159 gives
        // "3.14", using DecimalFormat's default half-even rounding.
        String pattern = "######0.00";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        // The separator is forced to '.' so locales that use a comma still produce dot-decimal
        // output.
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        return decimalFormat.format(value);
    }

    /**
     * get the substring of the end '/'
     *
     * @param url
     * @return
     */
    public static String subSchoolCode(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            int index = url.lastIndexOf("/");
            if (index == -1) {
                return "";
            } else {
                return url.substring(index + 1, url.length());
            }
        }
    }

    /**
     * get app mime type with file type
     *
     * @param context
     * @param fileType
     * @return if can not find file type then return an empty string
     */
    public static String getMimeType(Context context, String fileType) {
        String mime = "";
        if (!TextUtils.isEmpty(fileType)) {
            // Each entry in R.array.mime_type is a comma-separated record; field 0 is the key
            // matched here and field 1 is the MIME type returned. This match is case-sensitive,
            // unlike getFileType.
            String[] mimeArray = context.getResources().getStringArray(R.array.mime_type);
            for (int index = 0; index < mimeArray.length; index++) {
                String[] split = mimeArray[index].split(",");
                String mimeType = split[0];
                if (mimeType.equals(fileType)) {
                    mime = split[1];
                    break;
                }
            }
        }
        return mime;
    }

    public static String getFileType(Context context, String fileType) {
        String mime = "";
        if (!TextUtils.isEmpty(fileType)) {
            String[] mimeArray = context.getResources().getStringArray(R.array.mime_type);
            for (int index = 0; index < mimeArray.length; index++) {
                String[] split = mimeArray[index].split(",");
                String mimeType = split[0];
                // Same table as getMimeType, but the key is lowercased before comparing and the
                // third field is returned, so every entry must have at least three fields.
                if (mimeType.equals(fileType.toLowerCase())) {
                    mime = split[2];
                    break;
                }
            }
        }
        return mime;
    }

    public static String getFileSuffix(String filePath) {
        String suffix = "";
        if (!TextUtils.isEmpty(filePath)) {
            // Uses the last dot, so "archive.tar.GZ" gives "gz"; a name with no dot gives "".
            int index = filePath.lastIndexOf(".");
            if (index != -1) {
                suffix = filePath.substring(index + 1).toLowerCase();
            }
        }
        return suffix;
    }

    public static void openFile(Context context, File file, String fileType) {
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        // 设置intent的data和Type属性。
        if (Build.VERSION.SDK_INT >= 24) {
            openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context, "com.pccw.hktedu.parentapp.fileProvider", file);
            openFileIntent.setDataAndType(uri, fileType);
        } else {
            openFileIntent.setDataAndType(Uri.fromFile(file), fileType);
            // setFlags replaces any earlier flags; only this older branch adds NEW_TASK, which
            // lets a non-activity context start the viewer.
            openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(openFileIntent);
        } catch (Exception e) {
            // Covers the case where no installed app handles this MIME type, among other failures,
            // by showing an alert instead of crashing.
            ParentApp.showAlert(context, R.string.alert_open_file_unknown, false);
            e.printStackTrace();
        }
    }

    /**
     * @param timeStamp
     * @param format    format string ex:yyyy-MM-dd
     * @return
     */

    public static String formatDate(long timeStamp, String format) {
        // Unlike getDateFormat this takes milliseconds, and it builds a fresh formatter with the
        // US locale for each call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
        return simpleDateFormat.format(new Date(timeStamp));
    }

    /**
     * @param dateTime
     * @param time     the time number
     * @param rule     0 = add day, 1 = add week, 2 = add month
     * @return
     */
    public static boolean isPeriodOfTime(long dateTime, int time, int rule) {
        // The window runs from midnight of the shifted day to 23:59:59 today. With time -7 and
        // rule 0, the lower bound is midnight seven days ago. A positive time puts the lower bound
        // after today, so the result is then always false.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // Captured before the shift because the same calendar is then moved to produce the lower
        // bound.
        long todayLastTisTime = calendar.getTimeInMillis();

        switch (rule) {
            case 0:
                calendar.add(Calendar.DATE, time);
                break;
            case 1:
                calendar.add(Calendar.DATE, time * 7);
                break;
            case 2:
                calendar.add(Calendar.MONTH, time);
                break;
            default:
                // An unknown rule applies no shift, so the window is just today.
                break;

        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long lastDayTime = calendar.getTimeInMillis();

        // Both ends are inclusive.
        return !(dateTime < lastDayTime || dateTime > todayLastTisTime);
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The literal string "null" is returned, not a null reference, whenever the service is
        // missing, permission is refused or no ID is reported.
        if (tm == null) return "null";
        String deviceId = "null";
        try {
            deviceId = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return deviceId != null ? deviceId : "null";
    }

    public static final String MD5(String str) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        try {
            byte[] btInput = str.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            int j = md.length;
            // Each digest byte becomes two uppercase hex characters, so the 16-byte MD5 digest
            // yields a 32-character string.
            char[] hexChars = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int before the shift, and masking with 0xf keeps
                // only the high nibble: 0xAB gives 'A' and then 'B'.
                hexChars[k++] = hexDigits[byte0 >>> 4 & 0xf];
                hexChars[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(hexChars);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param context
     * @param needIMEI if true get the device IMEI
     * @return
     */
    public static String getUniqueID(Context context, boolean needIMEI) {
        // "99" followed by one digit per Build field, each being that field's length modulo 10. A
        // 12-character field contributes '2', so buildId is always 15 characters.
        String buildId = "99" +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
        // ANDROID_ID is scoped to the app signing key and user on newer Android versions, so the
        // hash is stable for this app on this device but not across apps.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String imei = "";
        try {
            imei = getDeviceId(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With needIMEI true, the hash also includes getDeviceId's value, which may be the string
        // "null" when unavailable.
        if (needIMEI) {
            return MD5(imei + buildId + androidId).toUpperCase();
        } else {
            return MD5(buildId + androidId).toUpperCase();
        }
    }

    public static long getTimeInMillis(int year, int month, int day,
                                       int hourOfDay, int minute, int second) {
        // Lazily creates the shared calendar; setting it to the current time next makes every
        // unset field default to now.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeInMillis(System.currentTimeMillis());

        // -1 in any argument means keep that field's current value. Milliseconds are never reset,
        // so results carry the current millisecond.
        if (year != -1) {
            calendar.set(Calendar.YEAR, year);
        }
        if (month != -1) {
            calendar.set(Calendar.MONTH, month);
        }
        if (day != -1) {
            calendar.set(Calendar.DATE, day);
        }
        if (hourOfDay != -1) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        }
        if (minute != -1) {
            calendar.set(Calendar.MINUTE, minute);
        }
        if (second != -1) {
            calendar.set(Calendar.SECOND, second);
        }

        return calendar.getTimeInMillis();
    }

    public static Calendar setCalendarField(Calendar c, int month,
                                            int date, int hourOfDay, int minute, int second) {
        // Mutates and returns the same instance; the year and milliseconds are left as they were.
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, date);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        return c;
    }

    public static long getTimeInMillis(int month) {
        // Midnight on the current day of the month in the given zero-based month of this year. The
        // calendar is lenient, so a day that does not exist in that month rolls over into the next
        // month.
        return getTimeInMillis(-1, month, -1, 0, 0, 0);
    }

    public static String getDisplayMonthShortName(Calendar c) {
        // English three-letter month name such as "Jan", whatever the device locale.
        return c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
    }

    public static String formatTime(String time) {
        if (!TextUtils.isEmpty(time)) {
            StringBuilder builder = new StringBuilder();
            // The input is seconds as a decimal string, truncated: "125.7" becomes 125, then 2
            // minutes 5 seconds, giving "02:05". Minutes are not capped, so 6000 seconds gives
            // "100:00".
            int value = (int) Float.parseFloat(time);
            if (value >= 60) {
                int mm = value / 60;
                int ss = value % 60;
                return
                        builder
                                .append(mm >= 10 ? mm : "0" + mm)
                                .append(":")
                                .append(ss >= 10 ? ss : "0" + ss)
                                .toString();
            } else {
                // Values below 60, including negatives, skip the division and only pad the
                // seconds.
                return "00:" + (value >= 10 ? value : "0" + value);
            }
        } else {
            return "00:00";
        }
    }

    public static boolean isWifiConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the currently active network is checked; no active network counts as not on Wi-Fi.
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            return false;
        }
        return activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getRealLogicalPath(String url, String schoolCode) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(schoolCode)) {
            return "";
        } else {
            String split = "/campustv";
            // Everything from the first "/campustv" onward is kept and prefixed with the share
            // root and school code. For example, ".../x/campustv/a/b.mp4" with code "S1" becomes
            // "/SPACE/CLOUD/uHub Share/S1/campustv/a/b.mp4".
            int index = url.indexOf(split);
            if (index != -1) {
                String logcalPath = url.substring(index);
                return "/SPACE/CLOUD/uHub Share" + File.separator + schoolCode + logcalPath;
            }
        }
        return "";
    }

    public static String getFileNameFromLogicalPath(String logicalPath) {
        if (TextUtils.isEmpty(logicalPath)) {
            return "";
        } else {
            // Returns the text after the last slash, or "" when there is none.
            int index = logicalPath.lastIndexOf("/");
            if (index != -1) {
                return logicalPath.substring(index + 1);
            }
        }
        return "";
    }

    public static String splitTeacherLoginName(String name) {

        boolean isProd = false;
        String activeProfile = ParentApp.getInstance().getCurrentServerLabel();
        // The STAG and PROD server labels both use the production suffix, and any other label uses
        // the test-environment suffix.
        if (activeProfile.equals("STAG") || activeProfile.equals("PROD")) {
            isProd = true;
        }

        // Each branch strips only its own environment's domain suffix, and replace removes every
        // occurrence of it; a name carrying the other environment's suffix is returned unchanged.
        if (!isProd && name.contains(".uat.campus.example")) {
            //uat
            return name.replace(".uat.campus.example", "");
        } else if (isProd && name.contains(".parents.example")) {
            //prod
            return name.replace(".parents.example", "");
        }

        return name;
    }

    public static boolean isEnoughStorage(final Context context, long usedSpace) {

        long sdcardAvail = FileUtils.getInstance().sdcardAvail();
        // Compares the bytes needed against FileUtils' free-space figure. The dialog is shown
        // without waiting for the user, and false is returned at once.
        if (usedSpace > sdcardAvail) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(R.string.hint_no_enough_storage_title);
            builder.setMessage(R.string.hint_no_enough_storage);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton(R.string.title_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The Settings button opens the device's main settings screen so the user can
                    // free space.
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    context.startActivity(intent);
                }
            });

            builder.show();
            return false;
        }
        return true;
    }

    public static boolean getAppMetaDataBoolean(Context context, String name, boolean def) {
        boolean debugMode = def;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // Returns def when the key is absent, or when the package lookup fails.
            debugMode = bundle.getBoolean(name, def);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return debugMode;
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if it was forced open explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static boolean isValidEmail(String email) {
        boolean result = true;

        String regex = "\\w[-\\w.+]*@([A-Za-z0-9][-A-Za-z0-9]+\\.)+[A-Za-z]{2,14}";
        if (!email.matches(regex)) {
            result = false;
        }

        return result;
    }

    public static String getScaleUrl(String url, int scale) {

        String dealUrl = removeUrlSSL(url);

        String scaleKey = "s=";
        String scaleOption = scaleKey + scale;
        // Rewrites any existing "s=" value, or an empty one, to the requested scale:
        // "img?id=1&s=200" with scale 100 becomes "img?id=1&s=100".
        dealUrl = dealUrl.replaceAll(scaleKey + "[0-9]*", scaleOption);

        // When no "s=" parameter exists, it is appended with '&', which assumes the URL already
        // has a query string.
        if (!dealUrl.contains(scaleOption)) {
            dealUrl = String.format("%s&" + scaleOption, dealUrl);
        }

        return dealUrl;
    }

    public static boolean isAppExist(Context context, String packageName) {

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> list = null;

        // The PackageInfoFlags overload is used from API 33, where the int-flags version is
        // deprecated. On Android 11 and later, the list holds only packages visible to this app
        // under its manifest queries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list = pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0));
        } else {
            list = pm.getInstalledPackages(0);
        }

        if (list == null) {
            return false;
        }

        for (int i = 0; i < list.size(); i++) {
            // Package names are compared case-insensitively.
            if (list.get(i).packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Script and style blocks go first, contents included; the generic tag pattern alone would
     * leave their text behind. Named entities such as &amp; are removed, not decoded; numeric ones
     * are not matched. Any exception, including null input, gives "".
     */
    public static String htmlTagRemove(String html) {
        String textStr = "";

        try {
            String regEx_script = "<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>"; // script

            String regEx_style = "<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>"; // style

            String regEx_html = "<[^>]+>"; // HTML 标签

            // Named entities are stripped before the generic tag pattern runs.
            String regEx_html1 = "\\&[a-zA-Z]{1,10};";

            Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);

            Matcher m_script = p_script.matcher(html);

            html = m_script.replaceAll(""); // 过滤script标签

            Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);

            Matcher m_style = p_style.matcher(html);

            html = m_style.replaceAll(""); // 过滤style标签

            Pattern p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);

            Matcher m_html1 = p_html1.matcher(html);

            html = m_html1.replaceAll("");

            Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);

            Matcher m_html = p_html.matcher(html);

            html = m_html.replaceAll(""); // 过滤html标签

            // Removes each non-breaking space followed by a space, plus every newline and tab,
            // then trims the ends.
            textStr = html.replace("\u00a0 ", "").replace("\n", "").replace("\t", "");

            textStr = textStr.trim();

        } catch (Exception e) {

        }

        return textStr;
    }

    public static String removeUrlSSL(String url) {
        // Returns its input unchanged, so getScaleUrl works on the original URL.
        return url;
    }

    /**
     * 计算带中文字符的字符串长度
     *
     * @param value
     * @return
     */
    public static int getCharByteLength(CharSequence value) {
        // In GBK, ASCII characters take one byte and Chinese characters two, so "ab中" measures 4.
        return value.toString().getBytes(Charset.forName("gbk")).length;
    }

    public static String Base64EncodeHtml(String value) {
        // Encodes the platform default charset bytes without '=' padding. NO_WRAP is not set, so
        // Android's encoder adds a newline every 76 output characters and at the end.
        return Base64.encodeToString(value.getBytes(), Base64.NO_PADDING);
    }

    public static String[] splitUrlParams(String[] params, String url) {
        String[] paramValues = null;
        if (params != null && params.length > 0) {
            paramValues = new String[params.length];
            try {
                for (int i = 0; i < params.length; i++) {
                    // The parameter name is used as a regex in split and the value runs up to the
                    // next '&'. With "a?id=5&k=x" and {"id","k"}, the result is {"5","x"}. A
                    // missing parameter throws and is caught, which leaves that and all later
                    // entries null.
                    String preParam = url.split(params[i] + "=")[1];
                    int pos = preParam.indexOf("&");
                    if (pos == -1) {
                        pos = preParam.length();
                    }
                    paramValues[i] = preParam.substring(0, pos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return paramValues;
    }

    /**
     * 获取带有cookie的url
     *
     * @param url
     * @return
     */
    public static GlideUrl getCookiesGlide(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The header lambda is invoked when Glide requests headers, so it reads the portal's
        // cookies at load time, not when the GlideUrl is built.
        return new GlideUrl(url, () -> {
            //获取Adapter里面保存的cookies
            Map<String, String> headerMaps = new HashMap<>();
            List<Cookie> cookiesList = ParentApp.getPortalAdapter().getCookies();
            StringBuilder headCookies = new StringBuilder();
            if (cookiesList != null) {
                // Cookies are joined as "name=value;" pairs with no space; an absent cookie list
                // sends an empty Cookie header.
                for (Cookie cookie : cookiesList) {
                    headCookies.append(cookie.name());
                    headCookies.append("=");
                    headCookies.append(cookie.value());
                    headCookies.append(";");
                }
            }
            headerMaps.put("Cookie", headCookies.toString());

            return headerMaps;
        });
    }
}
