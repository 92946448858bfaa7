/*
 * Shows one child's homework as a list filtered by a display mode, with a footer message when the
 * filter leaves nothing. The first refresh and every swipe-to-refresh fetch the full list from the
 * portal, sort it and keep it in allHomeworkList. Later refreshes only refilter that cached list
 * by getModeIndex(). The filtered results go to the inner adapter, which binds the title, subject,
 * formatted deadline, a status icon and a per-module thumbnail. The listener is told after each
 * successful load.
 */
package org.lanvalix.mmct.parentapp.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pccw.hktedu.parentapp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Homework;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;

public class HomeworkChildView extends SwipeRefreshChildView {
	private static final String TAG = "HomeworkChildView";

	private ListView listView;
	private TextView footerTextView;

    private HomeworkListAdapter listAdapter;
	/**
	 * Holds the sorted full result of the last successful load. It starts empty so that refresh()
	 * knows a fetch is still needed.
	 */
	private ArrayList<Homework> allHomeworkList;

	private HomeworkChildViewListener listener;

	public HomeworkChildView(Context context, Child child, HomeworkChildViewListener listener) {
		super(context, child);
		this.listener = listener;
		this.allHomeworkList = new ArrayList<Homework>();
		// A swipe gesture always refetches from the server, whereas refresh() may reuse the cached
		// list.
		this.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				HomeworkChildView.this.loadAllHomeworks();
			}
		});
	}

	@Override
	protected View onCreateEmbeddedView() {
        listAdapter = new HomeworkListAdapter();
        listView = new ListView(getContext());
		// The footer stays attached to the list for its whole life, and refreshLayout only toggles
		// its visibility, so the empty-state text appears as the list's last row.
		View footerLayout = LayoutInflater.from(getContext())
				.inflate(R.layout.layout_homework_footer, null);
		footerTextView = (TextView) footerLayout.findViewById(R.id.textView_homework_footer);
		listView.addFooterView(footerLayout);
		listView.setFooterDividersEnabled(false);
        listView.setAdapter(listAdapter);

		return listView;
	}

	@Override
	public void refresh() {
		// An empty cache means either that nothing has loaded yet or that the last load returned
		// no homework. Both cases refetch, so a child with no homework causes a server call on
		// every refresh.
		if (allHomeworkList.isEmpty()) {
			this.loadAllHomeworks();
		} else {
			this.refreshLayout();
		}
	}
	
	private void refreshLayout() {
		ArrayList<Homework> filteredList = new ArrayList<Homework>();

		for (Homework homework : allHomeworkList) {
			// Mode 0 keeps pending or submitted items, 1 keeps only pending and 2 keeps only
			// submitted. Any other index, such as the -1 the fragment reports without an activity,
			// matches nothing and shows the empty footer. An item that is neither pending nor
			// submitted is never listed.
			if ((this.getModeIndex() == 0 && (homework.isPending() || homework.isSubmitted()))
				|| (this.getModeIndex() == 1 && homework.isPending())
				|| (this.getModeIndex() == 2 && homework.isSubmitted())
            ) {
				filteredList.add(homework);
			}
		}

		this.footerTextView.setVisibility(filteredList.isEmpty() ? View.VISIBLE : View.GONE);

        listAdapter.updateList(filteredList);
		listAdapter.notifyDataSetChanged();
		this.onLayoutRefreshed();
	}

	private void loadAllHomeworks() {
		this.setRefreshing(true);
		Log.d(TAG, ">>> getHomeworks");
		// The spinner turned on above is turned off in both callbacks, whether the request
		// succeeds or fails.
		ParentApp.getPortalAdapter().getHomeworks(this.getChild().getUserId(), new PortalAdapter.PortalCallback<ArrayList<Homework>>() {
			@Override
			public void onSuccess(ArrayList<Homework> homeworkList) {
				synchronized (this) {
					Log.d(TAG, "onSuccess");
					// Sorts in place by Homework's natural ordering, changing the list the portal
					// handed over. The cache is then replaced before refreshLayout runs, so the
					// filter sees the new data.
					Collections.sort(homeworkList);
					HomeworkChildView.this.allHomeworkList = homeworkList;
					HomeworkChildView.this.refreshLayout();
					HomeworkChildView.this.setRefreshing(false);
					HomeworkChildView.this.listener.onLoaded();
				}
			}

			@Override
			public void onFailure(int statusCode, String error) {
				Log.d(TAG, "onFailure:" + error);
				HomeworkChildView.this.setRefreshing(false);

				// -2: server did not respond, -1: network error
				if (statusCode == -2) {
					ParentApp.showAlert(
							HomeworkChildView.this.getContext(),
							R.string.alert_get_homework_server_no_response, false);
				} else if (statusCode == -1) {
					ParentApp.showAlert(
							HomeworkChildView.this.getContext(),
							R.string.alert_network_error, false);
				} else {
					// Any other status code, including positive server codes, goes to the generic
					// alert together with the server's message.
					ParentApp.showGeneralAlert(HomeworkChildView.this.getContext(), statusCode, error, false);
				}
			}
		});
		Log.d(TAG, "<<< getHomeworks");
	}

	private class HomeworkListAdapter extends BaseAdapter {

        private ArrayList<Homework> homeworkList;
		/**
		 * One formatter per adapter: year/month/day followed by 24-hour time. Locale.US keeps the
		 * output the same whatever the device locale is.
		 */
		private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd, HH:mm", Locale.US);

        public void updateList(ArrayList<Homework> list) {
            homeworkList = list;
            notifyDataSetChanged();
        }

		public int getCount() {
            if (homeworkList != null)
                return homeworkList.size();

			return 0;
		}

		public boolean isEnabled(int position) {
			// Rows are display-only. Returning false for every position makes the ListView ignore
			// taps and selection.
			return false;
		}

		public Homework getItem(int position) {
            if (homeworkList != null)
                return homeworkList.get(position);

			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View listItemLayout = convertView;

			// Rows may be recycled, so every view is rebound on each call. No view holder is kept,
			// so the findViewById lookups run every time.
			if (convertView == null) {
                listItemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_homework, null);
			}

			ImageView thumbnailView = (ImageView) listItemLayout.findViewById(R.id.imageView_homework_thumbnail);
			TextView titleLabel = (TextView) listItemLayout.findViewById(R.id.textView_homework_title);
			TextView subjectLabel = (TextView) listItemLayout.findViewById(R.id.textView_homework_subject);
			TextView deadlineLabel = (TextView) listItemLayout.findViewById(R.id.textView_homework_deadline);
			ImageView statusIcon = (ImageView) listItemLayout.findViewById(R.id.imageView_notice_status);

			Homework homework = this.getItem(position);
			titleLabel.setText(homework.getName());
			subjectLabel.setText(homework.getSubjectName());
			// The deadline is in seconds. Casting to long before multiplying by 1000 avoids int
			// overflow: for example, 1,700,000,000 s becomes 1,700,000,000,000 ms, which is beyond
			// the int range.
			deadlineLabel.setText(parent.getContext().getString(R.string.label_homework_deadline, dateFormat.format(new Date((long)homework.getDeadline() * 1000))));

			// The checks run in priority order, so an item that is both overdue and submitted
			// shows the overdue icon. The final branch hides the icon so that a recycled row does
			// not keep an earlier item's icon.
			if (homework.isOverdue()) {
				statusIcon.setImageResource(R.drawable.ic_overdue);
				statusIcon.setVisibility(View.VISIBLE);
			} else if (homework.isSubmitted()) {
				statusIcon.setImageResource(R.drawable.ic_signed);
				statusIcon.setVisibility(View.VISIBLE);
			} else if (homework.isUrgent()) {
				statusIcon.setImageResource(R.drawable.ic_urgent);
				statusIcon.setVisibility(View.VISIBLE);
			} else {
				statusIcon.setVisibility(View.GONE);
			}

			// Modules not listed here fall through to the unknown icon.
			switch (homework.getModule()) {
				case QUIZ:
					thumbnailView.setImageResource(R.drawable.ic_questionpaper);
					break;
				case MOBILELEARNING:
					thumbnailView.setImageResource(R.drawable.ic_mobilelearning);
					break;
				case VOTING:
					thumbnailView.setImageResource(R.drawable.ic_voting);
					break;
				case FORUM:
					thumbnailView.setImageResource(R.drawable.ic_discuss);
					break;
				case PEERSELF:
					thumbnailView.setImageResource(R.drawable.ic_peerself);
					break;
				case SURVEY:
					thumbnailView.setImageResource(R.drawable.ic_survey);
					break;
				case MINDMAP:
					thumbnailView.setImageResource(R.drawable.ic_mindmap);
					break;
				case RESOURCE:
					thumbnailView.setImageResource(R.drawable.ic_filewebsite);
					break;
				case CTWORK:
                    thumbnailView.setImageResource(R.drawable.ic_creativework);
					break;
				case CMS:
                    thumbnailView.setImageResource(R.drawable.ic_diy);
					break;
				default:
					thumbnailView.setImageResource(R.drawable.ic_unknown);
					break;
			}

			return listItemLayout;
		}
	}

	public interface HomeworkChildViewListener {
		public void onLoaded();
	}
}
