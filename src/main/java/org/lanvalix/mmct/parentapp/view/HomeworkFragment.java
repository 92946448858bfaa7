/*
 * Hosts the per-child homework views and supplies their display mode through the action bar's list
 * navigation, whose entries come from R.array.title_homeworks. Each selection change calls
 * refresh(), and each child view reads the selected index back through its DisplayModeListener. A
 * help menu item opens the homework tooltips screen. That screen also opens automatically after a
 * successful load until it has been recorded as shown.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.TooltipsActivity;
import org.lanvalix.mmct.parentapp.model.Child;

public class HomeworkFragment extends BasePagerFragment implements ActionBar.OnNavigationListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu would not run, and the help item
		// would be missing.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.homework, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_homework_help:
				Intent intent = new Intent(this.getActivity(), TooltipsActivity.class);
				intent.putExtra("key.tooltips.type", "homework");
				this.startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The title is hidden to make room for the dropdown that replaces it, and this fragment is
		// registered as the dropdown's callback.
		this.getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		this.getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		this.getActivity().getActionBar().setListNavigationCallbacks(ArrayAdapter.createFromResource(this.getActivity(),
			R.array.title_homeworks, R.layout.simple_dropdown_item), this);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		this.refresh();
		return true;
	}

	@Override
	public SwipeRefreshChildView makeChildView(Child child) {
		HomeworkChildView childView = new HomeworkChildView(getActivity(), child, new HomeworkChildView.HomeworkChildViewListener() {
			@Override
			public void onLoaded() {
				ParentApp app = ParentApp.getInstance();
		
				// getActivity() is checked because the load callback can arrive after the fragment
				// has detached. The flag is set only after the screen is launched, so a detached
				// fragment tries again on a later load.
				if (!app.getHasTooltipsShown("homework") && HomeworkFragment.this.getActivity() != null) {
					Intent intent = new Intent(HomeworkFragment.this.getActivity(), TooltipsActivity.class);
					intent.putExtra("key.tooltips.type", "homework");
					HomeworkFragment.this.startActivity(intent);
					app.setTooltipsHasShown("homework");
				}
			}
		});
		childView.setDisplayModeListener(new SwipeRefreshChildView.DisplayModeListener() {
			@Override
			public int getModeIndex() {
				// Returns -1 when there is no activity, and HomeworkChildView's filter matches no
				// items for that value.
				if (HomeworkFragment.this.getActivity() != null)
					return HomeworkFragment.this.getActivity().getActionBar().getSelectedNavigationIndex();
				
				return -1;
			}
		});
		return childView;
	}
}
