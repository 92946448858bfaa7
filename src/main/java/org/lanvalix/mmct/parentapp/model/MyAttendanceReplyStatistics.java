/*
 * Holds one statistics reply as plain data: a Result with MyAttendanceDetail entries and
 * attendance and school day totals, a Semester with its display name, order, start time and end
 * time, plus a total, a return time and a version string. Nothing here computes or validates
 * anything, since every member is a field with a getter and setter. Unlike the details it
 * contains, this class is not Parcelable.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.List;

public class MyAttendanceReplyStatistics {
    private Result result;
    private Semester semester;
    private int total;
    private long returntime;
    private String version;

    public MyAttendanceReplyStatistics() {
    }

    /**
     * Stores result and semester as given; either may be null, and the getters return them
     * unchanged.
     */
    public MyAttendanceReplyStatistics(Result result, Semester semester, int total, long returntime, String version) {
        this.result = result;
        this.semester = semester;
        this.total = total;
        this.returntime = returntime;
        this.version = version;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Semester getSemester() {
        return semester;
    }

    public void setSemester(Semester semester) {
        this.semester = semester;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public long getReturntime() {
        return returntime;
    }

    public void setReturntime(long returntime) {
        this.returntime = returntime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * A non-static inner class, so each Semester holds a reference to an enclosing
     * MyAttendanceReplyStatistics and can only be created through one, as in reply.new Semester().
     */
    public class Semester {
        private int semesterid;
        private String displayname;
        private int seq;
        private long starttime;
        private long endtime;

        public Semester() {
        }

        public Semester(int semesterid, String displayname, int seq, long starttime, long endtime) {
            this.semesterid = semesterid;
            this.displayname = displayname;
            this.seq = seq;
            this.starttime = starttime;
            this.endtime = endtime;
        }

        public int getSemesterid() {
            return semesterid;
        }

        public void setSemesterid(int semesterid) {
            this.semesterid = semesterid;
        }

        public String getDisplayname() {
            return displayname;
        }

        public void setDisplayname(String displayname) {
            this.displayname = displayname;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public long getStarttime() {
            return starttime;
        }

        public void setStarttime(long starttime) {
            this.starttime = starttime;
        }

        public long getEndtime() {
            return endtime;
        }

        public void setEndtime(long endtime) {
            this.endtime = endtime;
        }
    }

    /**
     * Also a non-static inner class with the same creation rule as Semester; each entry in details
     * can itself be parcelled, but this holder cannot.
     */
    public class Result {
        private List<MyAttendanceDetail> details;
        private int total_attendance_days;
        private int total_school_days;

        public Result() {
        }

        /**
         * Keeps the list reference as given, so later changes to the caller's list show up through
         * getDetails.
         */
        public Result(List<MyAttendanceDetail> details, int total_attendance_days, int total_school_days) {
            this.details = details;
            this.total_attendance_days = total_attendance_days;
            this.total_school_days = total_school_days;
        }

        public List<MyAttendanceDetail> getDetails() {
            return details;
        }

        public void setDetails(List<MyAttendanceDetail> details) {
            this.details = details;
        }

        public int getTotal_attendance_days() {
            return total_attendance_days;
        }

        public void setTotal_attendance_days(int total_attendance_days) {
            this.total_attendance_days = total_attendance_days;
        }

        public int getTotal_school_days() {
            return total_school_days;
        }

        public void setTotal_school_days(int total_school_days) {
            this.total_school_days = total_school_days;
        }
    }
}
