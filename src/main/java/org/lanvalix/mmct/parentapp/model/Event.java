/*
 * Holds one calendar event and carries it across Parcels. An event has names in two languages, a
 * description, int times, a type string, a recurrence rule, a whole-day flag, a venue, a class
 * list, exclusion settings and an optional EventCustomizedTime. getName(Context) and
 * getEventCycleDrawable turn the type into a display name and a small coloured dot, using app
 * resources and the colour list from ParentApp. writeToParcel and the Parcel constructor handle
 * eighteen values in one fixed order that must stay matched.
 */
package org.lanvalix.mmct.parentapp.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class Event implements Parcelable {
	
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
		
		@Override
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}
	};
	
	private int id;
	
	private String cname;
	
	private String name;
	
	private String description;
	
	private int timestart;
	
	private int displaytimestart;
	
	private int timeend;
	
	private String type;
	
	private String rrule;
	
	private int iswholeday;
	
	private String uhubfileid;
	
	private String venue;
	
	private List<EventClass> classinfo;
	
	private int excludeholiday;

	private String excludeholidaydates;

	private String excludedates;

	/**
	 * Not set by the long constructor. It is only filled by setCustomizedTime or when
	 * unparcelling, so it may be null.
	 */
	private EventCustomizedTime customized_time;

	/**
	 * Kept as an int. hasNote() treats only 1 as true, so 0 (the default) and any other value mean
	 * no note.
	 */
	private int hasNote;
	
	public Event() {
	}
	
	public Event(int id, String cname, String name, String description, int timestart, int displaytimestart,
            int timeend, String type, String rrule, int iswholeday, String uhubfileid, String venue, int hasNote,
            List<EventClass> classinfo, int excludeholiday, String excludeholidaydates, String excludedates) {
		this.id = id;
		this.cname = cname;
		this.name = name;
		this.description = description;
		this.timestart = timestart;
		this.displaytimestart = displaytimestart;
		this.timeend = timeend;
		this.type = type;
		this.rrule = rrule;
		this.iswholeday = iswholeday;
		this.uhubfileid = uhubfileid;
		this.venue = venue;
		this.hasNote = hasNote;
		this.classinfo = classinfo;
		this.excludeholiday = excludeholiday;
		this.excludeholidaydates = excludeholidaydates;
		this.excludedates = excludedates;
	}
	
	/**
	 * type must be non-null, and the string array must have at least seven entries. Only when type
	 * equals the entry at index 6 and the default language is "zh" is the Chinese name returned.
	 * Every other type gets name in any locale.
	 */
	public String getName(Context context) {
		String[] eventTypeNames = context.getResources().getStringArray(R.array.event_type_array);
		if (type.equals(eventTypeNames[6]) && "zh".equals(Locale.getDefault().getLanguage()))
		{
			return cname;
		}
		else {
			return name;
		}
	}
	
	/**
	 * Returns a new drawable on every call. With a null type it is left without shape, size or
	 * colour. Otherwise it is an 8dp oval, and the loop does not break, so if several entries
	 * share this type the last match sets the colour. With no match, no colour is set.
	 */
	public Drawable getEventCycleDrawable(Context context) {
		GradientDrawable drawable = new GradientDrawable();
		if (type != null) {
			drawable.setShape(GradientDrawable.OVAL);
			drawable.setSize(CommonUtils.dp2px(context, 8), CommonUtils.dp2px(context, 8));
			ArrayList<EventColor> list = ParentApp.getInstance().getEventColorList(true);
			for (int i = 0; i < list.size(); i++) {
				if (type.equals(list.get(i).getEventType())) {
					// getColor on the entry is used as a colour resource id, which Resources
					// resolves to the actual colour.
					drawable.setColor(context.getResources().getColor(list.get(i).getColor()));
				}
			}
		}
		return drawable;
	}
	
	protected Event(Parcel in) {
		this.id = in.readInt();
		this.cname = in.readString();
		this.name = in.readString();
		this.description = in.readString();
		this.timestart = in.readInt();
		this.displaytimestart = in.readInt();
		this.timeend = in.readInt();
		this.type = in.readString();
		this.rrule = in.readString();
		this.iswholeday = in.readInt();
		this.uhubfileid = in.readString();
		this.venue = in.readString();
		this.hasNote = in.readInt();
		// Rebuilt with EventClass.CREATOR, which mirrors the writeTypedList call in writeToParcel.
		this.classinfo = in.createTypedArrayList(EventClass.CREATOR);
		this.excludeholiday = in.readInt();
		this.excludeholidaydates = in.readString();
		this.excludedates = in.readString();
		// Read last because writeToParcel writes it last. Parcel's writeParcelable and
		// readParcelable carry a null value through, so events without a customized time survive
		// the round trip.
		this.customized_time = in.readParcelable(EventCustomizedTime.class.getClassLoader());
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public String getCname() {
		return cname;
	}
	
	public void setCname(String cname) {
		this.cname = cname;
	}
	
	/**
	 * Returns the same field as getName(). Only getName(Context) may return cname instead.
	 */
	public String getEname() {
		return name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public int getTimestart() {
		return timestart;
	}
	
	public void setTimestart(int timestart) {
		this.timestart = timestart;
	}
	
	public int getDisplaytimestart() {
		return displaytimestart;
	}
	
	/**
	 * Returns the same type field as getType.
	 */
	public String getDisplayType()
	{
		return type;
	}

	public void setDisplaytimestart(int displaytimestart) {
		this.displaytimestart = displaytimestart;
	}
	
	public int getTimeend() {
		return timeend;
	}
	
	public void setTimeend(int timeend) {
		this.timeend = timeend;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getRrule() {
		return rrule;
	}
	
	public void setRrule(String rrule) {
		this.rrule = rrule;
	}
	
	public int getIswholeday() {
		return iswholeday;
	}
	
	public void setIswholeday(int iswholeday) {
		this.iswholeday = iswholeday;
	}
	
	public String getUhubfileid() {
		return uhubfileid;
	}
	
	public void setUhubfileid(String uhubfileid) {
		this.uhubfileid = uhubfileid;
	}
	
	public String getVenue() {
		return venue;
	}
	
	public void setVenue(String venue) {
		this.venue = venue;
	}

	public void setHasNote(int hasNote)
	{
		this.hasNote = hasNote;
	}

	public int getExcludeholiday() {
		return excludeholiday;
	}

	public String getExcludeholidaydates() {
		return excludeholidaydates;
	}

	public String getExcludedates() {
		return excludedates;
	}

	/**
	 * Splits on commas, so "a,b" gives {"a","b"}. String.split drops trailing empty pieces, so
	 * "a,b," also gives {"a","b"}. A null or empty field yields a zero-length array rather than
	 * {""}.
	 */
	public String[] getExcludeHolidayDatesArray() {
		if (!TextUtils.isEmpty(excludeholidaydates)) {
			return excludeholidaydates.split(",");
		} else {
			return new String[0];
		}
	}

	/**
	 * Same splitting and empty-input rules as getExcludeHolidayDatesArray, applied to
	 * excludedates.
	 */
	public String[] getExcludeDatesArray() {
		if (!TextUtils.isEmpty(excludedates)) {
			return excludedates.split(",");
		} else {
			return new String[0];
		}
	}

	public void setExcludeholiday(int excludeholiday) {
		this.excludeholiday = excludeholiday;
	}

	public void setExcludeholidaydates(String excludeholidaydates) {
		this.excludeholidaydates = excludeholidaydates;
	}

	public void setExcludedates(String excludedates) {
		this.excludedates = excludedates;
	}

	public EventCustomizedTime getCustomizedTime() {
		return customized_time;
	}

	public void setCustomizedTime(EventCustomizedTime customized_time) {
		this.customized_time = customized_time;
	}

	public boolean hasNote() {
		return hasNote == 1;
	}

	public List<EventClass> getClassinfo() {
		return classinfo;
	}

	public void setClassinfo(List<EventClass> classinfo) {
		this.classinfo = classinfo;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.cname);
		dest.writeString(this.name);
		dest.writeString(this.description);
		dest.writeInt(this.timestart);
		dest.writeInt(this.displaytimestart);
		dest.writeInt(this.timeend);
		dest.writeString(this.type);
		dest.writeString(this.rrule);
		dest.writeInt(this.iswholeday);
		dest.writeString(this.uhubfileid);
		dest.writeString(this.venue);
		dest.writeInt(this.hasNote);
		dest.writeTypedList(this.classinfo);
		dest.writeInt(this.excludeholiday);
		dest.writeString(this.excludeholidaydates);
		dest.writeString(this.excludedates);
		dest.writeParcelable(this.customized_time, flags);
	}
}
