/*
 * Holds one attendance summary (its records, percentage entries, status code, day count, category
 * and status) and carries it between Android components as a Parcelable. A Parcel stores no field
 * names, so writeToParcel and the private Parcel constructor must handle the same six values in
 * the same order.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

public class AttendanceDetail implements Parcelable {
	private List<AttendanceRecord> records;
	private List<Percentage> percentage;
	private int attendance_status_code;
	private int total_days;
	private int attendance_category_id;
	private AttendanceStatus attendance_status;

	public AttendanceDetail(List<AttendanceRecord> records,
			List<Percentage> percentage, int attendance_status_code,
			int total_days, int attendance_category_id,
			AttendanceStatus attendance_status) {
		this.records = records;
		this.percentage = percentage;
		this.attendance_status_code = attendance_status_code;
		this.total_days = total_days;
		this.attendance_category_id = attendance_category_id;
		this.attendance_status = attendance_status;
	}

	public AttendanceDetail() {}

	public List<AttendanceRecord> getRecords() {
		return records;
	}

	public void setRecords(List<AttendanceRecord> records) {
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
	 * Never returns null: a missing status, or a null or empty description for the current locale,
	 * gives an empty string.
	 */
	public String getStatusDescription() {
		if (attendance_status == null
				|| TextUtils.isEmpty(attendance_status.getDescription())) {
			return "";
		}
		return attendance_status.getDescription();
	}

	/**
	 * Reads in the exact order writeToParcel writes: two lists, three ints (status code, total
	 * days, category id), then the status. readArrayList returns ArrayList instances whose
	 * elements are rebuilt with the given class loaders.
	 */
	private AttendanceDetail(Parcel in) {
		this(in.readArrayList(AttendanceRecord.class.getClassLoader()),
				in.readArrayList(Percentage.class.getClassLoader()),
				in.readInt(), in.readInt(), in.readInt(),
				(AttendanceStatus) in.readParcelable(AttendanceStatus.class
						.getClassLoader()));
	}

	public static final Parcelable.Creator<AttendanceDetail> CREATOR = new Creator<AttendanceDetail>() {

		@Override
		public AttendanceDetail createFromParcel(Parcel source) {
			return new AttendanceDetail(source);
		}

		@Override
		public AttendanceDetail[] newArray(int size) {
			return new AttendanceDetail[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Any reordering here must be matched in the Parcel constructor, because a mismatch shifts
	 * every later value and corrupts the copy.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(records);
		dest.writeList(percentage);
		dest.writeInt(attendance_status_code);
		dest.writeInt(total_days);
		dest.writeInt(attendance_category_id);
		dest.writeParcelable(attendance_status, flags);
	}
}
