/*
 * Holds one schedule slot for an activity: start and end date and time as ints plus an rrule
 * string. It is parcelled inside ExtraCurriculumActivity's typed list. The Parcel constructor
 * reads the five fields in the same order that writeToParcel writes them (starttime, startdate,
 * rrule, endtime, enddate), so the two must always change together.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtraCurriculumActivityDatetime implements Parcelable {
    private int starttime;
    private int startdate;

    private String rrule;

    private int endtime;
    private int enddate;

    public ExtraCurriculumActivityDatetime() {
    }

    /**
     * Stores the values as given, with no check that the end comes after the start.
     */
    public ExtraCurriculumActivityDatetime(int starttime, int startdate, String rrule, int endtime, int enddate) {
        this.starttime = starttime;
        this.startdate = startdate;
        this.rrule = rrule;
        this.endtime = endtime;
        this.enddate = enddate;
    }

    /**
     * Order must match writeToParcel exactly. Four of the five fields are ints, so swapping two
     * int reads would not fail; it would silently mix start and end values.
     */
    protected ExtraCurriculumActivityDatetime(Parcel in) {
        starttime = in.readInt();
        startdate = in.readInt();
        rrule = in.readString();
        endtime = in.readInt();
        enddate = in.readInt();
    }

    public static final Creator<ExtraCurriculumActivityDatetime> CREATOR = new Creator<ExtraCurriculumActivityDatetime>() {
        @Override
        public ExtraCurriculumActivityDatetime createFromParcel(Parcel in) {
            return new ExtraCurriculumActivityDatetime(in);
        }

        @Override
        public ExtraCurriculumActivityDatetime[] newArray(int size) {
            return new ExtraCurriculumActivityDatetime[size];
        }
    };

    public int getStarttime() {
        return starttime;
    }

    public void setStarttime(int starttime) {
        this.starttime = starttime;
    }

    public int getStartdate() {
        return startdate;
    }

    public void setStartdate(int startdate) {
        this.startdate = startdate;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public int getEndtime() {
        return endtime;
    }

    public void setEndtime(int endtime) {
        this.endtime = endtime;
    }

    public int getEnddate() {
        return enddate;
    }

    public void setEnddate(int enddate) {
        this.enddate = enddate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(starttime);
        dest.writeInt(startdate);
        dest.writeString(rrule);
        dest.writeInt(endtime);
        dest.writeInt(enddate);
    }
}
