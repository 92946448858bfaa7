/*
 * Stores a note, an attachment, a local path and an int notify value, and moves them across
 * Parcels as three strings followed by one int. CREATOR feeds the reads straight into the
 * four-argument constructor.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EventNote implements Parcelable {
	
	public static final Parcelable.Creator<EventNote> CREATOR = new Parcelable.Creator<EventNote>() {
		public EventNote createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the three readString calls fill note,
			// attachment and localPath in the order writeToParcel wrote them, followed by notify.
			return new EventNote(in.readString(), in.readString(), in.readString(), in.readInt());
		}
		
		public EventNote[] newArray(int size) {
			return new EventNote[size];
		}
	};
	
	private String note;
	
	private String attachment;
	
	private String localPath;

	/**
	 * -1 is the default for the field, and the no-argument constructor sets it again.
	 */
	private int notify = -1;
	
	/**
	 * note and attachment start as empty strings, but localPath stays null.
	 */
	public EventNote() {
		super();
		this.note = "";
		this.attachment = "";
		this.notify = -1;
	}
	
	public EventNote(String note, String attachment, String localPath, int notify)
	{
		super();
		this.note = note;
		this.attachment = attachment;
		this.localPath = localPath;
		this.notify = notify;
	}
	
	public String getNote()
	{
		return note;
	}
	
	public void setNote(String note)
	{
		this.note = note;
	}
	
	public String getAttachment()
	{
		return attachment;
	}
	
	public void setAttachment(String attachment)
	{
		this.attachment = attachment;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getNotify()
	{
		return notify;
	}
	
	public void setNotify(int notify)
	{
		this.notify = notify;
	}

	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.note);
		dest.writeString(this.attachment);
		dest.writeString(this.localPath);
		dest.writeInt(this.notify);
	}
}
