package org.lanvalix.mmct.parentapp.model;

/**
 * A selectable period (a month, or a semester of SchoolYear) with its start and end time in
 * seconds. Items are enabled unless setEnable(false) is called.
 */
public class DateSelectItem {
    private int id;
    private String name;
    private long start_time;
    private long end_time;
    private boolean enable = true;

    public DateSelectItem() {
    }

    public DateSelectItem(int id, String name, long start_time, long end_time) {
        this.id = id;
        this.name = name;
        this.start_time = start_time;
        this.end_time = end_time;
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

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
