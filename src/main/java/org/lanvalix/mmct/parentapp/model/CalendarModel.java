/*
 * Groups a map from string keys to integer cycle timetable values with a list of events; both stay
 * null until set through the constructor or the setters.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarModel {
	private HashMap<String, Integer> cycle_timetable_data;
	private ArrayList<Event> event_data;

	public CalendarModel(HashMap<String, Integer> cycle_timetable_data,
			ArrayList<Event> event_data) {
		super();
		this.cycle_timetable_data = cycle_timetable_data;
		this.event_data = event_data;
	}

	public CalendarModel() {
		super();
	}

	/**
	 * Returns the stored map itself, so a caller's changes show up in this model.
	 */
	public HashMap<String, Integer> getCycle_timetable_data() {
		return cycle_timetable_data;
	}

	public void setCycle_timetable_data(
			HashMap<String, Integer> cycle_timetable_data) {
		this.cycle_timetable_data = cycle_timetable_data;
	}

	public ArrayList<Event> getEvent_data() {
		return event_data;
	}

	public void setEvent_data(ArrayList<Event> event_data) {
		this.event_data = event_data;
	}
}
