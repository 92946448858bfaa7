/*
 * Pairs a colour with an event type and name, plus a checked flag. Event.getEventCycleDrawable
 * matches eventType against an event's type and passes color to Resources.getColor as a resource
 * id.
 */
package org.lanvalix.mmct.parentapp.model;

public class EventColor {

	private int color;

	private String eventType;

	private String eventName;

	/**
	 * Starts true for every new instance; only setChecked changes it.
	 */
	private boolean isChecked = true;

	public EventColor(int color, String eventType, String eventName) {
		this.color = color;
		this.eventType = eventType;
		this.eventName = eventName;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getEventName() {
		return eventName;
	}

	public String getEventType() {
		return eventType;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

}
