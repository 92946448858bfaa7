/*
 * Shared static values for the app: intent extra keys, payment result and error codes, feature
 * permission strings, activity request codes, tab title and icon resources, file and download
 * settings, and time spans. Nothing here has behavior; each member is a static field read by other
 * classes, such as DownloadService and DownHandler, which pass download progress through Bundles
 * under the download keys near the end.
 */
package org.lanvalix.mmct.parentapp.utils;

import com.pccw.hktedu.parentapp.R;

public class Constants {

    public static final String VALUE_ANDROID_PLATFORM = "android";

    // store type of File upload
    public static final String FILE_UPLOAD_DEFAULT_NAME = "attach";
    /**
     * Upload size cap in bytes: 5 * 1024 * 1024 = 5,242,880 (5 MiB), computed in int arithmetic
     * well below the int limit.
     */
    public static final int UPLOAD_FILE_SIZE_LIMIT = 5 * 1024 * 1024;

    //store code of login verify user
    public static final String CODE_VERIFY_USER_NORMAL = "1";
    public static final String CODE_VERIFY_USER_GOOGLE = "2";
    public static final String CODE_VERIFY_USER_NOT_EXIST = "3";

    /**
     * Rate type selectors, 0 for attendance rate and 1 for on-time rate, plain ints so callers can
     * switch on them.
     */
    public static final int TYPE_ATTENDANCE_RATE = 0;
    public static final int TYPE_ON_TIME_RATE = 1;

    //define for html view
    public static final String WEB_VIEW_MIME_TYPE = "text/html; charset=utf-8";
    /**
     * Names base64 as the encoding for HTML paired with WEB_VIEW_MIME_TYPE, so HTML passed with
     * this pair is expected as base64 text rather than raw markup.
     */
    public static final String WEB_VIEW_ENCODING = "base64";

    // Bundle key for intent
    public static final String KEY_ITEM_ID = "key.item.id";
    /**
     * Extras are matched by exact string, so sender and receiver must use the same constant, and
     * each value must stay unique across this list or two extras would overwrite each other in one
     * Bundle.
     */
    public static final String KEY_SEMESTER_ID = "key.semester.id";
    public static final String KEY_STUDENG_ID = "key.studeng.id";
    public static final String KEY_START_TIME = "key.start.time";
    public static final String KEY_END_TIME = "key.end.time";
    public static final String KEY_ATTENDANCE_RECORD = "key.attendance.record";
    public static final String KEY_NEWS = "key.news";
    public static final String KEY_NOTICE = "key.notice";
    public static final String KEY_CALENDAR = "key.calendar";
    public static final String KEY_MODE_INDEX = "key.mode.index";
    public static final String KEY_ACTIVITY_ID = "key.activity.id";
    public static final String KEY_DISPLAY_INFO_BUTTON = "key.display.info.button";
    public static final String KEY_DISPLAY_SLIDESHOW_BUTTON = "key.display.slideshow.button";
    public static final String KEY_SHOW_PAGER_INDICATOR = "key.show.pager.indicator";
    /**
     * Unlike most keys here these two use a "video.setting." prefix, and the cellular one keeps a
     * capital C, so look them up through the constant rather than retyping the string.
     */
    public static final String KEY_VIDEO_QUALITY = "video.setting.quality";
    public static final String KEY_VIDEO_ENABLE_CELLULAR = "video.setting.Cellular";
    public static final String KEY_SID = "key.sid";
    public static final String KEY_EXTRA_ACTIVITY = "key.extra.activity";
    public static final String KEY_EXTRA_ACTIVITY_FAVORITY = "key.extra.activity.favority";
    public static final String KEY_RATE_TYPE = "key.rate_type";
    public static final String KEY_IS_MESSAGE_ITEM = "key.is.message.item";
    public static final String KEY_QUESTION_ID = "key.question.id";
    public static final String KEY_CHILD = "key.child";
    public static final String KEY_ADD_ACCOUNT_TYPE = "key.add.account.type";
    public static final String KEY_NEW_HOMEWORK = "key.new.homework";
    public static final String KEY_DATE_TYPE = "key.date.type";
    public static final String KEY_MY_ATTENDANCE_RECORD = "key.my.attendance.record";
    public static final String KEY_EVENT_NOTE = "key.event.note";
    public static final String KEY_CALENDAR_TIME_TABLE = "key.calendar.time.table";
    public static final String KEY_CALENDAR_EVENT = "key.calendar.event";
    public static final String KEY_ATTENDANCE_DAYS = "key.attendance.days";
    public static final String KEY_SCHOOL_DAYS = "key.school.days";
    /**
     * This key uses underscores instead of the dots used by the keys around it.
     */
    public static final String KEY_CALENDAR_CLICK_DATE = "key_calendar_click_date";
    public static final String KEY_URL = "key.url";
    public static final String KEY_DISPLAY_VIDEO = "key.display.video";
    public static final String KEY_DOWNLOAD_URL = "key.download.url";
    public static final String KEY_VIDEO_DESCRIPTION = "key.video.description";
    public static final String KEY_SHOULD_SHOW_CONTROL_PANEL = "key.should.show.control.panel";
    public static final String KEY_OPERATION = "key.operation";
    public static final String KEY_IGNORE_DOWNLOAD_RIGHT = "key.ignore.download.right";
    public static final String KEY_MEDIA_LIST = "key.media.list";
    public static final String KEY_MENU_SELECTED_POSITION = "key.menu.selected.position";
    public static final String KEY_DISPLAY_NAME = "key.display.name";
    public static final String KEY_SCHOOL_CODE = "key.school.code";
    public static final String KEY_DISPLAY_WIDTH = "key.display.width";
    public static final String KEY_DISPLAY_HEIGHT = "key.display.height";
    public static final String KEY_DISPLAY_RESOLUTION = "key.display.resolution";
    public static final String KEY_TAKE_PHOTO_URL = "key.take.photo.url";
    public static final String KEY_CURRENT_TIME = "key.current.time";
    public static final String KEY_SHOULD_SET_COOKIES = "key.should.set.cookies";
    public static final String KEY_ITEM_POSITION = "key.item.position";
    public static final String KEY_MODE_NOTICE_SINGLE = "key.mode.notice.single";
    public static final String KEY_DOWNLOAD_RIGHT = "key.download.right";

