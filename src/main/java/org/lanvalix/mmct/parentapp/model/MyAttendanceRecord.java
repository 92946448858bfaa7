/*
 * Models one attendance record for a single date: a tap with its reader and timestamp, the
 * arrival, lunch and departure times as strings, status and reason codes with matching
 * AttendanceStatus objects, and several flags. getAttendance_timestamp derives epoch seconds from
 * the date and attendance_time strings through CommonUtils, and the two description getters turn
 * missing status objects into empty strings. writeToParcel and the private Parcel constructor
 * carry nineteen fields in one fixed order. attendance_timestamp, time_type, school_start_time and
 * leave_time are not in the parcel, so a rebuilt copy has them at their initial values.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.lanvalix.mmct.parentapp.utils.CommonUtils;

/**
 * one record of attendance month detail
 */
public class MyAttendanceRecord implements Parcelable {
    private int teacher_id;
    private long tap_timestamp;
    private String reader_name;
    private String attendance_time;
    private String lunch_start_time;
    private String lunch_end_time;
    private String depart_time;
    private int record_id;
    private boolean send_notification;
    /**
     * Starts as an empty string, but either full constructor replaces it with whatever is passed,
     * including null.
     */
    private String remark = "";

    private int attendance_status_code;
    /**
     * Both this and attendance_category_id start at -1 for records built with the no-argument
     * constructor; the full constructors and the parcel always set them explicitly.
     */
    private int reason_code = -1;
    private String date;
    /**
     * Defaults to true only for the no-argument constructor; every other path assigns it.
     */
    private boolean before_noon = true;
    private boolean no_school_day;
    private int attendance_category_id = -1;
    private boolean is_dummy = false;

    /**
     * Set only by the longer constructor, setAttendance_status or the parcel; the shorter
     * constructor leaves this and reason null.
     */
    private AttendanceStatus attendance_status;
    private AttendanceStatus reason;
    /**
     * getAttendance_timestamp does not read this field; it computes its value from date and
     * attendance_time on each call.
     */
    private long attendance_timestamp;
    private int time_type;
    /**
     * school_start_time and leave_time start as empty strings and are left out of the parcel.
     */
    private String school_start_time = "";
    private String leave_time = "";

    public MyAttendanceRecord() {
    }

    /**
     * Leaves attendance_status and reason null, so both description getters return "" until the
     * setters supply them; time_type stays 0.
     */
    public MyAttendanceRecord(int teacher_id, long tap_timestamp, String reader_name, String attendance_time, String lunch_start_time, String lunch_end_time, String depart_time, int record_id, boolean send_notification, String remark, int attendance_status_code, int reason_code, String date, boolean before_noon, boolean no_school_day, int attendance_category_id, boolean is_dummy) {
        this.teacher_id = teacher_id;
        this.tap_timestamp = tap_timestamp;
        this.reader_name = reader_name;
        this.attendance_time = attendance_time;
        this.lunch_start_time = lunch_start_time;
        this.lunch_end_time = lunch_end_time;
        this.depart_time = depart_time;
        this.record_id = record_id;
        this.send_notification = send_notification;
        this.remark = remark;
        this.attendance_status_code = attendance_status_code;
        this.reason_code = reason_code;
        this.date = date;
        this.before_noon = before_noon;
        this.no_school_day = no_school_day;
        this.attendance_category_id = attendance_category_id;
        this.is_dummy = is_dummy;
    }

    /**
     * Same as the shorter constructor plus the two status objects; the Parcel constructor
     * delegates here.
     */
    public MyAttendanceRecord(int teacher_id, long tap_timestamp, String reader_name, String attendance_time, String lunch_start_time, String lunch_end_time, String depart_time, int record_id, boolean send_notification, String remark, int attendance_status_code, int reason_code, String date, boolean before_noon, boolean no_school_day, int attendance_category_id, boolean is_dummy, AttendanceStatus attendance_status, AttendanceStatus reason) {
        this.teacher_id = teacher_id;
        this.tap_timestamp = tap_timestamp;
        this.reader_name = reader_name;
        this.attendance_time = attendance_time;
        this.lunch_start_time = lunch_start_time;
        this.lunch_end_time = lunch_end_time;
        this.depart_time = depart_time;
        this.record_id = record_id;
        this.send_notification = send_notification;
        this.remark = remark;
        this.attendance_status_code = attendance_status_code;
        this.reason_code = reason_code;
        this.date = date;
        this.before_noon = before_noon;
        this.no_school_day = no_school_day;
        this.attendance_category_id = attendance_category_id;
        this.is_dummy = is_dummy;
        this.attendance_status = attendance_status;
        this.reason = reason;
    }

