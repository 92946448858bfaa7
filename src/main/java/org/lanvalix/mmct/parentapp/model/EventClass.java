/*
 * Describes one class linked to an event: an id, a classid, a class name, and grade names in
 * Chinese and English. It moves across Parcels as id, classid and then the three strings.
 * getGradeName chooses between the two grade names using CommonUtils.isZh().
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class EventClass implements Parcelable {
	
	public static final Creator<EventClass> CREATOR = new Creator<EventClass>() {
		@Override
		public EventClass createFromParcel(Parcel in) {
			return new EventClass(in);
		}
		
		@Override
		public EventClass[] newArray(int size) {
			return new EventClass[size];
		}
	};
	
	private int id;
	
	private String classname;
	
	private String gradecname;
	
	private String gradeename;

	private int classid;
	
	public EventClass() {
	}
	
	/**
	 * classid is not a parameter here and stays 0 until setClassid is called.
	 */
	public EventClass(int id, String classname, String gradecname, String gradeename) {
		this.id = id;
		this.classname = classname;
		this.gradecname = gradecname;
		this.gradeename = gradeename;
	}
	
	/**
	 * The field order here (id, classid, classname, gradecname, gradeename) differs from the
	 * constructor's argument order. writeToParcel uses this same order and must stay in step with
	 * it.
	 */
	protected EventClass(Parcel in) {
		this.id = in.readInt();
		this.classid = in.readInt();
		this.classname = in.readString();
		this.gradecname = in.readString();
		this.gradeename = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.classid);
		dest.writeString(this.classname);
		dest.writeString(this.gradecname);
		dest.writeString(this.gradeename);
	}
	
	/**
	 * Returns the chosen language's field as is, even when it is null; there is no fallback to the
	 * other language.
	 */
	public String getGradeName() {
	    if (CommonUtils.isZh()) {
	        return gradecname;
	    } else {
	        return gradeename;
	    }
    }
	
	public String getClassName() {
	    return classname;
    }


    public void setClassname(String classname)
    {
        this.classname = classname;
    }

    public void setGradecname(String gradecname)
    {
        this.gradecname = gradecname;
    }

    public void setGradeename(String gradeename)
    {
        this.gradeename = gradeename;
    }
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public int getClassid() {
		return classid;
	}

	public void setClassid(int classid) {
		this.classid = classid;
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
