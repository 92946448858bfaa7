/*
 * Pairs an int student id with a string sid; both stay unset under the no-argument constructor.
 */
package org.lanvalix.mmct.parentapp.model;

public class UhubSid {
    private int studentid;
    private String sid;

    public UhubSid(int studentid, String sid) {
        this.studentid = studentid;
        this.sid = sid;
    }

    public UhubSid() {
    }

    public int getStudentid() {
        return studentid;
    }

    public String getSid() {
        return sid;
    }

}
