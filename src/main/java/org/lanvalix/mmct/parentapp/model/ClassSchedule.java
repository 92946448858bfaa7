/*
 * Holds one class schedule entry (semester id, a day-of-week value, start and end time ints, and a
 * list of ScheduleData) and carries it across Android Parcels. writeToParcel writes the four ints
 * and then the list, and CREATOR reads them back in the same order through the five-argument
 * constructor, so the two sides must change together.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ClassSchedule implements Parcelable {
	
	public static final Parcelable.Creator<ClassSchedule> CREATOR = new Parcelable.Creator<ClassSchedule>() {
		
		@Override
		public ClassSchedule[] newArray(int size) {
			return new ClassSchedule[size];
		}
		
		@Override
		public ClassSchedule createFromParcel(Parcel parcel) {
			// Java evaluates arguments left to right, so the four readInt calls fill semesterid,
			// daysofweek, starttime and endtime in the order writeToParcel wrote them;
			// ScheduleData's class loader lets readArrayList rebuild the list items.
			ClassSchedule classSchedule = new ClassSchedule(parcel.readInt(), parcel.readInt(), parcel.readInt(),
			        parcel.readInt(), parcel.readArrayList(ScheduleData.class.getClassLoader()));
			return classSchedule;
		}
	};
	
	private int semesterid;
	
	private int daysofweek;
	
	private int starttime;
	
	private int endtime;
	
	/**
	 * The constructor and setData store the caller's list itself, and getData hands back that same
	 * list, so edits through either side affect this object.
	 */
	private ArrayList<ScheduleData> data;
	
	public ClassSchedule() {
	}
	
	public ClassSchedule(int semesterid, int daysofweek, int starttime, int endtime,
			ArrayList<ScheduleData> data) {
		this.semesterid = semesterid;
		this.daysofweek = daysofweek;
		this.starttime = starttime;
		this.endtime = endtime;
		this.data = data;
	}

	public int getSemesterid() {
		return semesterid;
	}

	public void setSemesterid(int semesterid) {
		this.semesterid = semesterid;
	}

	public int getDaysofweek() {
		return daysofweek;
	}

	public void setDaysofweek(int daysofweek) {
		this.daysofweek = daysofweek;
	}

	public ArrayList<ScheduleData> getData() {
		return data;
	}
	
	public int getStarttime() {
		return starttime;
	}

	public void setStarttime(int starttime) {
		this.starttime = starttime;
	}

	public int getEndtime() {
		return endtime;
	}

	public void setEndtime(int endtime) {
		this.endtime = endtime;
	}

	public void setData(ArrayList<ScheduleData> data) {
		this.data = data;
	}

	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(this.semesterid);
		parcel.writeInt(this.daysofweek);
		parcel.writeInt(this.starttime);
		parcel.writeInt(this.endtime);
		// The list is written last because CREATOR reads it as the fifth constructor argument,
		// after the four ints.
		parcel.writeList(this.data);
	}
}
