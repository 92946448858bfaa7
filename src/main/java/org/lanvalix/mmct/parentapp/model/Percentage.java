/*
 * Pairs a percentage with a reason code, a colour string and an AttendanceStatus, and travels
 * between Android components as a Parcelable.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Percentage implements Parcelable{
    private int reason_code;
    private String colour_code;
    private float percentage;
    private AttendanceStatus reason;

    public Percentage() {
    }

    public Percentage(int reason_code, String colour_code, float percentage, AttendanceStatus reason) {
        this.reason_code = reason_code;
        this.colour_code = colour_code;
        this.percentage = percentage;
        this.reason = reason;
    }

    /**
     * Returns "" rather than null when no reason is set or its description is empty.
     */
    public String getReasonDecription(){
        String description = "";
        if(reason != null && !TextUtils.isEmpty(reason.getDescription())){
            description = reason.getDescription();
        }
        return description;
    }
    public void setReason_code(int reason_code) {
        this.reason_code = reason_code;
    }

    public String getColour_code() {
        return colour_code;
    }

    public void setColour_code(String colour_code) {
        this.colour_code = colour_code;
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    public void setReason(AttendanceStatus reason) {
        this.reason = reason;
    }



    /**
     * Android looks up this public static field, which must be named CREATOR, to rebuild instances
     * from a Parcel.
     */
    public static final Parcelable.Creator<Percentage> CREATOR = new Parcelable.Creator<Percentage>() {

        @Override
        public Percentage createFromParcel(Parcel in) {
            return new Percentage(in);
        }

        @Override
        public Percentage[] newArray(int size) {
            return new Percentage[size];
        }
    };

    /**
     * Reads an int, a string, a float and then a parcelable, in exactly the order writeToParcel
     * writes them. Changing one side without the other misaligns every later field.
     */
    private Percentage(Parcel in) {
        this(in.readInt(), in.readString(), in.readFloat(), (AttendanceStatus)in.readParcelable(AttendanceStatus.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reason_code);
        dest.writeString(colour_code);
        dest.writeFloat(percentage);
        dest.writeParcelable(reason, flags);
    }

}
