/*
 * Holds one question of a section, with its type, text, lists of prices, attachments, subsections,
 * options and number ranges, and can be sent between Android components as a Parcelable. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, so the two must
 * be changed together. Both the string-taking constructor and the Parcel constructor turn a type
 * name into SectionQuestionType and use Feedback when the name does not match. List fields start
 * as empty ArrayLists, so getters return an empty list rather than null unless a setter or the
 * Parcel supplies null.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SectionQuestion implements Parcelable {

    private int id;
    private int sectionid;
    private int seq;
    /**
     * Set from a string by Enum.valueOf, so the text must match a constant name exactly, including
     * case: "Choice" works, "choice" becomes Feedback.
     */
    private SectionQuestionType qtype;
    private String content;
    private List<String> prices = new ArrayList<>();
    private List<Attachment> attachments = new ArrayList<>();
    private int payment;
    private int optional;
    private List<String> subsections = new ArrayList<>();
    private List<String> options = new ArrayList<>();
    private List<NumRange> numrange = new ArrayList<>();

    public SectionQuestion() {
    }

    /**
     * An unknown or null type string makes valueOf throw; the exception is caught, its stack trace
     * printed, and the type set to Feedback, so construction never fails on the type.
     */
    public SectionQuestion(int id, int sectionid, int seq, String qtype, String content, int payment, int optional) {
        this.id = id;
        this.sectionid = sectionid;
        this.seq = seq;
        try {
            this.qtype = SectionQuestionType.valueOf(qtype);
        } catch (Exception e) {
            e.printStackTrace();
            this.qtype = SectionQuestionType.Feedback;
        }

        this.content = content;
        this.payment = payment;
        this.optional = optional;
    }


    /**
     * Reads in the same order as writeToParcel: three ints, the type name, content, prices,
     * attachments, two ints, subsections, options, numrange. A type written as null makes valueOf
     * throw NullPointerException, which is caught and gives Feedback.
     */
    protected SectionQuestion(Parcel in) {
        id = in.readInt();
        sectionid = in.readInt();
        seq = in.readInt();
        try {
            qtype = SectionQuestionType.valueOf(in.readString());
        } catch (Exception e) {
            e.printStackTrace();
            qtype = SectionQuestionType.Feedback;
        }
        content = in.readString();
        // readStringList fills the existing prices list in place, which is why prices is created
        // at declaration, before this constructor runs.
        in.readStringList(prices);
        attachments = in.readArrayList(Attachment.class.getClassLoader());
        payment = in.readInt();
        optional = in.readInt();
        // Subsections are read with SectionData's class loader; the entries written by writeList
        // here are strings.
        subsections = in.readArrayList(SectionData.class.getClassLoader());
        // options, like prices, is filled in place and relies on its field initializer.
        in.readStringList(options);
        numrange = in.readArrayList(NumRange.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(sectionid);
        dest.writeInt(seq);
        // A null qtype is written as a null string; on reading it back, it becomes Feedback.
        dest.writeString(qtype == null ? null : qtype.name());
        dest.writeString(content);
        dest.writeStringList(prices);
        dest.writeList(attachments);
        dest.writeInt(payment);
        dest.writeInt(optional);
        dest.writeList(subsections);
        dest.writeStringList(options);
        dest.writeList(numrange);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SectionQuestion> CREATOR = new Creator<SectionQuestion>() {
        @Override
        public SectionQuestion createFromParcel(Parcel in) {
            return new SectionQuestion(in);
        }

        @Override
        public SectionQuestion[] newArray(int size) {
            return new SectionQuestion[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSectionid() {
        return sectionid;
    }

    public void setSectionid(int sectionid) {
        this.sectionid = sectionid;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public SectionQuestionType getQtype() {
        return qtype;
    }

    public void setQtype(SectionQuestionType qtype) {
        this.qtype = qtype;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getPrices() {
        return prices;
    }

    /**
     * Takes an ArrayList even though the field and getter use List.
     */
    public void setPrices(ArrayList<String> prices) {
        this.prices = prices;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public int getPayment() {
        return payment;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public int getOptional() {
        return optional;
    }

    public void setOptional(int optional) {
        this.optional = optional;
    }

    public List<String> getSubsections() {
        return subsections;
    }

    public void setSubsections(List<String> subsections) {
        this.subsections = subsections;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public List<NumRange> getNumrange() {
        return numrange;
    }

    public void setNumrange(List<NumRange> numrange) {
        this.numrange = numrange;
    }

    /**
     * Constant names are the exact strings the constructors accept; renaming one changes which
     * incoming type strings are recognised.
     */
    public enum SectionQuestionType {
        ItemSet,
        Feedback,
        Choice,
        Choices,
        Attachment
    }


    @Override
    public String toString() {
        return "SectionQuestion{" +
                "id=" + id +
                ", sectionid=" + sectionid +
                ", seq=" + seq +
                ", qtype='" + qtype + '\'' +
                ", content='" + content + '\'' +
                ", prices=" + prices +
                ", attachments=" + attachments +
                ", payment=" + payment +
                ", optional=" + optional +
                ", subsections=" + subsections +
                ", options=" + options +
                ", numrange=" + numrange +
                '}';
    }
}
