/*
 * Stand-in written for this project: the views of one calendar cell, kept in the cell's tag by
 * the app's ICaledarAdapter implementations. Replaces CalendarItemViewHolder of the codbking
 * calendar view library (com.codbking.calendar), which no registry serves.
 */
package com.codbking.calendar;

import android.widget.LinearLayout;
import android.widget.TextView;

public class CalendarItemViewHolder {

    public TextView tvDate;

    public TextView tvRomanNumeral;

    public LinearLayout eventContainer;
}
