package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The smallest and largest number a reply to a notice, sub notice or question may hold.
 */
public class NumRange implements Parcelable {
    private int min;
    private int max;

    public NumRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /**
     * Read order matches writeToParcel: min, max.
     */
    protected NumRange(Parcel in) {
        min = in.readInt();
        max = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(min);
        dest.writeInt(max);
    }

    public static final Creator<NumRange> CREATOR = new Creator<NumRange>() {
        @Override
        public NumRange createFromParcel(Parcel in) {
            return new NumRange(in);
        }

        @Override
        public NumRange[] newArray(int size) {
            return new NumRange[size];
        }
    };
}
