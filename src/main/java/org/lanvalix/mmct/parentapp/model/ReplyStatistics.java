/*
 * Groups an attendance Result with its Semester, a total count, a return time and a version
 * string. Result and Semester are inner, non-static classes, so each instance is tied to an
 * enclosing ReplyStatistics, and code outside must create them as outer.new Result(). All three
 * classes offer a no-argument constructor with setters, or a full constructor.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.List;

public class ReplyStatistics {
    /**
     * Null until it is set by the full constructor or by setResult.
     */
    private Result result;
    private Semester semester;
    /**
     * Stored independently of the day counts inside result; nothing here keeps the two consistent.
     */
    private int total;
    private long returntime;
    private String version;

    public ReplyStatistics() {
    }

    public ReplyStatistics(Result result, Semester semester, int total, long returntime, String version) {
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
     * Holds the attendance detail list next to two day counts. The counts are stored as given and
     * are not derived from or checked against details, which may be null.
     */
    public class Result {
        private List<AttendanceDetail> details;
        private int total_attendance_days;
        private int total_school_days;

        public Result() {
        }

        /**
         * Keeps the caller's list reference rather than a copy, so later changes to that list show
         * through getDetails.
         */
        public Result(List<AttendanceDetail> details, int total_attendance_days, int total_school_days) {
            this.details = details;
            this.total_attendance_days = total_attendance_days;
            this.total_school_days = total_school_days;
        }

        public List<AttendanceDetail> getDetails() {
            return details;
        }

        public void setDetails(List<AttendanceDetail> details) {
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

    /**
     * Describes one semester by id, display name, seq and start and end times. The times are kept
     * as raw longs with no conversion or ordering check.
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
}
