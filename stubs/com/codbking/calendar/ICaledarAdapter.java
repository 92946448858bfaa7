/*
 * Stand-in written for this project: makes or rebinds the view of one calendar cell. Replaces
 * ICaledarAdapter of the codbking calendar view library (com.codbking.calendar), which no
 * registry serves.
 */
package com.codbking.calendar;

import android.view.View;
import android.view.ViewGroup;

public interface ICaledarAdapter {

    /**
     * @param convertView the cell's view from the previous binding, or null for a new cell
     * @param parentView  the grid the cell goes into
     * @param bean        the date to show
     * @return the cell's view
     */
    View getView(View convertView, ViewGroup parentView, CalendarBean bean);
}
