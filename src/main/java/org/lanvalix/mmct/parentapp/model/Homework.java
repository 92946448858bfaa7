/*
 * Describes one homework item and derives its display state from integer flags. The constructor
 * maps the module string to a Module constant, falling back to UNKNOWN. compareTo orders items by
 * deadline, so sorting a list puts the earliest deadline first.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.Locale;

public class Homework implements Comparable<Homework> {

    public enum Module {
        QUIZ,
        MOBILELEARNING,
        VOTING,
        FORUM,
        PEERSELF,
        SURVEY,
        MINDMAP,
        RESOURCE,
        CTWORK,
        CMS,
        UNKNOWN;
    }

    private int subjectId;
    private String subjectCname;
    private String subjectEname;
    private String subjectName;
    private String name;
    private long deadline;
    private int totalMark;
    private int submitted;
    private int overdue;
    private int urgent;
    private int visible;
    private Module module;

    public Homework(int subjectId, String subjectCname, String subjectEname, String subjectName,
                    String name, long deadline, int totalMark, int submitted, int overdue, int urgent,
                    String module, int visible) {
        this.subjectId = subjectId;
        this.subjectCname = subjectCname;
        this.subjectEname = subjectEname;
        this.subjectName = subjectName;
        this.name = name;
        this.deadline = deadline;
        this.totalMark = totalMark;
        this.submitted = submitted;
        this.overdue = overdue;
        this.urgent = urgent;
        this.visible = visible;

        // toUpperCase throws on null, and valueOf throws for a name with no matching constant; the
        // catch turns both into UNKNOWN. For example, "quiz" gives QUIZ and "essay" gives UNKNOWN.
        try {
            this.module = Module.valueOf(module.toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
            this.module = Module.UNKNOWN;
        }
    }

    public String getSubjectName() {
        // Returns the Chinese name only when the default locale's language is zh; every other
        // language gets the English name.
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().equals("zh")) {
            return this.subjectCname;
        } else {
            return this.subjectEname;
        }
    }

    public String getName() {
        return name;
    }

    public boolean isUrgent() {
        return urgent == 1;
    }

    public boolean isPending() {
        return submitted == 0;
    }

    /**
     * Submitted 1 with overdue 0 counts as submitted, and overdue 1 with submitted 0 counts as
     * overdue. Submitted 1 with overdue 1 matches neither check.
     */
    public boolean isSubmitted() {
        return overdue == 0 && submitted == 1;
    }

    public boolean isOverdue() {
        return overdue == 1 && submitted == 0;
    }

    public Module getModule() {
        return this.module;
    }

    public long getDeadline() {
        return this.deadline;
    }

    @Override
    public int compareTo(Homework data) {
        return Long.compare(this.deadline, data.deadline);
    }
}
