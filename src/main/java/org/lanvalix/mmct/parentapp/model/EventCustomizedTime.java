/*
 * Holds two string lists, e_detail_time and c_detail_time, and moves them across Parcels in that
 * order. writeStringList writes them and createStringArrayList reads them back, so the Parcel
 * constructor must read in the same order. Event parcels this object as its last value.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class EventCustomizedTime implements Parcelable{
    public static final Parcelable.Creator<EventCustomizedTime> CREATOR = new Parcelable.Creator<EventCustomizedTime>() {
        @Override
        public EventCustomizedTime createFromParcel(Parcel parcel) {
            return new EventCustomizedTime(parcel);
        }

        @Override
        public EventCustomizedTime[] newArray(int size) {
            return new EventCustomizedTime[size];
        }
    };

    private List<String> e_detail_time;
    private List<String> c_detail_time;

    /**
     * Leaves both lists null until the setters are called.
     */
    public EventCustomizedTime() {
    }

    protected EventCustomizedTime(Parcel parcel) {
        // A list written as null by writeStringList comes back as null here rather than as an
        // empty list.
        e_detail_time = parcel.createStringArrayList();
        c_detail_time = parcel.createStringArrayList();
    }

    public List<String> getE_detail_time() {
        return e_detail_time;
    }

    public void setE_detail_time(List<String> e_detail_time) {
        this.e_detail_time = e_detail_time;
    }

    public List<String> getC_detail_time() {
        return c_detail_time;
    }

    public void setC_detail_time(List<String> c_detail_time) {
        this.c_detail_time = c_detail_time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(e_detail_time);
        parcel.writeStringList(c_detail_time);
    }
}
