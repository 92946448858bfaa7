/*
 * Holds the display fields of one notice, and keeps owner, adhoc user and class each as a separate
 * English and Chinese string. The three localized getters check CommonUtils.isZh() on every call.
 * So the same object gives Chinese text when that returns true and English text otherwise, and it
 * need not be rebuilt when the language changes. Each language variant is set by its own setter,
 * and the other fields are plain values passed through unchanged.
 */
package org.lanvalix.mmct.parentapp.model;

import org.lanvalix.mmct.parentapp.utils.CommonUtils;

/**
 * A POJO to hold basic info of a notice.
 */
public class NoticeBasicInfo {

	private String en_owner;
	private String cn_owner;
	private String en_adhoc_user;
	private String cn_adhoc_user;
	private String en_class;
	private String cn_class;
	private long timecreated;
	private long payment_deadline;
	private String body;
	private String introduction;
	private int view_reply_statistic;

	public NoticeBasicInfo() {}

	/**
	 * Arguments come in en/cn pairs in the order owner, adhoc user, class; swapping the two
	 * members of a pair makes the getters show the wrong language.
	 */
	public NoticeBasicInfo(String en_owner, String cn_owner, String en_adhoc_user, String cn_adhoc_user, String en_class, String cn_class,
            long timecreated, long payment_deadline, String body, String introduction, int view_reply_statistic) {
		this.en_owner = en_owner;
        this.cn_owner = cn_owner;
        this.en_adhoc_user = en_adhoc_user;
        this.cn_adhoc_user = cn_adhoc_user;
        this.en_class = en_class;
        this.cn_class = cn_class;
		this.timecreated = timecreated;
		this.payment_deadline = payment_deadline;
		this.body = body;
        this.introduction = introduction;
        this.view_reply_statistic = view_reply_statistic;
	}

	/**
	 * Returns cn_owner when CommonUtils.isZh() is true and en_owner otherwise; a null in the
	 * chosen field is returned as is, with no fallback to the other language.
	 */
	public String getOwner() {
        if(CommonUtils.isZh()){
            return cn_owner;
        }
	    return en_owner;
    }
	public String getAdhocUser() {
        if(CommonUtils.isZh()){
            return cn_adhoc_user;
        }
	    return en_adhoc_user;
    }

	/**
	 * Uses the same language switch as getOwner, applied to the class name pair.
	 */
	public String getAssignClassName() {
        if(CommonUtils.isZh()){
            return cn_class;
        }
		return en_class;
	}

    /**
     * Writes en_owner exactly as setEnOwner does, so both setters change the same field.
     */
    public void setOwnerEn(String ownerEn) {
        this.en_owner = ownerEn;
    }

    /**
     * Writes cn_owner, the same field setCnOwner sets.
     */
    public void setOwnerCn(String ownerCn) {
        this.cn_owner = ownerCn;
    }

    public void setEnOwner(String en_owner) {
        this.en_owner = en_owner;
    }

    public void setCnOwner(String cn_owner) {
        this.cn_owner = cn_owner;
    }

    public void setEnAdhocUser(String en_adhoc_user) {
        this.en_adhoc_user = en_adhoc_user;
    }

    public void setCnAdhocUser(String cn_adhoc_user) {
        this.cn_adhoc_user = cn_adhoc_user;
    }

    public void setEnClass(String en_class) {
        this.en_class = en_class;
    }

    public void setCnClass(String cn_class) {
        this.cn_class = cn_class;
    }

	public long getTimecreated() {
		return timecreated;
	}

	public void setTimecreated(long timecreated) {
		this.timecreated = timecreated;
	}

    public long getPaymentDeadline() {
		return payment_deadline;
	}

	public void setPaymentDeadline(long payment_deadline) {
		this.payment_deadline = payment_deadline;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public int getView_reply_statistic() {
        return view_reply_statistic;
    }

    public void setView_reply_statistic(int view_reply_statistic) {
        this.view_reply_statistic = view_reply_statistic;
    }

    @Override
	public String toString() {
		// body and introduction are left out of this text.
		return "NoticeBasicInfo{, en_owner='" + en_owner + "', cn_owner='" + cn_owner + "', en_adhoc_user='" + en_adhoc_user +
				"', cn_adhoc_user='" + cn_adhoc_user + "', en_class='" + en_class + "', cn_class='" + cn_class + "', timecreated='" +
				timecreated + "', payment_deadline=" + payment_deadline + ", view_reply_statistic=" + view_reply_statistic + "}";
	}
}
