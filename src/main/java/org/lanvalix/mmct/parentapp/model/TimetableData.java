/*
 * Holds one timetable entry: two item names, start and end dates, start and end times, and a list
 * of EventClass entries, sent between components as a Parcelable. getItemName and the display-time
 * methods all read the default locale's language on each call, so their output follows the current
 * device setting. The Parcel constructor mirrors writeToParcel field for field, ending with the
 * typed class list.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Locale;

import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class TimetableData implements Parcelable {
    private String item_ename;
    private String item_cname;
    private int timetable_startdate;
    private int timetable_enddate;
    private int starttime;
    private int endtime;
    /**
     * Kept as a list of EventClass and parcelled as a typed list through EventClass.CREATOR, so
     * EventClass must itself be Parcelable.
     */
    private List<EventClass> class_info;

    public TimetableData() {
    }

    public TimetableData(String item_ename, String item_cname, int timetable_startdate, int timetable_enddate, int starttime, int endtime, List<EventClass> class_info) {
        this.item_ename = item_ename;
        this.item_cname = item_cname;
        this.timetable_startdate = timetable_startdate;
        this.timetable_enddate = timetable_enddate;
        this.starttime = starttime;
        this.endtime = endtime;
        this.class_info = class_info;
    }


    /**
     * A null class_info written by writeTypedList is read back as null by createTypedArrayList.
     */
    protected TimetableData(Parcel in) {
        item_ename = in.readString();
        item_cname = in.readString();
        timetable_startdate = in.readInt();
        timetable_enddate = in.readInt();
        starttime = in.readInt();
        endtime = in.readInt();
        class_info = in.createTypedArrayList(EventClass.CREATOR);
    }

    /**
     * Returns item_cname when the language is "zh" and item_ename otherwise.
     */
    public String getItemName() {
        String curLang = Locale.getDefault().getLanguage();
        return "zh".equals(curLang) ? item_cname : item_ename;
    }

    public void setItem_ename(String item_ename) {
        this.item_ename = item_ename;
    }

    public void setItem_cname(String item_cname) {
        this.item_cname = item_cname;
    }

    public int getTimetable_startdate() {
        return timetable_startdate;
    }

    public void setTimetable_startdate(int timetable_startdate) {
        this.timetable_startdate = timetable_startdate;
    }

    public int getTimetable_enddate() {
        return timetable_enddate;
    }

    public void setTimetable_enddate(int timetable_enddate) {
        this.timetable_enddate = timetable_enddate;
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

    public List<EventClass> getClass_info() {
        return class_info;
    }

    public void setClass_info(List<EventClass> class_info) {
        this.class_info = class_info;
    }

    public String getDisplayTimeStart(){
        return getDisplayTime(starttime);
    }

    public String getDisplayTimeEnd(){
        return getDisplayTime(endtime);
    }

    /**
     * Chooses CommonUtils.timeFormatZh for "zh" and CommonUtils.timeFormat for every other
     * language, then formats the int time with CommonUtils.getDateFormat; the same helper serves
     * both start and end.
     */
    private String getDisplayTime(int time){
        String curLang = Locale.getDefault().getLanguage();
        return CommonUtils.getDateFormat(("zh".equals(curLang))?CommonUtils.timeFormatZh:CommonUtils.timeFormat, time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(item_ename);
        dest.writeString(item_cname);
        dest.writeInt(timetable_startdate);
        dest.writeInt(timetable_enddate);
        dest.writeInt(starttime);
        dest.writeInt(endtime);
        dest.writeTypedList(class_info);
    }

    public static final Creator<TimetableData> CREATOR = new Creator<TimetableData>() {
        @Override
        public TimetableData createFromParcel(Parcel in) {
            return new TimetableData(in);
        }

        @Override
        public TimetableData[] newArray(int size) {
            return new TimetableData[size];
        }
    };


}