    public boolean isDummy() {
        return is_dummy;
    }

    public void setIs_dummy(boolean is_dummy) {
        this.is_dummy = is_dummy;
    }

    public int getTeacher_id() {
        return teacher_id;
    }

    public void setTeacher_id(int teacher_id) {
        this.teacher_id = teacher_id;
    }

    public long getTap_timestamp() {
        return tap_timestamp;
    }

    public void setTap_timestamp(long tap_timestamp) {
        this.tap_timestamp = tap_timestamp;
    }

    public String getReader_name() {
        return reader_name;
    }

    public void setReader_name(String reader_name) {
        this.reader_name = reader_name;
    }

    public String getAttendance_time() {
        return attendance_time;
    }

    public void setAttendance_time(String attendance_time) {
        this.attendance_time = attendance_time;
    }

    public String getLunch_start_time() {
        return lunch_start_time;
    }

    public void setLunch_start_time(String lunch_start_time) {
        this.lunch_start_time = lunch_start_time;
    }

    public String getLunch_end_time() {
        return lunch_end_time;
    }

    public void setLunch_end_time(String lunch_end_time) {
        this.lunch_end_time = lunch_end_time;
    }

    public String getDepart_time() {
        return depart_time;
    }

    public void setDepart_time(String depart_time) {
        this.depart_time = depart_time;
    }

    public int getRecord_id() {
        return record_id;
    }

    public void setRecord_id(int record_id) {
        this.record_id = record_id;
    }

    public boolean isSend_notification() {
        return send_notification;
    }

