/*
 * Holds one payment record that sorts by paid time. The constructor sets the payment fields, while
 * notice number, class name and the two school names are set afterwards through setters and stay 0
 * or null until then.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.Locale;

public class PaymentHistory implements Comparable<PaymentHistory>{

    private int nid;
    private String title;
    private int paymentType;
    private int transactionStatus;
    private String remark;
    private String amount;
    private String referenceId;
    private long paidTime;
    private long refundTime;
    private int noticeNo;
    private String className;
    private String schoolCname;
    private String schoolEname;
    private String mertradeId;

    public PaymentHistory(int nid, String title, int paymentType, int transactionStatus, String remark,
                          String amount, String referenceId, String mertradeId, long paidTime, long refundTime) {
        this.nid = nid;
        this.title = title;
        this.paymentType = paymentType;
        this.transactionStatus = transactionStatus;
        this.remark = remark;
        this.amount = amount;
        this.referenceId = referenceId;
        this.mertradeId = mertradeId;
        this.paidTime = paidTime;
        this.refundTime = refundTime;
    }

    /**
     * Boxes the primitive field as a Long, so the result is never null.
     */
    public Long getRefundTime() {
        return refundTime;
    }
    public int getNid() {
        return nid;
    }

    public String getTitle() {
        return title;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public int getTransactionStatus() {
        return transactionStatus;
    }

    public String getRemark() {
        return remark;
    }

    public String getAmount() {
        return amount;
    }

    public String getReferenceId() {
        return referenceId;
    }



    public long getPaidTime() {
        return paidTime;
    }

    public void setTransactionStatus(int transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getNoticeNo() {
        return noticeNo;
    }

    public void setNoticeNo(int noticeNo) {
        this.noticeNo = noticeNo;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Picks the Chinese name only when the default locale's language is "zh". Every other language
     * gets the English name, which is null if setSchoolEname was never called.
     */
    public String getSchoolName() {
        if (Locale.getDefault().getLanguage().equals("zh"))
            return schoolCname;
        return schoolEname;
    }

    public void setSchoolEname(String schoolEname) {
        this.schoolEname = schoolEname;
    }

    public void setSchoolCname(String schoolCname) {
        this.schoolCname = schoolCname;
    }

    public String getMertradeId() {
        return mertradeId;
    }

    public void setMertradeId(String mertradeId) {
        this.mertradeId = mertradeId;
    }

    @Override
    public int compareTo(PaymentHistory another) {
        return Long.compare(paidTime, another.paidTime);
    }
}
