/*
 * Shows one child's classes for today in a pull-to-refresh grid under a dated header, and opens a
 * class's timetable download in the in-app media browser when a cell is tapped. Loading starts in
 * the constructor and again on every pull. refresh turns the spinner on and asks the portal
 * adapter for the class list. On success the callback fills the grid adapter, stops the spinner
 * and tells the listener; on failure it stops the spinner and shows an alert. A scroll listener
 * lets a pull start only when the grid sits at its very top.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pccw.hktedu.parentapp.R;

import java.util.List;

import org.lanvalix.mmct.parentapp.MediaBrowserActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.EventClass;
import org.lanvalix.mmct.parentapp.model.adapter.ClassListAdapter;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.HeaderGridView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;
import org.json.JSONArray;

public class TimetableClassChildView extends SwipeRefreshChildView implements AdapterView.OnItemClickListener {
	private static final String TAG = "TimetableClassChildView";
	private HeaderGridView mGridClass;
	private TextView mTvDate;
	private ClassListAdapter listAdapter;

	private TextView footerTextView;
	private AlertDialog mDialog;

	private Thread downloadThread;

	private TimetableChildViewListener listener;

	public TimetableClassChildView(Context context, Child child, TimetableChildViewListener listener) {
		super(context, child);
		// Stored before the first refresh below, because a successful load calls
		// listener.onLoaded().
		this.listener = listener;

		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}

		});

		refresh();
	}

	@Override
	protected View onCreateEmbeddedView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_timetable_class_list, null);
		View headerView = LayoutInflater.from(getContext()).inflate(R.layout.item_timetable_class_header, null);
		mGridClass = (HeaderGridView)view.findViewById(R.id.gv_class);
		mTvDate = (TextView)headerView.findViewById(R.id.tv_date);
		// The header reads the today label, a divider, then the current date in a Chinese or
		// English day-of-week pattern; the time is passed in seconds, hence the division by 1000.
		mTvDate.setText(getResources().getString(R.string.label_event_today) + getResources().getString(R.string.hint_event_detail_divider)
				+ CommonUtils.getDateFormat(CommonUtils.isZh()?CommonUtils.dayofWeekMonthYearFormatZh:CommonUtils.dayofWeekMonthYearFormat, System.currentTimeMillis()/1000));
		listAdapter = new ClassListAdapter(getContext());
		mGridClass.addHeaderView(headerView);
		mGridClass.setAdapter(listAdapter);
		mGridClass.setOnItemClickListener(this);
		mGridClass.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Swipe refresh is enabled only at the very top: position 0 is first, and its
				// child is either flush with the top or absent, as in an empty grid. At any other
				// scroll position it is disabled, so a downward drag scrolls the grid instead of
				// refreshing.
				View c = view.getChildAt(firstVisibleItem);

				if (firstVisibleItem == 0 && (c == null || c.getTop() == 0)) {
					setEnabled(true);
				} else {
					setEnabled(false);
				}
			}
		});
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// Taps on positions 0 and 1 are ignored; position 2 maps to adapter index 0, and position
		// 5 to index 3.
		int itemIndex = position - 2; //minus header view ; index by zero base
		if(itemIndex < 0){
			return;
		}

		EventClass eventClass = listAdapter.getItem(itemIndex);
		// A one-element JSON array, so the URL asks for the timetable of a single class.
		JSONArray ids = new JSONArray().put(eventClass.getClassid());

		// The URL is the base API address plus the download path, filled with the child's user id,
		// the id array and "zh" or "en". Spaces are stripped only from the formatted path, not
		// from the base address.
		String url = ParentApp.getPortalAdapter().getServerApiUrl()
				+ String.format(getResources().getString(R.string.url_timetable_download),
				String.valueOf(getChild().getUserId()),
				ids.toString(),
				CommonUtils.isZh()? "zh" : "en").replace(" ", "");
		Intent intent = new Intent(getContext(), MediaBrowserActivity.class);
		intent.putExtra("key.url", url);
		intent.putExtra("key.should.set.cookies", true);

		getContext().startActivity(intent);
	}

	@Override
	public void refresh() {
		// The spinner is switched on here and switched off in both loadClass callbacks, on success
		// and on failure alike.
		setRefreshing(true);
		loadClass();
	}

	private void loadClass() {
		ParentApp.getPortalAdapter().getClassList(getChild().getUserId(), new PortalAdapter.PortalCallback<List<EventClass>>() {
			@Override
			public void onSuccess(final List<EventClass> objects) {
				synchronized (this) {
					// The adapter is updated before onLoaded fires, so the listener sees the new
					// list.
					listAdapter.update(objects);
					setRefreshing(false);
					listener.onLoaded();
				}
			}

			@Override
			public void onFailure(final int errorCode, final String errorMessage) {
				setRefreshing(false);

				// Error code -2 shows the no-response alert and -1 the network-error alert; any
				// other code shows a general alert built from the code and message.
				if(errorCode == -2){
					ParentApp.showAlert(getContext(), R.string.alert_server_no_response, false);
				}else if(errorCode == -1){
					ParentApp.showAlert(getContext(), R.string.alert_network_error, false);
				}else{
					ParentApp.showGeneralAlert(getContext(), errorCode, errorMessage, false);
				}
			}
		});

	}


	/**
	 * onLoaded is called after each successful class-list load, once the grid adapter holds the
	 * new classes.
	 */
	public interface TimetableChildViewListener {
		void onViewRequest(Child child, EventClass ec, int count);
		void onLoaded();
	}

}