    public void setSend_notification(boolean send_notification) {
        this.send_notification = send_notification;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAttendance_status_code(int attendance_status_code) {
        this.attendance_status_code = attendance_status_code;
    }

    public void setReason_code(int reason_code) {
        this.reason_code = reason_code;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isBefore_noon() {
        return before_noon;
    }

    public void setBefore_noon(boolean before_noon) {
        this.before_noon = before_noon;
    }

    public boolean isNo_school_day() {
        return no_school_day;
    }

    public void setNo_school_day(boolean no_school_day) {
        this.no_school_day = no_school_day;
    }

    public int getAttendance_category_id() {
        return attendance_category_id;
    }

    public void setAttendance_category_id(int attendance_category_id) {
        this.attendance_category_id = attendance_category_id;
    }

    public void setAttendance_status(AttendanceStatus attendance_status) {
        this.attendance_status = attendance_status;
    }

    public void setReason(AttendanceStatus reason) {
        this.reason = reason;
    }

    /**
     * Returns "" instead of null when the status or its description is missing.
     */
    public String getStatusDescription() {
        if (attendance_status != null && !TextUtils.isEmpty(attendance_status.getDescription())) {
            return attendance_status.getDescription();
        } else {
            return "";
        }
    }

    /**
     * Same rule as getStatusDescription, applied to the reason object.
     */
    public String getReasonDescription() {
        if (reason != null && !TextUtils.isEmpty(reason.getDescription())) {
            return reason.getDescription();
        } else {
            return "";
        }
    }

    /**
     * Splits date into year, month and day on '-' and attendance_time into hours, minutes and
     * seconds on ':'. For example, "08:15:30" gives 8, 15 and 30. The six numbers go to
     * CommonUtils.getTimeInMillis, and each string must split into at least three parts.
     */
    public long getAttendance_timestamp() {
        // prepare timestamp (in seconds) from date "yyyy-MM-dd" and time "HH:mm:ss"
        long timestamp = 0;
        // A null or empty date or time skips parsing and leaves timestamp at 0, so the method
        // returns 0.
        if (!TextUtils.isEmpty(attendance_time) && !TextUtils.isEmpty(date)) {
            String[] dateTokens = date.split("-");
            String[] timeTokens = attendance_time.split(":");
            try {
                timestamp = CommonUtils.getTimeInMillis(Integer.parseInt(dateTokens[0]),
                        Integer.parseInt(dateTokens[1]), Integer.parseInt(dateTokens[2]),
                        Integer.parseInt(timeTokens[0]), Integer.parseInt(timeTokens[1]),
                        Integer.parseInt(timeTokens[2]));
            } catch (NumberFormatException e) {
                // A non-numeric part also returns 0, the same value as missing input, so callers
                // cannot tell the two cases apart.
                e.printStackTrace();
                return 0;
            }
        }

        // Integer division turns milliseconds into whole seconds and drops the remainder: 1234567
        // ms becomes 1234.
        return timestamp / 1000;
    }


    public int getTime_type() {
        return time_type;
    }

    public void setTime_type(int time_type) {
        this.time_type = time_type;
    }

    public String getSchool_start_time() {
        return school_start_time;
    }

    public void setSchool_start_time(String school_start_time) {
        this.school_start_time = school_start_time;
    }

    public String getLeave_time() {
        return leave_time;
    }

    public void setLeave_time(String leave_time) {
        this.leave_time = leave_time;
    }

    /**
     * Prints the stored fields, including the ones left out of the parcel; the
     * attendance_timestamp shown is the field, not the value getAttendance_timestamp computes.
     */
    @Override
    public String toString() {
        return "MyAttendanceRecord [" +
                "teacher_id=" + teacher_id +
                ", tap_timestamp=" + tap_timestamp +
                ", reader_name=" + reader_name +
                ", attendance_time=" + attendance_time +
                ", lunch_start_time=" + lunch_start_time +
                ", lunch_end_time=" + lunch_end_time +
                ", depart_time=" + depart_time +
                ", record_id=" + record_id +
                ", send_notification=" + send_notification +
                ", remark=" + remark +
                ", attendance_status_code=" + attendance_status_code +
                ", reason_code=" + reason_code +
                ", date=" + date +
                ", before_noon=" + before_noon +
                ", no_school_day=" + no_school_day +
                ", attendance_category_id=" + attendance_category_id +
                ", is_dummy=" + is_dummy +
                ", attendance_status=" + attendance_status +
                ", reason=" + reason +
                ", attendance_timestamp=" + attendance_timestamp +
                ", time_type=" + time_type +
                ", school_start_time=" + school_start_time +
                ", leave_time=" + leave_time +
                "]";
    }

    // for Parcelable
    private MyAttendanceRecord(Parcel in) {
        // Reads in writeToParcel's order and delegates to the nineteen-argument constructor; Java
        // evaluates arguments left to right, which keeps the reads in sequence. Booleans come back
        // from single bytes as != 0, and both status objects are read with this class's loader.
        this(in.readInt(), in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readByte() != 0, in.readString(), in.readInt(), in.readInt(), in.readString(), in.readByte() != 0, in.readByte() != 0, in.readInt(), in.readByte() != 0, in.<AttendanceStatus>readParcelable(MyAttendanceRecord.class.getClassLoader()), in.<AttendanceStatus>readParcelable(MyAttendanceRecord.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(teacher_id);
        dest.writeLong(tap_timestamp);
        dest.writeString(reader_name);
        dest.writeString(attendance_time);
        dest.writeString(lunch_start_time);
        dest.writeString(lunch_end_time);
        dest.writeString(depart_time);
        dest.writeInt(record_id);
        // Each boolean is stored as one byte, 1 for true and 0 for false, to match the != 0 reads
        // in the Parcel constructor.
        dest.writeByte((byte) (send_notification ? 1 : 0));
        dest.writeString(remark);
        dest.writeInt(attendance_status_code);
        dest.writeInt(reason_code);
        dest.writeString(date);
        dest.writeByte((byte) (before_noon ? 1 : 0));
        dest.writeByte((byte) (no_school_day ? 1 : 0));
        dest.writeInt(attendance_category_id);
        dest.writeByte((byte) (is_dummy ? 1 : 0));
        // Status then reason, either of which may be null, close the parcel; any field added to it
        // must be written and read at matching positions.
        dest.writeParcelable(attendance_status, flags);
        dest.writeParcelable(reason, flags);
    }

    /**
     * Android finds this static field by name to rebuild records from a Parcel, including those
     * inside MyAttendanceDetail's records list.
     */
    public static final Creator<MyAttendanceRecord> CREATOR = new Creator<MyAttendanceRecord>() {
        @Override
        public MyAttendanceRecord createFromParcel(Parcel in) {
            return new MyAttendanceRecord(in);
        }

        @Override
        public MyAttendanceRecord[] newArray(int size) {
            return new MyAttendanceRecord[size];
        }
    };
}
