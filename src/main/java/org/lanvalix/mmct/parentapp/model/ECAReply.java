/*
 * Holds an activity id and a priority as plain ints; priority stays 0 when the one-argument or
 * no-argument constructor is used.
 */
package org.lanvalix.mmct.parentapp.model;

public class ECAReply {
	
	private int activityid;
	
	private int priority;
	
	public ECAReply() {
	}
	
	public ECAReply(int activityid) {
		this.activityid = activityid;
	}
	
	public ECAReply(int activityid, int priority) {
		this.activityid = activityid;
		this.priority = priority;
	}

	public int getActivityid() {
		return activityid;
	}

	public void setActivityid(int activityid) {
		this.activityid = activityid;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
