/*
 * Carries per-notice settings (id, noticeid, max, min, a String-to-Integer map, a select method
 * and an attendance flag) and moves them across Parcels. writeToParcel and the Parcel constructor
 * use the same order: four ints, the map as a Serializable, then two ints. Changing one side
 * without the other shifts every later field.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ECAext implements Parcelable {
	
	public static final Creator<ECAext> CREATOR = new Creator<ECAext>() {
		@Override
		public ECAext createFromParcel(Parcel in) {
			return new ECAext(in);
		}
		
		@Override
		public ECAext[] newArray(int size) {
			return new ECAext[size];
		}
	};
	
	private int id;
	
	private int noticeid;
	
	private int max;
	
	private int min;
	
	/**
	 * Both the constructor and setLimitedByCategory keep the caller's map itself, and
	 * getLimitedByCategoryMap returns that same map, so edits through either side affect this
	 * object.
	 */
	private HashMap<String, Integer> limited_by_category;
	
	private int select_method;
	
	private int allow_no_attend;
	
	public ECAext() {
	}
	
	public ECAext(int id, int noticeid, int max, int min, HashMap<String, Integer> limited_by_category,
            int select_method, int allow_no_attend) {
		this.id = id;
		this.noticeid = noticeid;
		this.max = max;
		this.min = min;
		this.limited_by_category = limited_by_category;
		this.select_method = select_method;
		this.allow_no_attend = allow_no_attend;
	}
	
	public void setLimitedByCategory(HashMap<String, Integer> map) {
		limited_by_category = map;
	}
	
	public HashMap<String, Integer> getLimitedByCategoryMap() {
		return limited_by_category;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNoticeid() {
		return noticeid;
	}

	public void setNoticeid(int noticeid) {
		this.noticeid = noticeid;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getSelectMethod() {
		return select_method;
	}

	public void setSelectMethod(int select_method) {
		this.select_method = select_method;
	}

	public int getAllowNoAttend() {
		return allow_no_attend;
	}

	public void setAllowNoAttend(int allow_no_attend) {
		this.allow_no_attend = allow_no_attend;
	}

	@Override
	public String toString() {
		// The map's own toString output is wrapped in single quotes, for example
		// limited_by_category='{a=1}'.
		return "ECAext{" + "id=" + id + ", noticeid=" + noticeid + ", max=" + max
				+ ", min=" + min + ", limited_by_category='" + limited_by_category + '\''
				+ ", select_method=" + select_method + ", allow_no_attend=" + allow_no_attend + '}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.noticeid);
		dest.writeInt(this.max);
		dest.writeInt(this.min);
		// HashMap, String and Integer are all Serializable, so the whole map goes through Java
		// serialization in one value, placed between min and select_method.
		dest.writeSerializable(this.limited_by_category);
		dest.writeInt(this.select_method);
		dest.writeInt(this.allow_no_attend);
	}

	protected ECAext(Parcel in) {
		this.id = in.readInt();
		this.noticeid = in.readInt();
		this.max = in.readInt();
		this.min = in.readInt();
		// The cast is unchecked and relies on writeToParcel having written a HashMap<String,
		// Integer> at this position.
		this.limited_by_category = (HashMap<String, Integer>) in.readSerializable();
		this.select_method = in.readInt();
		this.allow_no_attend = in.readInt();
	}
}
