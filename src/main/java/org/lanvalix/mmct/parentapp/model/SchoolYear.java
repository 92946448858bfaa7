/*
 * Holds a school year's display name with its list of DateSelectItem semesters; both are null
 * until set.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.List;

public class SchoolYear {
    private String school_year_name;
    private List<DateSelectItem> semesters;

    public SchoolYear() {
    }

    public SchoolYear(String school_year_name, List<DateSelectItem> semesters) {
        this.school_year_name = school_year_name;
        this.semesters = semesters;
    }

    public String getSchool_year_name() {
        return school_year_name;
    }

    public List<DateSelectItem> getSemesters() {
        return semesters;
    }

    public void setSchool_year_name(String school_year_name) {
        this.school_year_name = school_year_name;
    }

    public void setSemesters(List<DateSelectItem> semesters) {
        this.semesters = semesters;
    }

    /**
     * Builds the text from the list's own toString, so it prints "null" when semesters was never
     * set.
     */
    @Override
    public String toString() {
        return "SchoolYear [school_year_name=" + school_year_name + ", semesters=" + semesters
                + "]";
    }
}