    /* TNG BEGIN */
    public static final int TNG_ERROR_CODE_AMOUNT_NOT_EQUAL = 1013;
    /**
     * Integer codes in two bands: 1001 to 1999 (1090 included) for account, token, notice, school
     * and database errors, and 2001 to 2999 for payment errors, with 1999 and 2999 as the
     * catch-all codes by their names; they are not listed in numeric order.
     */
    public static final int TNG_ERROR_CODE_USER_HAS_ALREADY_REGISTERED = 1001;
    public static final int TNG_ERROR_CODE_NO_TOKEN_ASSOCIATED = 1003;
    public static final int TNG_ERROR_CODE_TOKEN_HAS_ASSOCIATED = 1002;
    public static final int TNG_ERROR_CODE_UNKNOW_CLMS_SIDE_ERROR = 1999;
    public static final int TNG_ERROR_CODE_INVALID_NOTICE_ID = 1007;
    public static final int TNG_ERROR_CODE_APIUSERNAME_PASSWORD_INCORRECT = 1008;
    public static final int TNG_ERROR_CODE_SCHOOL_NOT_REGISTER = 1009;
    public static final int TNG_ERROR_CODE_DB_CONNECTION_ERROR = 1090;

    public static final int TNG_ERROR_CODE_PAYMENT_TIMEOUT = 2001;
    public static final int TNG_ERROR_CODE_INSUFFICIENT_AMOUNT = 2002;
    public static final int TNG_ERROR_CODE_ACCOUNT_INVALID = 2003;
    public static final int TNG_ERROR_CODE_OTHER = 2999;
    /* TNG END */

    /* Alipay BEGIN */
    public static final int ALIPAY_PAYMENT_CODE_TRADE_FINISHED = 2;
    /**
     * Payment status codes run from 1 to 14 with no gaps; TRADE_SUCCESS is 1 although it is listed
     * after 2 to 5, so match by constant, not by position in this list.
     */
    public static final int ALIPAY_PAYMENT_CODE_WAIT_BUYER_PAY = 3;
    public static final int ALIPAY_PAYMENT_CODE_TRADE_CLOSED = 4;
    public static final int ALIPAY_PAYMENT_CODE_TRADE_PENDING = 5;
    public static final int ALIPAY_PAYMENT_CODE_TRADE_SUCCESS = 1;
    public static final int ALIPAY_PAYMENT_CODE_QUERY_ERROR = 6;
    public static final int ALIPAY_PAYMENT_CODE_TRANSACTION_INFO_ERROR = 7;
    public static final int ALIPAY_PAYMENT_CODE_TRADE_NOT_EXIST = 8;
    public static final int ALIPAY_PAYMENT_CODE_INTERNET_ERROR = 9;
    public static final int ALIPAY_PAYMENT_CODE_MERCHANT_ERROR = 10;
    public static final int ALIPAY_PAYMENT_CODE_TRANSACTION_ERROR = 11;
    public static final int ALIPAY_PAYMENT_CODE_INFO_NOT_MATCH = 12;
    public static final int ALIPAY_PAYMENT_CODE_RSA_ERROR = 13;
    public static final int ALIPAY_PAYMENT_CODE_DB_ERROR = 14;
    /* Alipay END */

    public static final int MESSAGE_CENTRE_MESSAGE_READED = 0;
    /**
     * Read flag values: 0 means read and 1 means unread.
     */
    public static final int MESSAGE_CENTRE_MESSAGE_UNREAD = 1;

    public static final String TAG = "HKTE_SMART_SCHOOL";

