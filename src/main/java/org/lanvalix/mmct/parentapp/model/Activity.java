package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One entry of the Activities tab (GetActivities). timestart and timeduration are in seconds.
 * Activities sort by their start time.
 */
public class Activity implements Parcelable, Comparable<Activity> {

    /**
     * The kind of activity, taken from the type string. Any type other than school, class or
     * course counts as personal.
     */
    public enum ActivityType {
        SCHOOL, CLASS, COURSE, PERSONAL
    }

    private int id;
    private String name;
    private String description;    // null when the server sends none
    private String type;
    private long timestart;
    private long timeduration;

    public Activity(int id, String name, String description, String type, long timestart, long timeduration) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.timestart = timestart;
        this.timeduration = timeduration;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ActivityType getActivityType() {
        if ("school".equalsIgnoreCase(type)) {
            return ActivityType.SCHOOL;
        } else if ("class".equalsIgnoreCase(type)) {
            return ActivityType.CLASS;
        } else if ("course".equalsIgnoreCase(type)) {
            return ActivityType.COURSE;
        }
        return ActivityType.PERSONAL;
    }

    /**
     * Start and end time with their dates, as DateTimeUtils.getTimeString gives them.
     */
    public String getTimeString() {
        return DateTimeUtils.getTimeString(timestart, timeduration);
    }

    /**
     * {month, day-of-month} of the start; an activity that began before today shows today.
     */
    public String[] getDateStrings() {
        return DateTimeUtils.getDateStrings(timestart);
    }

    @Override
    public int compareTo(Activity another) {  // sort by start time
        return Long.compare(timestart, another.timestart);
    }

    /**
     * Equal when every field is equal, so an activity read back from a parcel matches the one in
     * the list it was taken from.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Activity)) {
            return false;
        }
        Activity another = (Activity) o;
        return id == another.id && timestart == another.timestart && timeduration == another.timeduration
                && Objects.equals(name, another.name) && Objects.equals(description, another.description)
                && Objects.equals(type, another.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, timestart, timeduration, name, description, type);
    }

    /**
     * Read order matches writeToParcel.
     */
    protected Activity(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        type = in.readString();
        timestart = in.readLong();
        timeduration = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeLong(timestart);
        dest.writeLong(timeduration);
    }

    public static final Creator<Activity> CREATOR = new Creator<Activity>() {
        @Override
        public Activity createFromParcel(Parcel in) {
            return new Activity(in);
        }

        @Override
        public Activity[] newArray(int size) {
            return new Activity[size];
        }
    };
}
