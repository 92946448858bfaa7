/*
 * Sorts notices into per-event lists for a query result whose time is passed to NoticeQueryResult.
 * The constructor creates one empty list for each of the five NoticeEvent values, so putNotice and
 * getNoticeList always find a list for any enum constant. isEmpty reports true only when every
 * list is empty.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.ArrayList;
import java.util.HashMap;

public class DeltaNoticeQueryResult extends NoticeQueryResult {
	
	public enum NoticeEvent {
		CREATED,
		SIGNED,
		OVERDUE,
		READ,
		DELETED
	}
	
	private HashMap<NoticeEvent, ArrayList<Notice>> map = new HashMap<NoticeEvent, ArrayList<Notice>>();
	
	public DeltaNoticeQueryResult(long queryTime) {
		super(queryTime);
		map.put(NoticeEvent.CREATED, new ArrayList<Notice>());
		map.put(NoticeEvent.SIGNED, new ArrayList<Notice>());
		map.put(NoticeEvent.OVERDUE, new ArrayList<Notice>());
		map.put(NoticeEvent.READ, new ArrayList<Notice>());
		map.put(NoticeEvent.DELETED, new ArrayList<Notice>());
	}
	
	public void putNotice(NoticeEvent eventName, Notice notice) {
		// A null eventName maps to no list, so get returns null and add throws
		// NullPointerException.
		this.map.get(eventName).add(notice);
	}
	
	public ArrayList<Notice> getNoticeList(NoticeEvent eventName) {
		return this.map.get(eventName);
	}

	@Override
	public boolean isEmpty() {
		for (ArrayList<Notice> list : map.values())
		{
			if (!list.isEmpty()) return false;
		}
		return true;
	}
}
