/*
 * Collects notices that share one Date in a list kept in insertion order; callers add members and
 * then call sortMemberBySequenceOrder to put higher sequence numbers first.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * A group of notices sharing a date.
 */
public class NoticeGroup {

	private Date date;
	private ArrayList<Notice> memberList;

    // Descending by sequence
    private static final Comparator<Notice> SEQUENCE_ORDER = new Comparator<Notice>() {
        @Override
        public int compare(final Notice notice1, final Notice notice2) {
            // Subtracting the first from the second sorts descending: sequences 3 and 7 give 7 - 3
            // = 4, so 7 comes first.
            return notice2.getSequence() - notice1.getSequence();
        }
    };

	public NoticeGroup(Date date){
		this.date = date;
		this.memberList = new ArrayList<>();
	}

	public Date getDate(){
		return this.date;
	}
	
	public void addMember(Notice member){
		this.memberList.add(member);
	}
	public void sortMemberBySequenceOrder() {
        Collections.sort(this.memberList, SEQUENCE_ORDER);
    }

	/**
	 * Returns the internal list itself, so a caller's changes affect this group.
	 */
	public ArrayList<Notice> getMemberList(){
		return this.memberList;
	}
}
