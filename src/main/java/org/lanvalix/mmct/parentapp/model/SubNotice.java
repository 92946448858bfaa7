/*
 * Holds one part of a notice: its type, body, optional flag, notice id and lists of sections,
 * options, prices, attachments and number ranges, sent between components as a Parcelable. The
 * Parcel constructor chains to the public constructor for the first four values, then reads the
 * lists in the order writeToParcel writes them. The public constructor creates four of the lists
 * empty; numRangeList stays null until addNumRangeList or a Parcel supplies it.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SubNotice implements Parcelable {

    public enum NoticeType {
        ItemQuantities, Choice, Choices, Comment, ReadOnly, Attachment
    }

    private NoticeType nType;
    private ArrayList<String> sections;
    private ArrayList<String> options;
    private ArrayList<String> prices;
    private ArrayList<Attachment> attachments;
    private String body;
    private ArrayList<NumRange> numRangeList;
    private int optional;
    private int noticeId;


    /**
     * nType is never null after this constructor, because an unknown or null name falls back to
     * ReadOnly.
     */
    public SubNotice(String nType, int noticeid, String body, int optional) {
        super();
        this.body = body;
        noticeId = noticeid;
        this.optional = optional;
        try {
            this.nType = NoticeType.valueOf(nType);
        } catch (Exception e) {
            e.printStackTrace();
            // unknown type falls back to read-only
            this.nType = NoticeType.ReadOnly;
        }
        sections = new ArrayList<>();
        options = new ArrayList<>();
        prices = new ArrayList<>();
        attachments = new ArrayList<>();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Written first and read back by this(...) as the first argument; Java evaluates arguments
        // left to right, so the reads happen in the order string, int, string, int, matching these
        // four writes.
        out.writeString(nType.name());
        out.writeInt(noticeId);
        out.writeString(body);
        out.writeInt(optional);
        // numRangeList can be null here; writeList records the null and readArrayList then returns
        // null, so the field stays null after the round trip.
        out.writeList(numRangeList);
        out.writeStringList(options);
        out.writeStringList(prices);
        out.writeStringList(sections);
    }

    public static final Parcelable.Creator<SubNotice> CREATOR
            = new Parcelable.Creator<SubNotice>() {
        public SubNotice createFromParcel(Parcel in) {
            return new SubNotice(in);
        }

        public SubNotice[] newArray(int size) {
            return new SubNotice[size];
        }
    };

    /**
     * Lists created empty by the chained constructor are then filled in place by readStringList.
     */
    private SubNotice(Parcel in) {
        this(in.readString(), in.readInt(), in.readString(), in.readInt());
        numRangeList = in.readArrayList(NumRange.class.getClassLoader());
        in.readStringList(options);
        in.readStringList(prices);
        in.readStringList(sections);
    }

    public ArrayList<String> getSections() {
        return sections;
    }

    public void setSections(ArrayList<String> sections) {
        this.sections = sections;
    }

    public void addOption(String option) {
        this.options.add(option);
    }

    public void addPrice(String price) {
        this.prices.add(price);
    }

    public NoticeType getNoticeType() {
        return nType;
    }

    public String getBody() {
        return body;
    }

    public ArrayList<String> getOptions() {
        return options;
    }

    public ArrayList<String> getPrices() {
        return prices;
    }

    public int getOptional() {
        return optional;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public void addAttachments(Attachment attachment) {
        this.attachments.add(attachment);
    }

    public ArrayList<NumRange> getNumRangeList() {
        return numRangeList;
    }

    /**
     * Creates the list on first use, since it starts as null.
     */
    public void addNumRangeList(NumRange numRange) {
        if (this.numRangeList == null) {
            this.numRangeList = new ArrayList<>();
        }
        this.numRangeList.add(numRange);
    }

    public int getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(int noticeId) {
        this.noticeId = noticeId;
    }

    @Override
    public String toString() {
        return "SubNotice [nType=" + nType + "subNoticeId=" + noticeId + ", body=" + body + ", optional=" + optional + ", options=" + options + ", prices=" + prices + ", attachments=" + attachments + ", numRangeList=" + numRangeList + "]";
    }


}
