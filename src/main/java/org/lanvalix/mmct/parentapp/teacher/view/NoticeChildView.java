/*
 * Shows one child's notices in a pull-to-refresh expandable list with one group per day, backed by
 * the per-child NoticePool from ParentApp. A full reload clears the pool and fetches from offset 0
 * for the current semesterId. A delta load fetches only changes since the pool's last server
 * retrieval time. Both merge results into the pool, report the pending count, and call
 * refreshLayout, which rebuilds the day groups through convertToNoticeGroups. The host must call
 * setSemesterId before refresh, because that id goes into the full query and into every view
 * request.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticeGroup;
import org.lanvalix.mmct.parentapp.model.NoticePool;
import org.lanvalix.mmct.parentapp.model.NoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.adapter.NoticeExpandableListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class NoticeChildView extends SwipeRefreshChildView {
	
	/**
	 * Page size for the full reload; refresh always asks for this many notices starting at offset
	 * 0.
	 */
	private static final int		DEFAULT_LOADING_LIMIT	  = 50;

	private static final int		TARGET_NUM_OF_NOTICES	  = 10;

	private NoticeChildViewListener	listener;

	private NoticeExpandableListAdapter	listAdapter;

	private TextView			 		footerTextView;
	
	private ExpandableListView	listView;
	
	private NoticePool			 		pool;
	
	public void setSemesterId(int semesterId) {
		this.semesterId = semesterId;
	}

	/**
	 * Stays 0 until setSemesterId is called; it is sent with getNotices and forwarded in
	 * onViewRequest.
	 */
	private int semesterId;

	private boolean								isLoadingMore;

	public NoticeChildView(Context context, Child child, NoticeChildViewListener listener) {
		super(context, child);
		
		// store registered listener
		this.listener    = listener;
		// The pool is shared per child, so it is emptied here. Until a load fills it, a
		// pull-to-refresh takes the full reload path rather than the delta path.
		pool = ParentApp.getNoticePool(child);
		
		// clear notice pool
		pool.clear();
		
		// setup pull-to-refresh mechanism
		this.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			public void onRefresh() {
				
				if(listener != null) {
					listener.onNoticeListRefresh();
				}
				
				// A delta load needs an earlier retrieval time, cached notices and the current
				// semester; any other case, such as browsing a past semester, does a full reload.
				if( pool != null && pool.getLastRetrievalServerTime() > 0 && !pool.isEmpty() && pool.isCurrentSemester()) {
					loadDeltaNotices();
				} else {
					refresh();
				}
			}
		});
	}

	@Override
	protected View onCreateEmbeddedView() {
	    LayoutInflater inflater = LayoutInflater.from(getContext());
		
		// The footer is inflated without a parent. Its text view shows the not-subscribed hint or
		// the empty-list label.
		View view      = inflater.inflate(R.layout.layout_notice_footer, null);
		footerTextView = (TextView) view.findViewById(R.id.textView_notice_footer);
		
		listAdapter = new NoticeExpandableListAdapter();
		listView = new ExpandableListView(getContext());
		listView.setGroupIndicator(null);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true consumes the tap, so groups cannot be collapsed by the user;
				// refreshLayout keeps them all expanded.
				return true; // disable the action in onGroupClick
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		        Notice notice = (Notice) listAdapter.getChild(groupPosition, childPosition);
			    Child chosenChild = getChild();
			    if(getModeIndex()==4){// mode 4 opens the notice in mode 0
			    	if(listener!=null){
			    		listener.onViewRequest(0, chosenChild, notice, semesterId);
			    	}
			    }else {
			    	if(listener != null) {
			    		listener.onViewRequest(getModeIndex(), chosenChild, notice, semesterId);
			    	}
			    }
				return true;
			}
		});	
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(view);
		listView.setFooterDividersEnabled(false);
		listView.setAdapter(listAdapter);
		
		return listView;
	}
	
	/**
	 * Without the parent_app permission, this shows the not-subscribed hint, stops the spinner and
	 * sends no query. Otherwise it clears the pool and reloads from offset 0. FAILED_OTHER_PROBLEM
	 * gets no alert here because loadNotices has already shown one.
	 */
	@Override
	public void refresh() {
		
		// checking of this is not a valid capability for this child
	    if(!getChild().hasPermission("parent_app")) {
	    	footerTextView.setVisibility(View.VISIBLE);
			footerTextView.setText(R.string.hint_not_subscribe);
			this.setRefreshing(false);
			return;
	    }
		
		// clear notice pool
		if(pool != null) {
			pool.clear();
			
			// load from the very beginning
			loadNotices(0, DEFAULT_LOADING_LIMIT, new LoadNoticeListener() {
				
				public void onNoticesLoaded(Outcome outcome) {
					
					if(outcome.equals(Outcome.SUCCESS_NON_EMPTY_RESULT) || outcome.equals(Outcome.SUCCESS_EMPTY_RESULT)) {
						if(listener != null) {
							listener.onFirstBatchLoaded();
						}
					} else if(outcome.equals(Outcome.FAILED_CONNECTION_TIMEOUT)) {
					    ParentApp.showAlert(getContext(), R.string.alert_get_notice_server_no_response, false);
					} else if(outcome.equals(Outcome.FAILED_NO_CONNECTION)) {
						ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
					}
				}
			});
		}
	}

	/**
	 * Makes the same choice as pull-to-refresh, but without the current-semester check.
	 */
	@Override
	public void refreshForRecentChange() {
		
		if( pool != null && pool.getLastRetrievalServerTime() > 0 && !pool.isEmpty() ) {
			loadDeltaNotices();
		} else {
			refresh();
		}
	}

	/**
	 * Starts the spinner and queries one page. On success it merges into the pool, pushes the
	 * PENDING count to the view listener, redraws, and then tells the caller which outcome it got.
	 * The listener parameter hides the field, so the field is reached through
	 * NoticeChildView.this.
	 */
	private void loadNotices(int offset, int limit, final LoadNoticeListener listener) {
		
		this.setRefreshing(true);
		
		ParentApp.getPortalAdapter().getNotices(semesterId, this.getChild().getUserId(), offset, limit, 
				                                                   new PortalAdapter.PortalCallback<NoticeQueryResult>() {
				
			@Override
			public void onSuccess(NoticeQueryResult result) {
				
				synchronized(this) {
					 
					pool.submitQueryResult(result);
					
					if(NoticeChildView.this.listener != null) {
						NoticeChildView.this.listener.updatePendingCount(NoticeChildView.this.getChild(), pool.getList(NoticePool.NoticeFilter.PENDING).size());
					}
					
					refreshLayout();
					
					NoticeChildView.this.setRefreshing(false);
					
					if(listener != null) {
						listener.onNoticesLoaded(result.isEmpty()? Outcome.SUCCESS_EMPTY_RESULT : Outcome.SUCCESS_NON_EMPTY_RESULT);
					}
				}
			}
			
			@Override
			public void onFailure(int retCode, String message) {
				
				NoticeChildView.this.setRefreshing(false);
				if(listener != null) {
					Outcome outcome;
					// Return code -2 means timeout and -1 means no connection; the same mapping is
					// used in loadDeltaNotices and NoticeFragment.getSemesters. Any other code
					// shows a general alert here.
					if (retCode==-2) {
						outcome = Outcome.FAILED_CONNECTION_TIMEOUT;
					} else if (retCode==-1) {
						outcome = Outcome.FAILED_NO_CONNECTION;
					} else {
						outcome = Outcome.FAILED_OTHER_PROBLEM;
						ParentApp.showGeneralAlert(NoticeChildView.this.getContext(), retCode, message, false);
					}
					listener.onNoticesLoaded(outcome);
				}
			}
		});
	}
	
	/**
	 * Asks for notices changed since the pool's last server time, with offset 0 and a null
	 * argument, and sends no semester id. There is no outcome listener, so failures are alerted
	 * directly. The spinner stops before the merge rather than after.
	 */
	private void loadDeltaNotices() {
		
		this.setRefreshing(true);
		
		ParentApp.getPortalAdapter().getDeltaNotices(this.getChild().getUserId(), pool.getLastRetrievalServerTime(), 
				                                                             0, null, new PortalAdapter.PortalCallback<NoticeQueryResult>() {
				
				@Override
				public void onSuccess(NoticeQueryResult result) {
					
			        NoticeChildView.this.setRefreshing(false);
			        
					pool.submitQueryResult(result);
					
					if(NoticeChildView.this.listener != null) {
						NoticeChildView.this.listener.updatePendingCount(NoticeChildView.this.getChild(), pool.getList(NoticePool.NoticeFilter.PENDING).size());
					}
					
					refreshLayout();
				}
				
				@Override
				public void onFailure(int retCode, String message) {
					NoticeChildView.this.setRefreshing(false);
					if(retCode == -2) {
					    ParentApp.showAlert(getContext(), R.string.alert_get_notice_server_no_response, false);
					} else if(retCode == -1) {
						ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
					} else {
						ParentApp.showGeneralAlert(NoticeChildView.this.getContext(), retCode, message, false);
					}
				}
			});
	}
	
	/**
	 * Cancels all notifications, then collapses the existing groups while the old group count
	 * still applies. After the data is swapped, it expands every new group. The footer shows the
	 * empty label only when there are no groups.
	 */
	private void refreshLayout() {
	    CommonUtils.cancelAllNotification(getContext());
		// collapse all groups before updating the data
		int c = listAdapter.getGroupCount();
		for(int i=0; i < c; i++) {
			listView.collapseGroup(i);
		}
		
		ArrayList<Notice> noticeList = pool.getList(0);
		ArrayList<NoticeGroup> groupList = convertToNoticeGroups(noticeList);
		listAdapter.updateList(groupList);
		listAdapter.notifyDataSetChanged();
		
		// expand all groups after data refresh
		int groupCount = listAdapter.getGroupCount();
		for(int i=0;i<groupCount;i++){
			listView.expandGroup(i);
		}
		
		footerTextView.setVisibility(groupCount == 0? View.VISIBLE : View.GONE);
		footerTextView.setText(R.string.label_notice_footer_empty);
		
		this.onLayoutRefreshed();
	}
	
	/**
	 * Orders newest first by issueStart, which is in seconds. For example, r1 = 100 and r2 = 200
	 * give 100, so r2 sorts ahead.
	 */
	private static Comparator NoticeIssueTimeComparator = new Comparator<Notice>() {

		@Override
		public int compare(Notice r1, Notice r2) {
			return (int)(r2.getIssueStart() - r1.getIssueStart());
		}
		
	};
	
	/**
	 * Sorts the caller's list in place, newest first. The calendar starts at local midnight of the
	 * newest notice's day. For each notice earlier than that midnight, it closes the open group
	 * and steps back one day. For example, notices on Mon 10:00, Mon 08:00 and Sat 15:00 make a
	 * Mon group and a Sat group. Sun gets no group, because no notice fell on it.
	 */
	public static ArrayList<NoticeGroup> convertToNoticeGroups(ArrayList<Notice> noticeList) {
		
		// sort by notice issue time DESC
	    Collections.sort(noticeList, NoticeIssueTimeComparator);
	    ArrayList<NoticeGroup> groupList = new ArrayList<NoticeGroup>();
	    
	    if(noticeList == null || noticeList.isEmpty()) return groupList;

	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(noticeList.get(0).getIssueStart()*1000L);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    
	    NoticeGroup group = null;
	    for(Notice notice : noticeList) {
	    	while(notice.getIssueStart()*1000L < calendar.getTimeInMillis()) {
	    		
	    		if(group != null) {
	    			groupList.add(group);
	    			group = null;
	    		}
	    		calendar.add(Calendar.DATE, -1);
	    	}
	    	
	    	if(group == null) group = new NoticeGroup(calendar.getTime());
	    	group.addMember(notice);
	    }
	    
	    // The last open group is only added here, after the loop.
	    if(group != null) {
	    	groupList.add(group);
	    }
	    
	    return groupList;
	}

	/**
	 * The result of loadNotices as seen by its LoadNoticeListener; success is split by whether the
	 * query result was empty.
	 */
	private enum Outcome {
		SUCCESS_NON_EMPTY_RESULT,
		SUCCESS_EMPTY_RESULT,
		FAILED_CONNECTION_TIMEOUT,
		FAILED_NO_CONNECTION,
		FAILED_OTHER_PROBLEM
	}
	
	private interface LoadNoticeListener {
		public void onNoticesLoaded(Outcome outcome);
	}

	/**
	 * Callbacks from the child view to its host: the first load finished, a notice was tapped, the
	 * pending count changed, and a pull-to-refresh started.
	 */
	public interface NoticeChildViewListener {

		public void onFirstBatchLoaded();

		public void onViewRequest(int modeIndex, Child chosenChild, Notice notice, int semesterId);

		public void updatePendingCount(Child child, int count);

		public void onNoticeListRefresh();
	}

}
