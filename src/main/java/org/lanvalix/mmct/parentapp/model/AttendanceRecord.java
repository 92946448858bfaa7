/*
 * Models one attendance entry for a student on a date (tap time, reader, arrival, lunch and
 * departure times, status and reason) and sends it between Android components as a Parcelable.
 * Times and the date are kept as strings, and getAttendance_timestamp turns them into a number
 * through CommonUtils. Status and reason each carry two-language text, and the description getters
 * reduce each to one non-null string for the current locale. The Parcel constructor and
 * writeToParcel must stay in step, field for field.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class AttendanceRecord implements Parcelable {
	private long attendance_timestamp;
	private int student_id;
	private long tap_timestamp;
	private String reader_name;
	private String attendance_time;
	private String lunch_start_time;
	private String lunch_end_time;
	private String depart_time;
	private int record_id;
	private boolean send_notification;
	/**
	 * Empty rather than null for records made with the no-argument constructor; the other
	 * constructors overwrite it with whatever is passed, including null.
	 */
	private String remark = "";
	private int attendance_status_code;

	/**
	 * Starts at -1 rather than 0 for records made with the no-argument constructor; the
	 * constructors and setReason_code replace it.
	 */
	private int reason_code = -1;
	private String date;
	private boolean before_noon = true;
	private boolean no_school_day;
	/**
	 * Also starts at -1 until a constructor or setter supplies a value.
	 */
	private int attendance_category_id = -1;
	private boolean is_dummy = false;

	/**
	 * Both status and reason use AttendanceStatus, which holds only the two descriptions; the
	 * numeric codes are kept separately in attendance_status_code and reason_code.
	 */
	private AttendanceStatus attendance_status;
	private AttendanceStatus reason;

	public boolean isDummy() {
		return is_dummy;
	}


    public void setIs_dummy(boolean is_dummy) {
		this.is_dummy = is_dummy;
	}

	/**
	 * Full constructor that the Parcel constructor calls; its parameter order is the read order
	 * there.
	 */
	public AttendanceRecord(int student_id, long tap_timestamp,
			String reader_name, String attendance_time,
			String lunch_start_time, String lunch_end_time, String depart_time,
			int record_id, boolean send_notification, String remark,
			int attendance_status_code, int reason_code, String date,
			boolean before_noon, boolean no_school_day,
			int attendance_category_id, boolean is_dummy,
			AttendanceStatus attendance_status, AttendanceStatus reason) {
		this.student_id = student_id;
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

	public AttendanceRecord() {
		super();
	}

	/**
	 * Same as the full constructor but leaves attendance_status and reason null, so both
	 * description getters return an empty string until the setters are called.
	 */
	public AttendanceRecord(int student_id, long tap_timestamp,
			String reader_name, String attendance_time,
			String lunch_start_time, String lunch_end_time, String depart_time,
			int record_id, boolean send_notification, String remark,
			int attendance_status_code, int reason_code, String date,
			boolean before_noon, boolean no_school_day,
			int attendance_category_id, boolean is_dummy) {
		this.student_id = student_id;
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

	public int getStudent_id() {
		return student_id;
	}

	public void setStudent_id(int student_id) {
		this.student_id = student_id;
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
	 * Returns an empty string, never null, when no status is set or its description for the
	 * current locale is null or empty.
	 */
	public String getStatusDescription() {
		if (attendance_status == null
				|| TextUtils.isEmpty(attendance_status.getDescription())) {
			return "";
		}
		return attendance_status.getDescription();
	}

	/**
	 * Same rule as getStatusDescription, applied to reason.
	 */
	public String getReasonDescription() {
		if (reason == null || TextUtils.isEmpty(reason.getDescription())) {
			return "";
		}
		return reason.getDescription();
	}

	/**
	 * Computed from the date and attendance_time strings rather than from a stored field. The date
	 * must be year-month-day separated by '-', and attendance_time hour:minute:second separated by
	 * ':'. A null or empty string on either side, or any non-numeric part, gives 0.
	 */
	public long getAttendance_timestamp() {
		long timestamp = 0;
		if (TextUtils.isEmpty(attendance_time) || TextUtils.isEmpty(date)) {
			return 0;
		}
		// For example the time 08:15:30 splits into 8, 15 and 30. The month is passed on as
		// written, with no adjustment here.
		String[] date_values = date.split("-");
		String[] time_values = attendance_time.split(":");
		try {
			int year = Integer.parseInt(date_values[0]);
			int month = Integer.parseInt(date_values[1]);
			int day = Integer.parseInt(date_values[2]);
			int hour = Integer.parseInt(time_values[0]);
			int minute = Integer.parseInt(time_values[1]);
			int second = Integer.parseInt(time_values[2]);
			timestamp = CommonUtils.getTimeInMillis(year, month, day, hour,
					minute, second);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}

		// Integer division drops the remainder, so a returned 5999 becomes 5.
		return timestamp / 1000;
	}

	@Override
	public String toString() {
		return "AttendanceRecord [student_id=" + student_id
				+ ", tap_timestamp=" + tap_timestamp + ", reader_name="
				+ reader_name + ", attendance_time=" + attendance_time
				+ ", lunch_start_time=" + lunch_start_time
				+ ", lunch_end_time=" + lunch_end_time + ", depart_time="
				+ depart_time + ", record_id=" + record_id
				+ ", send_notification=" + send_notification + ", remark="
				+ remark + ", attendance_status_code=" + attendance_status_code
				+ ", reason_code=" + reason_code + ", date=" + date
				+ ", before_noon=" + before_noon + ", no_school_day="
				+ no_school_day + ", attendance_category_id="
				+ attendance_category_id + ", is_dummy=" + is_dummy
				+ ", attendance_status=" + attendance_status + ", reason="
				+ reason + ", attendance_timestamp=" + attendance_timestamp + "]";
	}

	/**
	 * Reads in writeToParcel's order and passes everything to the full constructor. Booleans are
	 * read as single bytes, where any non-zero value means true, and both nested statuses are
	 * rebuilt with this class's loader.
	 */
	private AttendanceRecord(Parcel in) {
		this(in.readInt(), in.readLong(), in.readString(), in.readString(),
				in.readString(), in.readString(), in.readString(), in.readInt(),
				in.readByte() != 0, in.readString(), in.readInt(),
				in.readInt(), in.readString(), in.readByte() != 0,
				in.readByte() != 0, in.readInt(), in.readByte() != 0,
				(AttendanceStatus) in.readParcelable(AttendanceRecord.class
						.getClassLoader()),
				(AttendanceStatus) in.readParcelable(AttendanceRecord.class
						.getClassLoader()));
	}

	public static final Parcelable.Creator<AttendanceRecord> CREATOR = new Creator<AttendanceRecord>() {

		@Override
		public AttendanceRecord createFromParcel(Parcel source) {
			return new AttendanceRecord(source);
		}

		@Override
		public AttendanceRecord[] newArray(int size) {
			return new AttendanceRecord[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This field order is the contract with the Parcel constructor: 17 plain values, then status,
	 * then reason. A new field must be added at the same position on both sides.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(student_id);
		dest.writeLong(tap_timestamp);
		dest.writeString(reader_name);
		dest.writeString(attendance_time);
		dest.writeString(lunch_start_time);
		dest.writeString(lunch_end_time);
		dest.writeString(depart_time);
		dest.writeInt(record_id);
		// send_notification, before_noon and no_school_day are each written as one byte, 1 for
		// true and 0 for false.
		dest.writeByte((byte) (send_notification ? 1 : 0));
		dest.writeString(remark);
		dest.writeInt(attendance_status_code);
		dest.writeInt(reason_code);
		dest.writeString(date);
		dest.writeByte((byte) (before_noon ? 1 : 0));
		dest.writeByte((byte) (no_school_day ? 1 : 0));
		dest.writeInt(attendance_category_id);
		dest.writeInt((byte) (is_dummy ? 1 : 0));
		// writeParcelable records the class name ahead of the data so readParcelable can rebuild
		// it, and a null status is written as a null marker that reads back as null.
		dest.writeParcelable(attendance_status, flags);
		dest.writeParcelable(reason, flags);
	}
}
