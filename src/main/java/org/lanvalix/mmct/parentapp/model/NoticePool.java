/*
 * Keeps the parent's notices in memory as a TreeSet ordered by Notice's own comparison, and
 * answers filter, title and count queries over it. submitQueryResult is the only method that adds
 * notices. A full result is merged in, while a delta result replaces changed notices, marks read
 * ones and drops deleted ones, and then records the server time. Every public method is
 * synchronized on the pool, so reads through these methods never see a half-applied delta.
 */
package org.lanvalix.mmct.parentapp.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.lanvalix.mmct.parentapp.ParentApp;

/**
 * This class serves as a local repository of the parent user's notices.
 *
 */
public class NoticePool {

    /**
     * The last delta fetch timestamp the mobile device received from server.
     */
    private long lastRetrievalServerTime;

	public enum NoticeFilter {
		ALL,
		PENDING,
		URGENT,
		PAYMENT,
		SIGNED,
		OVERDUE;

		/**
		 * Scans values() in order; an ordinal outside 0..5 gives null, which the getList and
		 * getListByTitle overloads turn into an empty result.
		 */
		public static NoticeFilter fromOrdinal(int ordinal) {
			for (NoticeFilter filter : NoticeFilter.values()) {
				if (filter.ordinal() == ordinal) {
					return filter;
				}
			}

			return null;
		}
	}

    /**
     * A boolean flag to determine if the current notice pool is that retrieved for current semester.
     */
    private boolean isCurrentSemester = true;

	/**
	 * A sorted tree set of notices.
	 */
	private TreeSet<Notice> set = new TreeSet<>();

	public synchronized void submitQueryResult(NoticeQueryResult result) {
        // A full result is merged with addAll, and a TreeSet keeps an existing element that
        // compares equal, so this path does not replace a notice already held.
        if (result instanceof SimpleNoticeQueryResult) {
        	SimpleNoticeQueryResult simpleResult = (SimpleNoticeQueryResult)result;
        	set.addAll(simpleResult.getResultList());
        } else if (result instanceof DeltaNoticeQueryResult) {
			DeltaNoticeQueryResult deltaResult = (DeltaNoticeQueryResult)result;
			//Remove old notices and add delta notices
			//Got a list of created & signed notice here which is also updated below
			ArrayList<Notice> newList = deltaResult.getNoticeList(DeltaNoticeQueryResult.NoticeEvent.CREATED);
			ArrayList<Notice> signedList = deltaResult.getNoticeList(DeltaNoticeQueryResult.NoticeEvent.SIGNED);
			ArrayList<Notice> updatedNoticeList = new ArrayList<>();
			// Held copies of created or signed notices are found with ArrayList.contains, which
			// uses Notice.equals, and removed first; otherwise addAll would keep the stale
			// versions.
			Iterator<Notice> iter0 = set.iterator();
			while (iter0.hasNext()) {
				Notice tmp = iter0.next();
				if(newList.contains(tmp) || signedList.contains(tmp))//notice is updated
					updatedNoticeList.add(tmp);
			}
			set.removeAll(updatedNoticeList);
			set.addAll(newList);
			set.addAll(signedList);
			//Mark the notice read and removed here
			ArrayList<Notice> readList = deltaResult.getNoticeList(DeltaNoticeQueryResult.NoticeEvent.READ);
			ArrayList<Notice> deleteList = deltaResult.getNoticeList(DeltaNoticeQueryResult.NoticeEvent.DELETED);
			Iterator<Notice> iter = set.iterator();
			// The loop ends early once both lists are emptied, because each match is removed from
			// its list; a notice in both lists is first marked read and then removed from the set.
			while ((!readList.isEmpty() || !deleteList.isEmpty() )&& iter.hasNext()) {
				Notice tmp = iter.next();
				if (readList.contains(tmp)) {
					tmp.markRead();
					readList.remove(tmp);
				}
				if (deleteList.contains(tmp)) {
					iter.remove();
					deleteList.remove(tmp);
				}
			}
		}

		// Sets and saves the time for return server time for subsequent queries
		lastRetrievalServerTime = result.getReturnServerTime();
        // Get the time difference between device & server
        ParentApp.setServerTimeDiff(result.getServerTimeDiff());

	}

	public synchronized void clear() {
		set.clear();
	}

	public synchronized ArrayList<Notice> getList(int filterOrdinal) {
		return getList(NoticeFilter.fromOrdinal(filterOrdinal));
	}

