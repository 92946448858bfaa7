/*
 * Holds one attendance summary entry, made of its day records, a percentage list, three integer
 * fields and an AttendanceStatus, and lets it be passed between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor handle the same six fields in the
 * same order, and CREATOR sends unmarshalling to that constructor. getStatusDescription is the
 * only derived value, and it turns a missing status or description into an empty string.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

/**
 * data fields of each attendance date
 */
public class MyAttendanceDetail implements Parcelable {
    /**
     * Written with writeList and read back with readArrayList, so after a parcel round trip this
     * is an ArrayList whatever List type was set; each MyAttendanceRecord goes through Parcel's
     * generic value writing as a Parcelable.
     */
    private List<MyAttendanceRecord> records;
    private List<Percentage> percentage;

    private int attendance_status_code;
    private int total_days;
    private int attendance_category_id;

    private AttendanceStatus attendance_status;

    public MyAttendanceDetail() {
    }

    public MyAttendanceDetail(List<MyAttendanceRecord> records, List<Percentage> percentage, int attendance_status_code, int total_days, int attendance_category_id, AttendanceStatus attendance_status) {
        this.records = records;
        this.percentage = percentage;
        this.attendance_status_code = attendance_status_code;
        this.total_days = total_days;
        this.attendance_category_id = attendance_category_id;
        this.attendance_status = attendance_status;
    }

    public List<MyAttendanceRecord> getRecords() {
        return records;
    }

    public void setRecords(List<MyAttendanceRecord> records) {
        this.records = records;
    }

    public List<Percentage> getPercentage() {
        return percentage;
    }

    public void setPercentage(List<Percentage> percentage) {
        this.percentage = percentage;
    }

    public void setAttendance_status_code(int attendance_status_code) {
        this.attendance_status_code = attendance_status_code;
    }

    public int getTotal_days() {
        return total_days;
    }

    public void setTotal_days(int total_days) {
        this.total_days = total_days;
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

    /**
     * Never returns null: a null status and a null or empty description both yield "", so callers
     * can show the result directly.
     */
    public String getStatusDescription() {
        if (attendance_status != null && !TextUtils.isEmpty(attendance_status.getDescription())) {
            return attendance_status.getDescription();
        } else {
            return "";
        }
    }

    // for Parcelable
    private MyAttendanceDetail(Parcel in) {
        // Reads the values in exactly the order writeToParcel writes them: records, percentage,
        // the three ints, then the status. Reordering either side without the other makes each
        // later read pick up the wrong field.
        this(in.readArrayList(MyAttendanceRecord.class.getClassLoader()),
                in.readArrayList(Percentage.class.getClassLoader()),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.<AttendanceStatus>readParcelable(AttendanceStatus.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(records);
        dest.writeList(percentage);
        dest.writeInt(attendance_status_code);
        dest.writeInt(total_days);
        dest.writeInt(attendance_category_id);
        // writeParcelable records the class name before the contents, so a null status is written
        // and read back as null.
        dest.writeParcelable(attendance_status, flags);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<MyAttendanceDetail> CREATOR = new Creator<MyAttendanceDetail>() {
        @Override
        public MyAttendanceDetail createFromParcel(Parcel in) {
            return new MyAttendanceDetail(in);
        }

        @Override
        public MyAttendanceDetail[] newArray(int size) {
            return new MyAttendanceDetail[size];
        }
    };
}
