/*
 * Holds a repeat rule as a list of weekday numbers, an interval and a durning string, each set and
 * read through plain accessors.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.ArrayList;

public class EventRule {

    private ArrayList<Integer> dayofweek;
    private int interval;
    private String durning;

    public void setDurning(String durning) {
        this.durning = durning;
    }

    public void putDayofweek(int dayofweek) {
        // The list is created on the first put, so getDayofweek returns null until at least one
        // day has been added.
        if (this.dayofweek == null) {
            this.dayofweek = new ArrayList<>();
        }
        this.dayofweek.add(dayofweek);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public ArrayList<Integer> getDayofweek() {
        return this.dayofweek;
    }

    public String getDurning() {
        return this.durning;
    }

    public int getInterval() {
        return this.interval;
    }
}