	public synchronized ArrayList<Notice> getList(NoticeFilter filter) {
		ArrayList<Notice> result = new ArrayList<>();
		Iterator<Notice> iter = set.iterator();

		// A null filter skips both branches and returns an empty list, while ALL copies the whole
		// set in its sort order.
		if (filter != null) {
			if (!filter.equals(NoticeFilter.ALL)) {
				while (iter.hasNext()) {
					Notice candidate =  iter.next();

					if (isMemberOf(candidate, filter)) {
						result.add(candidate);
					}
				}
			} else {
				result = new ArrayList<>(set);
			}
		}

		return result;
	}

	public synchronized ArrayList<Notice> getListByTitle(String title) {
		return getListByTitle(0, title);
	}

	/**
	 * Matching is a case-insensitive substring search using default-locale lower-casing; a null or
	 * empty title returns an empty list even for ALL, which is ordinal 0 and the default of the
	 * one-argument overload.
	 */
	public synchronized ArrayList<Notice> getListByTitle(int filterOrdinal, String title) {
		ArrayList<Notice> result = new ArrayList<>();
		NoticeFilter filter = NoticeFilter.fromOrdinal(filterOrdinal);

		if (filter == null) {
			return result;
		}

		Iterator<Notice> iter = set.iterator();

		if (!TextUtils.isEmpty(title)) {
			while (iter.hasNext()) {
				Notice candidate =  iter.next();
				String candidateTitle = candidate.getTitle();
				String modifiedInputTitle = title.toLowerCase();

				if (candidateTitle.toLowerCase().contains(modifiedInputTitle)) {
					if (isMemberOf(candidate, filter)) {
						result.add(candidate);
					}
				}
			}
		}

		return result;
	}

	/**
	 * PENDING covers Normal, Payment and Urgent. PAYMENT takes Payment notices plus Urgent ones
	 * whose getHasPayment() is 1, so an Urgent notice with hasPayment 0 counts as pending and
	 * urgent but not as payment.
	 */
	private static boolean isMemberOf(Notice notice, NoticeFilter filter) {
		switch(filter) {
		case PENDING:
			return notice.getNoticeStatus().equals(Notice.NoticeStatus.Normal)
					|| notice.getNoticeStatus().equals(Notice.NoticeStatus.Payment)
					|| notice.getNoticeStatus().equals(Notice.NoticeStatus.Urgent);
		case URGENT:
			return notice.getNoticeStatus().equals(Notice.NoticeStatus.Urgent);
		case SIGNED:
			return notice.getNoticeStatus().equals(Notice.NoticeStatus.Signed);
		case OVERDUE:
			return notice.getNoticeStatus().equals(Notice.NoticeStatus.Overdue);
		case PAYMENT:
			return (notice.getNoticeStatus().equals(Notice.NoticeStatus.Payment)
					|| (notice.getHasPayment() == 1 && notice.getNoticeStatus().equals(Notice.NoticeStatus.Urgent)));
		case ALL:
			return true;
		default :
			return false;
		}
	}

	/**
	 * Counts URGENT notices only and stops as soon as the count reaches target; a target of 0 or
	 * less returns true without looking. Example: target 3 with five urgent notices stops after
	 * the third.
	 */
	public synchronized boolean reachesTargetNumOfNotices(int target) {
		int count = 0;
		Iterator<Notice> iter = set.iterator();
		while (iter.hasNext() && count < target) {
			if (isMemberOf(iter.next(), NoticeFilter.URGENT)) {
				count++;
			}
		}

		if (count >= target) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * return least notice ID
	 */
	public synchronized int getLeastNoticeId(){
		// Returns the id, not the sequence, of the notice with the smallest sequence; on ties the
		// first in set order wins because the comparison is strict. An empty pool gives 0.
		if (set.isEmpty()) {
			return 0;
		} else {
			int smallestSequence = Integer.MAX_VALUE;
			int result = 0;

			for (Notice n : set) {
				if (n.getSequence() < smallestSequence) {
					smallestSequence = n.getSequence();
					result = n.getId();
				}
			}

			return result;
		}
	}

	public synchronized long getLastRetrievalServerTime() {
		return lastRetrievalServerTime;
	}

	public synchronized boolean isEmpty() {
		return set.isEmpty();
	}

	public synchronized boolean removeNotice(Notice notice) {
		return set.remove(notice);
	}

    public synchronized boolean isCurrentSemester() {
        return isCurrentSemester;
    }

    public synchronized void setCurrentSemester(boolean currentSemester) {
        this.isCurrentSemester = currentSemester;
    }
}
