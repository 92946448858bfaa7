/*
 * Carries one activity's details, including its schedule entries and responsible teachers, between
 * Android components as a Parcelable. The Parcel constructor and writeToParcel must read and write
 * the same fields in the same order. The two nested lists are written and rebuilt through the
 * CREATOR of ExtraCurriculumActivityDatetime and of Teacher. Apart from parcelling, fields are
 * filled through the full constructor or the setters, which store values as given without any
 * checks.
 */
package org.lanvalix.mmct.parentapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ExtraCurriculumActivity implements Parcelable {

    private int id;
    private int noticeid;
    private int semesterid;

    private String name;
    private String target;
    private String teacherlogin;

    private String trainer;

    private String venue;

    private int fee;

    private int quota;

    private String information;

    private String remark;

    private String category;

    private List<ExtraCurriculumActivityDatetime> datetime;

    private boolean apply;
    private List<Teacher> responsibleteacher;

    /**
     * Leaves every reference field null and every number zero, to be filled later through the
     * setters.
     */
    public ExtraCurriculumActivity() {
    }

    /**
     * Stores each argument as given; the two lists are kept by reference, so later changes the
     * caller makes to them show through this object.
     */
    public ExtraCurriculumActivity(int id, int noticeid, int semesterid, String name, String target,
                                   String teacherlogin, String trainer, String venue,
                                   int fee, int quota, String information, String remark,
                                   String category, List<ExtraCurriculumActivityDatetime> datetime,
                                   boolean apply, List<Teacher> responsibleteacher) {
        this.id = id;
        this.noticeid = noticeid;
        this.semesterid = semesterid;
        this.name = name;
        this.target = target;
        this.teacherlogin = teacherlogin;
        this.trainer = trainer;
        this.venue = venue;
        this.fee = fee;
        this.quota = quota;
        this.information = information;
        this.remark = remark;
        this.category = category;
        this.datetime = datetime;
        this.apply = apply;
        this.responsibleteacher = responsibleteacher;
    }

    /**
     * Reads in exactly the order writeToParcel writes: three ints, five strings, fee and quota,
     * three strings, the schedule list, the apply byte, then the teacher list. Reordering either
     * side shifts every later read onto the wrong field.
     */
    protected ExtraCurriculumActivity(Parcel in) {
        id = in.readInt();
        noticeid = in.readInt();
        semesterid = in.readInt();
        name = in.readString();
        target = in.readString();
        teacherlogin = in.readString();
        trainer = in.readString();
        venue = in.readString();
        fee = in.readInt();
        quota = in.readInt();
        information = in.readString();
        remark = in.readString();
        category = in.readString();
        // createTypedArrayList returns null when writeTypedList was given a null list, so datetime
        // can come back null here.
        datetime = in.createTypedArrayList(ExtraCurriculumActivityDatetime.CREATOR);
        // A boolean travels as one byte: writeToParcel writes 1 or 0, and any nonzero byte reads
        // back as true.
        apply = in.readByte() != 0;
        responsibleteacher = in.createTypedArrayList(Teacher.CREATOR);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel and to
     * allocate arrays of them.
     */
    public static final Creator<ExtraCurriculumActivity> CREATOR = new Creator<ExtraCurriculumActivity>() {
        @Override
        public ExtraCurriculumActivity createFromParcel(Parcel in) {
            return new ExtraCurriculumActivity(in);
        }

        @Override
        public ExtraCurriculumActivity[] newArray(int size) {
            return new ExtraCurriculumActivity[size];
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

    public int getSemesterid() {
        return semesterid;
    }

    public void setSemesterid(int semesterid) {
        this.semesterid = semesterid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTeacherlogin() {
        return teacherlogin;
    }

    public void setTeacherlogin(String teacherlogin) {
        this.teacherlogin = teacherlogin;
    }

    public String getTrainer() {
        return trainer;
    }

    public void setTrainer(String trainer) {
        this.trainer = trainer;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public int getQuota() {
        return quota;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns the stored list itself rather than a copy, so edits made through it change this
     * activity.
     */
    public List<ExtraCurriculumActivityDatetime> getDatetime() {
        return datetime;
    }

    public void setDatetime(List<ExtraCurriculumActivityDatetime> datetime) {
        this.datetime = datetime;
    }

    public boolean isApply() {
        return apply;
    }

    public void setApply(boolean apply) {
        this.apply = apply;
    }

    /**
     * Same as getDatetime: the live list is returned, and it may be null.
     */
    public List<Teacher> getResponsibleteacher() {
        return responsibleteacher;
    }

    public void setResponsibleteacher(List<Teacher> responsibleteacher) {
        this.responsibleteacher = responsibleteacher;
    }

    /**
     * Zero signals that the parcelled data contains no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is not used; each nested list is written with writeTypedList, which calls
     * writeToParcel on every element in turn.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(noticeid);
        dest.writeInt(semesterid);
        dest.writeString(name);
        dest.writeString(target);
        dest.writeString(teacherlogin);
        dest.writeString(trainer);
        dest.writeString(venue);
        dest.writeInt(fee);
        dest.writeInt(quota);
        dest.writeString(information);
        dest.writeString(remark);
        dest.writeString(category);
        dest.writeTypedList(datetime);
        // Written between the two lists, matching the position from which the Parcel constructor
        // reads it.
        dest.writeByte((byte) (apply ? 1 : 0));
        dest.writeTypedList(responsibleteacher);
    }
}