    /**
     * Tab title string resources, indexed 0 to 10 by the trailing comments; entries pair by index
     * with TITLE_TAB_ICON_RESOURCE_ARRAY, so keep both arrays the same length and order when a tab
     * is added or moved.
     */
    public static int[] TITLE_TAB_TEXT_RESOURCE_ARRAY = new int[]{
            R.string.title_activities, //0
            R.string.title_timetable,//1
            R.string.title_homework_list,//2
            R.string.title_school_news,//3
            R.string.title_teacher_attendancerr,//4
            R.string.title_notices,//5
            R.string.title_school_channel,//6
            R.string.title_message_centre, //7
            R.string.title_setting, //8
            R.string.title_logout, //9
            R.string.title_teacher_self_attendance //10
    };
    /**
     * Eleven tab icons in the same order as the titles; most are selector_ drawables, while index
     * 1 and index 9 use ic_ drawables.
     */
    public static int[] TITLE_TAB_ICON_RESOURCE_ARRAY = new int[]{
            R.drawable.selector_tab_calendar,//0
            R.drawable.ic_tab_calendar,//1
            R.drawable.selector_tab_homework,//2
            R.drawable.selector_tab_school_news,//3
            R.drawable.selector_tab_attendance,//4
            R.drawable.selector_tab_notice,//5
            R.drawable.selector_tab_school_channel,//6
            R.drawable.selector_tab_message_centre, //7
            R.drawable.selector_tab_setting, //8
            R.drawable.ic_tab_logout, //9
            R.drawable.selector_tab_my_attendance, //10
    };

    /**
     * Request codes for activities started for a result; each must differ from the others handled
     * by the same screen, since the result callback tells them apart only by this number.
     */
    public static final int REQUEST_CODE_EXTRA_ACTIVITY_DETAIL = 1005;
    public static final int REQUEST_CODE_ADD_ACCOUNT = 1006;
    public static final int REQUEST_CODE_CREATE_NOTE = 1007;
    /**
     * Operation kinds, 1 for favorite and 2 for apply; they form their own set and are not request
     * codes, even though they sit among them.
     */
    public static final int SET_EXTRA_ACTIVITY_FAVORITE = 1;
    public static final int SET_EXTRA_ACTIVITY_APPLY = 2;
    /**
     * Photo and note request codes use the 10001 to 10004 range, apart from the 1005 to 1007 codes
     * above.
     */
    public static final int REQUEST_CODE_PICK_PHOTO = 10001;
    public static final int REQUEST_CODE_TAKE_PHOTO = 10002;
    public static final int REQUEST_CODE_EVENT_CREATE_NOTE = 10003;
    public static final int REQUEST_CODE_EVENT_EDIT_NOTE = 10004;

    /**
     * Feature permission identifiers as plain strings; several values differ from the constant
     * name, for example PERMISSION_NOTICE is "parent_app" and PERMISSION_EATTENDANCE is "eattend",
     * so compare against the constant, not a string guessed from the name.
     */
    public static final String PERMISSION_PPS = "pps";
    public static final String PERMISSION_HOMEWORK = "homework";
    public static final String PERMISSION_EATTENDANCE = "eattend";
    public static final String PERMISSION_MESSAGE_CENTRE = "msg_centre";
    public static final String PERMISSION_TEACHER_EATTENDANCE = "staff_attend";
    public static final String PERMISSION_ALIPAY = "alipay";
    public static final String PERMISSION_SCHOOL_NEWS = "news";
    public static final String PERMISSION_NOTICE = "parent_app";
    public static final String PERMISSION_GOOGLE_OWN = "google_own";
    public static final String PERMISSION_CAMPUS_TV = "campus_tv";
    public static final String PERMISSION_STUDENT_ACTIVITIES = "student_activities";
    public static final String PERMISSION_ACTIVITY = "activity";
    public static final String PERMISSION_TAPNGO = "tapngo";

    /**
     * Path fragments that begin with a slash, so they are appended to a base directory without
     * adding a separator.
     */
    public static final String PATH_CAMPUSTV = "/campustv";
    public static final String PATH_FILEDOWNLOAD = "/filedownload";
    public static final String PATH_CLOUD_ROOT = "/SPACE/CLOUD/uHub Share";

    //define for download
    public static final String CLOSEVIEW = "download close view";
    /**
     * Bundle keys for download messages: DownloadService.sendMsg writes DOWNLOADFIZETOTALSIZE with
     * the init state, DOWNLOADFIZESIZE with each progress update, DOWNLOADFIZEPATH with finish or
     * exist, and CLOSEVIEW whenever its close-view value is nonzero; DownHandler reads
     * DOWNLOADFIZEPATH back.
     */
    public static final String DOWNLOADFIZEPATH = "download file path";
    public static final String DOWNLOADFIZESIZE = "download file size";
    public static final String DOWNLOADFIZETOTALSIZE = "download file total size";
    public static final String DOWNLOADFIZEEXISTS = "download file exists";

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, small enough that the int product
     * does not overflow before it is widened to long.
     */
    public static final long DAY_TIME_IN_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * Unlike DAY_TIME_IN_MILLIS this is in seconds, not milliseconds: 31 * 24 * 60 * 60 =
     * 2,678,400, the length of a 31-day month.
     */
    public static final long MONTH_TOTAL_TIME = 31 * 24 * 60 * 60;
}
