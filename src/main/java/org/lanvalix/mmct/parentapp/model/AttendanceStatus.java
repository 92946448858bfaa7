/*
 * Holds a two-language description, used for both attendance status and reason, chooses the text
 * by device language and passes it between components as a Parcelable.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class AttendanceStatus implements Parcelable {
	private String cdesc;
	private String desc;

	public AttendanceStatus() {
		super();
	}

	public AttendanceStatus(String cdesc, String desc) {
		super();
		this.cdesc = cdesc;
		this.desc = desc;
	}

	/**
	 * Only the language code is compared, so any zh locale gets cdesc and every other language
	 * gets desc. The locale is read again on each call, so the result follows locale changes.
	 */
	public String getDescription() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (language.equals("zh")) {
			return getCdesc();
		} else {
			return getDesc();
		}
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCdesc() {
		return cdesc;
	}

	public void setCdesc(String cdesc) {
		this.cdesc = cdesc;
	}

	/**
	 * Reads cdesc then desc, matching both writeToParcel and the constructor's parameter order.
	 */
	private AttendanceStatus(Parcel in) {
		this(in.readString(), in.readString());
	}

	public static final Parcelable.Creator<AttendanceStatus> CREATOR = new Creator<AttendanceStatus>() {

		@Override
		public AttendanceStatus[] newArray(int size) {
			return new AttendanceStatus[size];
		}

		@Override
		public AttendanceStatus createFromParcel(Parcel source) {
			return new AttendanceStatus(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cdesc);
		dest.writeString(desc);
	}
}
