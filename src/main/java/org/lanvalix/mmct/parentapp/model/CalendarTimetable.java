/*
 * Holds a start value, an end value and a list of timetable entries, and moves them between
 * components as a Parcelable. The Parcel constructor reads start_time, end_time and then the list,
 * in the order writeToParcel writes them.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CalendarTimetable implements Parcelable {
	private int start_time;
	private int end_time;
	private ArrayList<TimetableData> timetable_data;

	public CalendarTimetable(int start_time, int end_time,
			ArrayList<TimetableData> timetable_data) {
		super();
		this.start_time = start_time;
		this.end_time = end_time;
		this.timetable_data = timetable_data;
	}

	public CalendarTimetable() {
		super();
	}

	protected CalendarTimetable(Parcel in) {
		start_time = in.readInt();
		end_time = in.readInt();
		// readArrayList returns an ArrayList, which matches the field type. The TimetableData
		// class loader lets the elements be rebuilt, and a null list written by writeList reads
		// back as null.
		timetable_data = in.readArrayList(TimetableData.class.getClassLoader());
	}

	public static final Creator<CalendarTimetable> CREATOR = new Creator<CalendarTimetable>() {
		@Override
		public CalendarTimetable createFromParcel(Parcel in) {
			return new CalendarTimetable(in);
		}

		@Override
		public CalendarTimetable[] newArray(int size) {
			return new CalendarTimetable[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(start_time);
		dest.writeInt(end_time);
		dest.writeList(timetable_data);
	}

	public int getStart_time() {
		return start_time;
	}

	public void setStart_time(int start_time) {
		this.start_time = start_time;
	}

	public int getEnd_time() {
		return end_time;
	}

	public void setEnd_time(int end_time) {
		this.end_time = end_time;
	}

	public ArrayList<TimetableData> getTimetable_data() {
		return timetable_data;
	}

	public void setTimetable_data(ArrayList<TimetableData> timetable_data) {
		this.timetable_data = timetable_data;
	}
}
