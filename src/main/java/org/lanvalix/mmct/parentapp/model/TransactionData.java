/*
 * Holds one transaction record: scode, parent account, an int type, an amount kept as text, a paid
 * time as a long and a reference id, with getters, setters and Parcelable support. The Parcel
 * constructor reads the six fields in the same order writeToParcel writes them.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionData implements Parcelable {
    private String scode;
    private String parentaccount;
    private int type;
    /**
     * Stored as a String, so the code here does no arithmetic or rounding on the amount.
     */
    private String amount;
    /**
     * Kept as a long and parcelled with writeLong and readLong, so its full 64-bit value survives
     * the round trip.
     */
    private long paid_time;
    private String reference_id;

    public TransactionData() {

    }

    public TransactionData(String scode, String parentaccount, int type, String amount, long paid_time, String reference_id) {
        this.scode = scode;
        this.parentaccount = parentaccount;
        this.type = type;
        this.amount = amount;
        this.paid_time = paid_time;
        this.reference_id = reference_id;
    }

    /**
     * Order matters: string, string, int, string, long, string; reading an int where a long was
     * written would shift every later field.
     */
    protected TransactionData(Parcel in) {
        scode = in.readString();
        parentaccount = in.readString();
        type = in.readInt();
        amount = in.readString();
        paid_time = in.readLong();
        reference_id = in.readString();
    }

    public String getScode() {
        return scode;
    }

    public void setScode(String scode) {
        this.scode = scode;
    }

    public String getParentaccount() {
        return parentaccount;
    }

    public void setParentaccount(String parentaccount) {
        this.parentaccount = parentaccount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public long getPaid_time() {
        return paid_time;
    }

    public void setPaid_time(long paid_time) {
        this.paid_time = paid_time;
    }

    public String getReference_id() {
        return reference_id;
    }

    public void setReference_id(String reference_id) {
        this.reference_id = reference_id;
    }

    @Override
    public String toString() {
        return "TransactionData{" +
                "scode='" + scode + '\'' +
                ", parentaccount='" + parentaccount + '\'' +
                ", type=" + type +
                ", amount='" + amount + '\'' +
                ", paid_time=" + paid_time +
                ", reference_id='" + reference_id + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any new field must be added here and in the Parcel constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scode);
        dest.writeString(parentaccount);
        dest.writeInt(type);
        dest.writeString(amount);
        dest.writeLong(paid_time);
        dest.writeString(reference_id);
    }

    public static final Creator<TransactionData> CREATOR = new Creator<TransactionData>() {
        @Override
        public TransactionData createFromParcel(Parcel in) {
            return new TransactionData(in);
        }

        @Override
        public TransactionData[] newArray(int size) {
            return new TransactionData[size];
        }
    };

}
