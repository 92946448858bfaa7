/*
 * Holds one notice section: its ids, parent section and type, two timestamps and a list of
 * SectionQuestion items, passed between Android components as a Parcelable. The Parcel constructor
 * and writeToParcel must handle the fields in the same order: five ints, two longs, then the list.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SectionData implements Parcelable {
    private int id;
    private int noticeid;
    private int noticeextid;
    private int parentsectionid;
    private int parentntype;
    private long lastmodified;
    private long timecreated;

    private ArrayList<SectionQuestion> question;

    public  SectionData() {

    }

    /**
     * Stores the caller's question list itself rather than a copy, so later edits to that list
     * show through getQuestion.
     */
    public SectionData(int id, int noticeid, int noticeextid, int parentsectionid, int parentntype, long lastmodified, long timecreated, ArrayList<SectionQuestion> question) {
        this.id = id;
        this.noticeid = noticeid;
        this.noticeextid = noticeextid;
        this.parentsectionid = parentsectionid;
        this.parentntype = parentntype;
        this.lastmodified = lastmodified;
        this.timecreated = timecreated;
        this.question = question;
    }

    protected SectionData(Parcel in) {
        id = in.readInt();
        noticeid = in.readInt();
        noticeextid = in.readInt();
        parentsectionid = in.readInt();
        parentntype = in.readInt();
        lastmodified = in.readLong();
        timecreated = in.readLong();
        // readArrayList needs SectionQuestion's class loader to rebuild the elements. It returns
        // an untyped list that is assigned to the typed field, and a list written as null reads
        // back as null.
        question = in.readArrayList(SectionQuestion.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(noticeid);
        dest.writeInt(noticeextid);
        dest.writeInt(parentsectionid);
        dest.writeInt(parentntype);
        dest.writeLong(lastmodified);
        dest.writeLong(timecreated);
        // writeList writes each element with Parcel.writeValue, so every SectionQuestion must be a
        // type a Parcel can hold, such as a Parcelable.
        dest.writeList(question);
    }

    /**
     * Android looks up this public static CREATOR to rebuild instances; it delegates to the
     * protected Parcel constructor.
     */
    public static final Creator<SectionData> CREATOR = new Creator<SectionData>() {
        @Override
        public SectionData createFromParcel(Parcel in) {
            return new SectionData(in);
        }

        @Override
        public SectionData[] newArray(int size) {
            return new SectionData[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNoticeid() {
        return noticeid;
    }

    public void setNoticeid(int noticeid) {
        this.noticeid = noticeid;
    }

    public int getNoticeextid() {
        return noticeextid;
    }

    public void setNoticeextid(int noticeextid) {
        this.noticeextid = noticeextid;
    }

    public int getParentsectionid() {
        return parentsectionid;
    }

    public void setParentsectionid(int parentsectionid) {
        this.parentsectionid = parentsectionid;
    }

    public int getParentntype() {
        return parentntype;
    }

    public void setParentntype(int parentntype) {
        this.parentntype = parentntype;
    }

    public long getLastmodified() {
        return lastmodified;
    }

    public void setLastmodified(long lastmodified) {
        this.lastmodified = lastmodified;
    }

    public long getTimecreated() {
        return timecreated;
    }

    public void setTimecreated(long timecreated) {
        this.timecreated = timecreated;
    }

    public ArrayList<SectionQuestion> getQuestion() {
        return question;
    }

    public void setQuestion(ArrayList<SectionQuestion> question) {
        this.question = question;
    }

    @Override
    public String toString() {
        // Appends the question list through its toString, so each question's own toString appears
        // in the output.
        return "SectionData{" +
                "id=" + id +
                ", noticeid=" + noticeid +
                ", noticeextid=" + noticeextid +
                ", parentsectionid=" + parentsectionid +
                ", parentntype=" + parentntype +
                ", lastmodified=" + lastmodified +
                ", timecreated=" + timecreated +
                ", question=" + question +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
