/*
 * Holds one timetable slot: its class, day number, start and end times, and subject names in
 * Chinese and English, passed between Android components as a Parcelable. The display helpers turn
 * the day number into a localized weekday string and the seconds values into 12-hour text.
 * getSubjectname picks a name by locale.
 */
package org.lanvalix.mmct.parentapp.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pccw.hktedu.parentapp.R;

import java.util.Locale;

public class ScheduleData implements Parcelable{
    private int id;
    private int classid;
    private int nthday;
    private int timestart;
    private int timeend;
    private String subjectname;
    private String ename;
    public ScheduleData() {

    }

    public ScheduleData(int id, int classid, int nthday, int timestart, int timeend, String subjectname, String ename) {
        this.id = id;
        this.classid = classid;
        this.nthday = nthday;
        this.timestart = timestart;
        this.timeend = timeend;
        this.subjectname = subjectname;
        this.ename = ename;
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

    public int getNthday() {
        return nthday;
    }

    public void setNthday(int nthday) {
        this.nthday = nthday;
    }

    public int getTimestart() {
        return timestart;
    }

    public void setTimestart(int timestart) {
        this.timestart = timestart;
    }

    public int getTimeend() {
        return timeend;
    }

    public void setTimeend(int timeend) {
        this.timeend = timeend;
    }

    /**
     * Returns the Chinese name field when the default locale's language is "zh", and ename
     * otherwise. setSubjectname writes only the Chinese field, so a value set there is not what
     * other locales read.
     */
    public String getSubjectname() {
        String subjectname;
        if(Locale.getDefault().getLanguage().equals("zh"))
            subjectname = this.subjectname;
        else
            subjectname = this.ename;
        return subjectname;
    }

    public void setSubjectname(String subjectname) {
        this.subjectname = subjectname;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public String getDisplayDayOfWeek(Context context){
        String day = "";

        // Maps 1 to Monday through 7 to Sunday using string resources. Any other value, including
        // 0, leaves day as "".
        switch (nthday){
            case 1:
                day = context.getResources().getString(R.string.hint_event_monday);
                break;
            case 2:
                day = context.getResources().getString(R.string.hint_event_tuesday);
                break;
            case 3:
                day = context.getResources().getString(R.string.hint_event_wednesday);
                break;
            case 4:
                day = context.getResources().getString(R.string.hint_event_thursday);
                break;
            case 5:
                day = context.getResources().getString(R.string.hint_event_friday);
                break;
            case 6:
                day = context.getResources().getString(R.string.hint_event_saturday);
                break;
            case 7:
                day = context.getResources().getString(R.string.hint_event_sunday);
                break;
        }

        return day;
    }

    public String getDisplayTimeStart(){
        return getDisplayTime(timestart);
    }

    public String getDisplayTimeEnd(){
        return getDisplayTime(timeend);
    }

    // timePoint is seconds since midnight
    private String getDisplayTime(int timePoint){
        StringBuilder stringBuilder = new StringBuilder();
        // Seconds beyond whole minutes are dropped. For 49500, hour is 13 and min is 45, giving
        // "1:45 PM". 0 gives "12:00 AM" and 43200 gives "12:00 PM", because an hour % 12 of 0 is
        // shown as 12.
        int hour = timePoint/3600;
        int min = timePoint%3600/60;
        stringBuilder.append(hour % 12 == 0 ? 12 : hour % 12).append(":");
        // Both cases below 10 pad to two digits, so 7 minutes prints as "07".
        if(min==0){
            stringBuilder.append("00");
        }else if(min<10){
            stringBuilder.append("0").append(min);
        }else {
            stringBuilder.append(min);
        }
        stringBuilder.append(" ");
        // Values of 86400 or more give an hour of 24 or higher, which still prints as PM using
        // hour % 12.
        if(hour>=12){
            stringBuilder.append("PM");
        }else {
            stringBuilder.append("AM");
        }

        return stringBuilder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(classid);
        dest.writeInt(nthday);
        dest.writeInt(timestart);
        dest.writeInt(timeend);
        dest.writeString(subjectname);
        dest.writeString(ename);
    }

    public static final Parcelable.Creator<ScheduleData> CREATOR = new Parcelable.Creator<ScheduleData>(){
        @Override
        public ScheduleData createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the five readInt calls fill id, classid,
            // nthday, timestart and timeend in the order writeToParcel wrote them. The Chinese
            // name is read next, then the English name.
            return new ScheduleData(source.readInt(), source.readInt(), source.readInt(), source.readInt(), source.readInt(),
                    source.readString(), source.readString());
        }

        @Override
        public ScheduleData[] newArray(int size) {
            return new ScheduleData[size];
        }
    };
}
