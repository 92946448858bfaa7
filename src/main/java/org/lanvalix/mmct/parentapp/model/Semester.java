package org.lanvalix.mmct.parentapp.model;

/**
 * A semester of the teacher's notice semester picker (GetSemesters), filled by fastjson.
 */
public class Semester {
    private int id;
    private String name;
    private String schoolyearname;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchoolyearname() {
        return schoolyearname;
    }

    public void setSchoolyearname(String schoolyearname) {
        this.schoolyearname = schoolyearname;
    }
}
