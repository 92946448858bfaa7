/*
 * Carries one answer to a notice as a single string, an int array or a string array. It can also
 * hold a comment, time, payment amounts, transaction status and data, and nested lists of
 * sub-notice and section replies. Constructors chain through the one-argument forms, so each sets
 * at most one answer form. The class is Parcelable: writeToParcel and the Parcel constructor must
 * list fields in the same order, and the nested lists recurse through CREATOR.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * NoticeReply encapsulates all the possible types of notice reply content.
 */
public class NoticeReply implements Parcelable {
    /**
     * For alphanumeric reply
     */
	private String replyString = null;
	/**
	 * No constructor sets more than one of replyString, replyIntegers and replyStrings; the others
	 * stay null unless a setter fills them.
	 */
	private int[] replyIntegers = null;
	private String[] replyStrings = null;

	/**
	 * Not written to the parcel, so a copy rebuilt from a Parcel has this as null.
	 */
	private Object[] replyObjects = null;
	// The comment that is attached to a reply
	private String comment = null;

    /**
     * Sub notice information from the server
     */
    private ArrayList<NoticeReply> subNoticesReply;

    /**
     * For section reply from the server
     */
    private ArrayList<NoticeReply> sectionReply;

    /**
     * qid, sectionId and subNoticeId are set only through setters or the parcel, never by a
     * constructor.
     */
    private int qid;
    private int sectionId;
    private int subNoticeId;
	
	// The time to reply the notice
	private long time;
	
	/**
	 * amount comes from the six-argument constructors; amountWithoutExtraSubsidy comes only from
	 * its setter or the parcel.
	 */
	private double amount = 0.0;
    private double amountWithoutExtraSubsidy = 0.0;

    private int transactionStatus;
	private String remark;

    private TransactionData transactionData;

	public NoticeReply() {}
	
	/**
	 * Varargs form: new NoticeReply(1, 2) stores the array {1, 2}.
	 */
	public NoticeReply(int... replyIntegers) {
		this.replyIntegers = replyIntegers;
	}

    public NoticeReply(int[] replyIntegers, String comment) {
        this(replyIntegers);
        this.comment = comment;
    }

	public NoticeReply(int[] replyIntegers, String comment, long time) {
		this(replyIntegers);
		this.comment = comment;
		this.time = time;
	}
	
	/**
	 * Sets amount, transactionStatus and remark along with the int answers, comment and time.
	 */
	public NoticeReply(int[] replyIntegers, String comment, long time, double amount, int transactionStatus, String remark) {
		this(replyIntegers);
		this.comment = comment;
		this.time = time;
		this.amount = amount;
        this.transactionStatus = transactionStatus;
		this.remark = remark;
	}
	
	/**
	 * Java prefers fixed-arity overloads, so new NoticeReply("a") uses the single-string
	 * constructor, and new NoticeReply("a", "b") sets replyString "a" with comment "b". Only three
	 * or more separate strings, or an explicit array, reach this one.
	 */
	public NoticeReply(String... replyStrings) {
		this.replyStrings = replyStrings;
	}
	
	public NoticeReply(String[] replyStrings, String comment) {
		this(replyStrings);
		this.comment = comment;
	}
	
	public NoticeReply(String[] replyStrings, String comment, long time, double amount, int transactionStatus, String remark) {
		this(replyStrings);
		this.comment = comment;
		this.time = time;
		this.amount = amount;
        this.transactionStatus = transactionStatus;
        this.remark = remark;
	}
	
	public NoticeReply(String replyString) {
		this.replyString = replyString;
	}
	
	public NoticeReply(String replyString, String comment) {
		this(replyString);
		this.comment = comment;
	}
	
	public NoticeReply(String replyString, String comment, long time) {
		this(replyString);
		this.comment = comment;
		this.time = time;
	}
	
	public NoticeReply(String replyString, String comment, long time, double amount, int transactionStatus, String remark) {
		this(replyString);
		this.comment = comment;
		this.time = time;
		this.amount = amount;
        this.transactionStatus = transactionStatus;
		this.remark = remark;
	}
	
