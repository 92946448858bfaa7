/*
 * Models one notice with its reply options, prices, attachments, activity lists, payment fields
 * and teacher-side counts, and carries it between Android components as a Parcelable.
 * getNoticeStatus, isPaymentDeadline and getTeacherNoticeStatus derive display states by comparing
 * stored timestamps in seconds against ParentApp.getCurrentServerTime(). equals treats two notices
 * as the same when either the id or the sequence matches, hashCode is kept constant to stay
 * consistent with that, and compareTo sorts newer days first. The Parcel constructor calls the
 * main constructor first so that its lists exist, then reads the remaining fields in the order
 * writeToParcel writes them.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;

import org.lanvalix.mmct.parentapp.ParentApp;

public class Notice implements Parcelable, Comparable<Notice> {

    /**
     * The main constructor maps the incoming type string with valueOf, so the string must match a
     * constant name exactly, including case.
     */
    public enum NoticeType {
        ItemQuantities,
        Choice,
        Choices,
        Comment,
        ReadOnly,
        Attachment,
        ECAEnrollment,
        ECAAck
    }

    /**
     * Never stored. getNoticeStatus computes it on each call from the reply, payment and deadline
     * fields.
     */
    public enum NoticeStatus {
        Normal,
        Urgent,
        Overdue,
        Signed,
        Payment,
        ProcessingPayment
    }

    /**
     * Computed by getTeacherNoticeStatus from status and release_date.
     */
    public enum TeacherNoticeStatus {
        SENT,
        DRAFT,
        SCHEDULE
    }

    public enum NoticePaymentStatus {
        PaymentOverdue,
        PaymentNormal
    }

    private int nId;
    private int sequence;
    private NoticeType nType;
    private String title;
    private String body;
    private String introduction;
    private ArrayList<String> options;
    private ArrayList<String> prices;
    private long issueStart; // UNIX Timestamp
    private long deadline; // UNIX Timestamp
    private boolean replied;
    /**
     * Defaults to true, so a notice built with only an id counts as unread until markRead is
     * called.
     */
    private boolean unread = true;
    private NoticeReply reply;
    /**
     * getNoticeStatus uses 0 for its plain branch and 1 for its payment branch. Any other value
     * yields Normal.
     */
    private int hasPayment = 0;
    /**
     * Read only inside the payment branch of getNoticeStatus, where 1 (with a reply) gives Signed
     * and 6, 7 or 8 (with a reply) give ProcessingPayment.
     */
    private int transactionStatus = 0;
    private ArrayList<Attachment> attachments;
    private ArrayList<ExtraCurriculumActivity> ECA_activities;
    private ECAext ECAext;
    private int subsidyStatus;
    private boolean allowReplyAfterDeadline;
    private boolean autoSignReadOnly;
    /**
     * Stays null until the first addNumRangeList call, because neither constructor creates it.
     */
    private ArrayList<NumRange> numRangeList;
    private int version;
    private ArrayList<SubNotice> subNotices;
    private ArrayList<String> sections;
    private ArrayList<SectionData> sectionsData;
    private int total_num_of_student;
    private int num_of_paid_student;
    private int total_need_sign;
    private int signed;
    /**
     * Read by getTeacherNoticeStatus, where 0 gives DRAFT and 1 gives SCHEDULE or SENT depending
     * on release_date.
     */
    private int status;
    private long release_date;
    private long payment_deadline;
    private int optional;

    /**
     * Sets only the id, so every list field, nType and the text fields stay null. addOption,
     * addPrice, addAttachments and addECAActivities need the lists that the full constructor
     * creates.
     */
    public Notice(int notice_id) {
        this.nId = notice_id;
    }

    /**
     * Creates empty options, prices, sections, sectionsData, attachments and ECA_activities lists.
     * numRangeList and subNotices stay null here.
     */
    public Notice(int notice_id, int notice_seq, String type, String title, String body, String introduction, long issueStart, long deadline, boolean replied, boolean unread, boolean allowReplyAfterDeadline, boolean autoSignReadOnly, int optional) {
        this.nId = notice_id;
        this.sequence = notice_seq;
        this.title = title;
        this.body = body;
        this.introduction = introduction;
        this.issueStart = issueStart;
        this.deadline = deadline;
        this.replied = replied;
        this.unread = unread;
        // A null or unrecognised type string makes valueOf throw. The catch then prints the trace
        // and falls back to ReadOnly, so nType is never null after this constructor.
        try {
            this.nType = NoticeType.valueOf(type);
        } catch (Exception e) {
            e.printStackTrace();
            this.nType = NoticeType.ReadOnly;
        }
        options = new ArrayList<>();
        prices = new ArrayList<>();
        sections = new ArrayList<>();
        sectionsData = new ArrayList<>();
        attachments = new ArrayList<>();
        ECA_activities = new ArrayList<>();
        this.allowReplyAfterDeadline = allowReplyAfterDeadline;
        this.autoSignReadOnly = autoSignReadOnly;
        this.optional = optional;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void addPrice(String price) {
        prices.add(price);
    }

    public int getId() {
        return this.nId;
    }

    public int getSequence() {
        return this.sequence;
    }

    public int getOptional() {
        return this.optional;
    }

    public NoticeType getNoticeType() {
        return this.nType;
    }

    public void setNoticeType(NoticeType noticeType) {
        this.nType = noticeType;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return this.body;
    }

    public ArrayList<String> getOptions() {
        return this.options;
    }

    public ArrayList<String> getPrices() {
        return this.prices;
    }

    public long getIssueStart() {
        return this.issueStart;
    }

    public long getDeadline() {
        return this.deadline;
    }

    public boolean isUnread() {
        return this.unread;
    }

    public boolean isReplied() {
        return this.replied;
    }

    public void markRead() {
        this.unread = false;
    }

    public void markReplied() {
        this.replied = true;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int ver) {
        this.version = ver;
    }

    public ArrayList<SubNotice> getSubNotices() {
        return this.subNotices;
    }

    public void setSubNotices(ArrayList<SubNotice> subNotices) {
        this.subNotices = subNotices;
    }

    public ArrayList<ExtraCurriculumActivity> getECA_activities() {
        return this.ECA_activities;
    }

    public void addECAActivities(ExtraCurriculumActivity extraCurriculumActivity) {
        ECA_activities.add(extraCurriculumActivity);
    }

    public ECAext getECAext() {
        return this.ECAext;
    }

    public void setECAext(ECAext ecAext) {
        this.ECAext = ecAext;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    /**
     * Deadlines are in seconds and 86400 is one day. Without payment, the checks run in this
     * order: a reply gives Signed, no deadline (0) gives Normal, a passed deadline that blocks
     * late replies gives Overdue, and less than a day left or a passed deadline that allows late
     * replies gives Urgent. For example, with deadline = now + 3600, timeRemain is 3600, which is
     * below 86400, so the result is Urgent.
     */
    public NoticeStatus getNoticeStatus() {
        if (hasPayment == 0) {
            if (replied) {
                return NoticeStatus.Signed;
            }
            if (deadline > 0) {
                long now = ParentApp.getCurrentServerTime();
                if (deadline < now && !allowReplyAfterDeadline) {
                    return NoticeStatus.Overdue;
                }
                long timeRemain = deadline - now;

                if (timeRemain < 86400 || (deadline < now && allowReplyAfterDeadline)) { // 24 hours
                    return NoticeStatus.Urgent;
                }
            }
            return NoticeStatus.Normal;
        } else if (hasPayment == 1) {
            long now = ParentApp.getCurrentServerTime();
            if (replied && transactionStatus == 1) {
                return NoticeStatus.Signed;
            } else if (replied && (transactionStatus == 6 || transactionStatus == 7 || transactionStatus == 8)) {
                return NoticeStatus.ProcessingPayment;
            } else if (payment_deadline > 0 && payment_deadline < now) {
                return NoticeStatus.Overdue;
            } else if (deadline > 0) {
                // An unreplied notice past a deadline that blocks late replies is Overdue. So is
                // one past both the deadline and a set payment deadline, although the earlier
                // payment_deadline check already returns Overdue in that second case.
                if ((deadline < now && !allowReplyAfterDeadline && !replied)
                        || (deadline < now && payment_deadline > 0 && payment_deadline < now)) {
                    return NoticeStatus.Overdue;
                }
                long timeRemain = deadline - now;
                if (!replied && ((deadline < now && allowReplyAfterDeadline)
                        || timeRemain < 86400)) { // 24 hours
                    return NoticeStatus.Urgent;
                }
            }
            return NoticeStatus.Payment;
        }
        // Reached only when hasPayment is neither 0 nor 1.
        return NoticeStatus.Normal;
    }

    /**
     * Uses the same test as the payment branch of getNoticeStatus. It is true only when a payment
     * deadline is set (above 0) and lies before the current server time.
     */
    public boolean isPaymentDeadline() {
        long now = ParentApp.getCurrentServerTime();
        return payment_deadline > 0 && payment_deadline < now;
    }

    /**
     * Case 1 has no break. When release_date is still in the future it returns SCHEDULE, and
     * otherwise it falls through to SENT. For example, status 1 with release_date = now + 60 gives
     * SCHEDULE. Any status other than 0 or 1 gives SENT.
     */
    public TeacherNoticeStatus getTeacherNoticeStatus() {
        switch (status) {
            case 0:
                return TeacherNoticeStatus.DRAFT;
            case 1:
                long now = ParentApp.getCurrentServerTime();
                if (now < release_date) {
                    return TeacherNoticeStatus.SCHEDULE;
                }
            default:
                return TeacherNoticeStatus.SENT;
        }
    }

    public void setNoticeReply(NoticeReply noticeReply) {
        this.reply = noticeReply;
    }

    public NoticeReply getNoticeReply() {
        return this.reply;
    }

    public int getHasPayment() {
        return hasPayment;
    }

    public void setHasPayment(int hasPayment) {
        this.hasPayment = hasPayment;
    }

    public int getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(int transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public void addAttachments(Attachment attachment) {
        this.attachments.add(attachment);
    }

    public int getSubsidyStatus() {
        return subsidyStatus;
    }

    public void setSubsidyStatus(int sStatus) {
        subsidyStatus = sStatus;
    }

    public ArrayList<NumRange> getNumRangeList() {
        return numRangeList;
    }

    /**
     * Creates the list on first use, because the constructors leave numRangeList null.
     */
    public void addNumRangeList(NumRange numrg) {
        if (numRangeList == null) {
            numRangeList = new ArrayList<>();
        }
        this.numRangeList.add(numrg);
    }

    public ArrayList<String> getSections() {
        return sections;
    }

    public void setSections(ArrayList<String> sections) {
        this.sections = sections;
    }

    public ArrayList<SectionData> getSectionsData() {
        return sectionsData;
    }

    public void setSectionsData(ArrayList<SectionData> sectionsData) {
        this.sectionsData = sectionsData;
    }

    public int getTotalNumStudent() {
        return total_num_of_student;
    }

    public void setTotalNumStudent(int total_num_of_student) {
        this.total_num_of_student = total_num_of_student;
    }

    public int getNumPaid() {
        return num_of_paid_student;
    }

    public void setNumPaid(int num_of_paid_student) {
        this.num_of_paid_student = num_of_paid_student;
    }

    public int getTotalNumSign() {
        return total_need_sign;
    }

    public void setTotalNumSign(int total_need_sign) {
        this.total_need_sign = total_need_sign;
    }

    public int getNumSigned() {
        return signed;
    }

    public void setNumSigned(int signed) {
        this.signed = signed;
    }

    public boolean isAutoSignReadOnly() {
        return autoSignReadOnly;
    }

    public long getReleaseDate() {
        return release_date;
    }

    public long getPaymentDeadline() {
        return payment_deadline;
    }

    public void setPaymentDeadline(long payment_deadline) {
        this.payment_deadline = payment_deadline;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setReleaseDate(long release_date) {
        this.release_date = release_date;
    }

    /**
     * A match on either the id or the sequence is enough. For example, nId 5 with sequence 2
     * equals nId 9 with sequence 2. Any non-Notice argument is a different object, so
     * Object.equals returns false for it.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Notice) {
            Notice o = (Notice) obj;
            return (o.nId == nId) || (o.sequence == sequence);
        }
        return super.equals(obj);
    }

    /**
     * Orders newest first by the calendar day of issueStart, in the default time zone. issueStart
     * is multiplied by 1000 because Calendar takes milliseconds. Notices on the same day sort by
     * descending sequence, then by descending nId. Example: issueStart 1000 and 1500 on the same
     * day compare by sequence, while notices on different days compare by day.
     */
    @Override
    public int compareTo(Notice another) {
        Calendar anotherCal = Calendar.getInstance();
        Calendar thisCal = Calendar.getInstance();
        anotherCal.setTimeInMillis(another.issueStart * 1000);
        thisCal.setTimeInMillis(issueStart * 1000);
        if (anotherCal.get(Calendar.YEAR) != thisCal.get(Calendar.YEAR))
            return anotherCal.get(Calendar.YEAR) - thisCal.get(Calendar.YEAR);
        if (anotherCal.get(Calendar.DAY_OF_YEAR) != thisCal.get(Calendar.DAY_OF_YEAR))
            return anotherCal.get(Calendar.DAY_OF_YEAR) - thisCal.get(Calendar.DAY_OF_YEAR);
        // Compare sequence if the two notices are issued on the same day
        if (another.sequence != sequence)
            return another.sequence - sequence;
        return another.nId - nId;
    }

    @Override
    public int hashCode() {
        // equals matches on either id or sequence, so only a constant hash stays consistent with it.
        return 0;
    }

    /* Parcelable impl */

    private Notice(Parcel parcel) {
        // Java evaluates these arguments left to right, so the reads follow the write order.
        // Delegating to the main constructor also creates the lists that readStringList fills
        // below and turns the type name back into nType.
        this(
                parcel.readInt(), // nId
                parcel.readInt(), // sequence
                parcel.readString(), // nType
                parcel.readString(), // title
                parcel.readString(), // body
                parcel.readString(), // introduction
                parcel.readLong(), // issueStart
                parcel.readLong(), // deadline
                parcel.readByte() != 0, // replied
                parcel.readByte() != 0, // unread
                parcel.readByte() != 0, // allowReplyAfterDeadline
                parcel.readByte() != 0, // autoSignReadOnly
                parcel.readInt() //optional
        );
        // Parcel.writeList writes a null list as null, so numRangeList can come back null.
        this.numRangeList = parcel.readArrayList(NumRange.class.getClassLoader());
        // readStringList fills an existing list, which is why options, prices and sections rely on
        // the delegated constructor having created them.
        parcel.readStringList(this.options);
        parcel.readStringList(this.prices);
        // Replaces the empty list from the delegated constructor with the list read from the
        // Parcel.
        this.ECA_activities = parcel.readArrayList(ExtraCurriculumActivity.class.getClassLoader());
        this.ECAext = parcel.readParcelable(ECAext.class.getClassLoader());
        this.version = parcel.readInt();
        this.subNotices = parcel.readArrayList(SubNotice.class.getClassLoader());
        this.hasPayment = parcel.readInt();
        this.transactionStatus = parcel.readInt();
        this.subsidyStatus = parcel.readInt();
        parcel.readStringList(this.sections);
        this.sectionsData = parcel.readArrayList(SectionData.class.getClassLoader());
        this.total_num_of_student = parcel.readInt();
        this.num_of_paid_student = parcel.readInt();
        this.total_need_sign = parcel.readInt();
        this.signed = parcel.readInt();
        this.status = parcel.readInt();
        this.release_date = parcel.readLong();
        this.payment_deadline = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every value must be written at the position where the Parcel constructor reads it.
     * attachments and reply are not written, so a rebuilt copy has an empty attachment list and a
     * null reply.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.nId);
        parcel.writeInt(this.sequence);
        // Written as the constant name so that the constructor's valueOf can restore it. This
        // needs nType to be non-null.
        parcel.writeString(this.nType.name());
        parcel.writeString(this.title);
        parcel.writeString(this.body);
        parcel.writeString(this.introduction);
        parcel.writeLong(this.issueStart);
        parcel.writeLong(this.deadline);
        parcel.writeByte((byte) (this.replied ? 1 : 0));
        parcel.writeByte((byte) (this.unread ? 1 : 0));
        parcel.writeByte((byte) (this.allowReplyAfterDeadline ? 1 : 0));
        parcel.writeByte((byte) (this.autoSignReadOnly ? 1 : 0));
        parcel.writeInt(this.optional);
        parcel.writeList(this.numRangeList);
        parcel.writeStringList(this.options);
        parcel.writeStringList(this.prices);
        parcel.writeList(this.ECA_activities);
        parcel.writeParcelable(ECAext, flags);
        parcel.writeInt(version);
        parcel.writeList(this.subNotices);
        parcel.writeInt(this.hasPayment);
        parcel.writeInt(this.transactionStatus);
        parcel.writeInt(this.subsidyStatus);
        parcel.writeStringList(this.sections);
        parcel.writeList(this.sectionsData);
        parcel.writeInt(this.total_num_of_student);
        parcel.writeInt(this.num_of_paid_student);
        parcel.writeInt(this.total_need_sign);
        parcel.writeInt(this.signed);
        parcel.writeInt(this.status);
        parcel.writeLong(this.release_date);
        parcel.writeLong(this.payment_deadline);
    }

    /**
     * Prints every field, including reply and attachments, which the Parcel does not carry.
     */
    @Override
    public String toString() {
        return "Notice{" +
                "nId=" + nId +
                ", sequence=" + sequence +
                ", nType=" + nType +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", introduction='" + introduction + '\'' +
                ", options=" + options +
                ", prices=" + prices +
                ", issueStart=" + issueStart +
                ", deadline=" + deadline +
                ", replied=" + replied +
                ", unread=" + unread +
                ", reply=" + reply +
                ", hasPayment=" + hasPayment +
                ", transactionStatus=" + transactionStatus +
                ", attachments=" + attachments +
                ", ECA_activities=" + ECA_activities +
                ", ECAext=" + ECAext +
                ", subsidyStatus=" + subsidyStatus +
                ", allowReplyAfterDeadline=" + allowReplyAfterDeadline +
                ", autoSignReadOnly=" + autoSignReadOnly +
                ", numRangeList=" + numRangeList +
                ", version=" + version +
                ", subNotices=" + subNotices +
                ", sections=" + sections +
                ", sectionsData=" + sectionsData +
                ", total_num_of_student=" + total_num_of_student +
                ", num_of_paid_student=" + num_of_paid_student +
                ", total_need_sign=" + total_need_sign +
                ", signed=" + signed +
                ", status=" + status +
                ", release_date=" + release_date +
                ", payment_deadline=" + payment_deadline +
                ", optional=" + optional +
                '}';
    }

    /**
     * The platform uses CREATOR to rebuild Notice objects through the private Parcel constructor.
     * newArray gives typed arrays for parcelled collections.
     */
    public static final Creator<Notice> CREATOR = new Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel parcel) {
            return new Notice(parcel);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };
}