	public String getReplyString() {
		return replyString;
	}
	public int[] getReplyIntegers() {
		return replyIntegers;
	}
	public String getComment() {
		return comment;
	}
	public long getTime() {
		return time;
	}
    public ArrayList<NoticeReply> getSubNoticesReply() {
        return subNoticesReply;
    }
    public void setSubNoticesReply(ArrayList<NoticeReply> subNoticesReply) {
        this.subNoticesReply = subNoticesReply;
    }
    public int getQid() {
        return qid;
    }
    public void setQid(int qid) {
        this.qid = qid;
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public ArrayList<NoticeReply> getSectionReply() {
        return sectionReply;
    }

    public void setSectionReply(ArrayList<NoticeReply> sectionReply) {
        this.sectionReply = sectionReply;
    }

    public void setReplyString(String replyString) {
		this.replyString = replyString;
	}
	/**
	 * Varargs setter; calling it with no arguments stores an empty array, not null.
	 */
	public void setReplyIntegers(int... replyIntegers) {
		this.replyIntegers = replyIntegers;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
    public double getAmountWithoutExtraSubsidy() {
        return amountWithoutExtraSubsidy;
    }
    public void setAmountWithoutExtraSubsidy(double amountWithoutExtraSubsidy) {
	    this.amountWithoutExtraSubsidy = amountWithoutExtraSubsidy;
    }
	public int getTransactionStatus() {
		return transactionStatus;
	}
	public void setTransactionStatus(int transactionStatus) {
		this.transactionStatus = transactionStatus;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String[] getReplyStrings() {
		return replyStrings;
	}
	public void setReplyStrings(String... replyStrings) {
		this.replyStrings = replyStrings;
	}
	public Object[] getReplyObjects() {
		return this.replyObjects;
	}
	public void setReplyObjects(Object[] replyObjects) {
		this.replyObjects = replyObjects;
	}
    /**
     * @return the transactionData
     */
    public TransactionData getTransactionData() {
        return transactionData;
    }
    /**
     * @param transactionData the transactionData to set
     */
    public void setTransactionData(TransactionData transactionData) {
        this.transactionData = transactionData;
    }
    public int getSubNoticeId()
    {
        return subNoticeId;
    }
    public void setSubNoticeId(int subNoticeId)
    {  
        this.subNoticeId = subNoticeId;
    }

    /**
     * The field order here is the wire format, and the Parcel constructor reads in exactly this
     * order, so a new field must go in at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(replyString);
        dest.writeIntArray(replyIntegers);
        dest.writeStringArray(replyStrings);
        dest.writeString(comment);
        dest.writeLong(time);
        dest.writeDouble(amount);
        dest.writeDouble(amountWithoutExtraSubsidy);
        dest.writeInt(transactionStatus);
        dest.writeString(remark);
        // A null list is written as a marker and comes back as null from createTypedArrayList;
        // each element is written through its own writeToParcel.
        dest.writeTypedList(subNoticesReply);
        dest.writeTypedList(sectionReply);
        dest.writeInt(subNoticeId);
        dest.writeInt(qid);
        dest.writeInt(sectionId);
        dest.writeParcelable(transactionData, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel, including
     * the nested reply lists read below.
     */
    public static final Creator<NoticeReply> CREATOR = new Creator<NoticeReply>() {
        @Override
        public NoticeReply createFromParcel(Parcel in) {
            return new NoticeReply(in);
        }

        @Override
        public NoticeReply[] newArray(int size) {
            return new NoticeReply[size];
        }
    };

    /**
     * Each read mirrors the write at the same position; a mismatch would shift every later field.
     */
    protected NoticeReply(Parcel in) {
        replyString = in.readString();
        replyIntegers = in.createIntArray();
        replyStrings = in.createStringArray();
        comment = in.readString();
        time = in.readLong();
        amount = in.readDouble();
        amountWithoutExtraSubsidy = in.readDouble();
        transactionStatus = in.readInt();
        remark = in.readString();
        subNoticesReply = in.createTypedArrayList(NoticeReply.CREATOR);
        sectionReply = in.createTypedArrayList(NoticeReply.CREATOR);
        subNoticeId = in.readInt();
        qid = in.readInt();
        sectionId = in.readInt();
        // The TransactionData class loader lets readParcelable find that class's CREATOR.
        transactionData = (TransactionData) in.readParcelable(TransactionData.class.getClassLoader());
    }
}
