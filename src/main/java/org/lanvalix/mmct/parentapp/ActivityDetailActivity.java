/*
 * Shows a list of activity records as swipeable detail pages and opens on the record the caller
 * picked. onCreate reads the list, the selected record and the child from the saved state, or from
 * the launching intent's extras on first launch. It hands the list to a pager adapter that builds
 * one detail fragment per record. onSaveInstanceState writes the same three keys back, with the
 * visible page as the selected record, so recreation resumes there. The screen registers with the
 * ParentApp singleton in onCreate, unregisters in onDestroy, and closes itself when session
 * renewal fails or the child relation is removed.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;

import org.lanvalix.mmct.parentapp.model.Child;

public class ActivityDetailActivity extends Activity implements ParentApp.ParentAppListener{
	/**
	 * Bundle keys shared by the launching intent, the activity's saved state and, for
	 * KEY_ACTIVITY, the detail fragment's own saved state.
	 */
	public static final String KEY_ACTIVITY = "key.activity";
	public static final String KEY_CHILD = "key.child";
	public static final String KEY_ACTIVITY_LIST = "key.activity.list";
	private ViewPager pager;
	private Child child;
	private ActivityDetailFragmentAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ParentApp.getInstance().addListener(this);
		setContentView(R.layout.fragment_pager_detail);
		// Saved state takes priority over the intent extras, so after recreation the page that was
		// visible is restored rather than the one first tapped.
		Bundle bundle = savedInstanceState;
		if(bundle == null){
			bundle = getIntent().getExtras();
		}
		ArrayList<org.lanvalix.mmct.parentapp.model.Activity> list = bundle.getParcelableArrayList(KEY_ACTIVITY_LIST);
		org.lanvalix.mmct.parentapp.model.Activity activity = 
				bundle.getParcelable(KEY_ACTIVITY);
		
		child = bundle.getParcelable(KEY_CHILD);
    	// The title and Up navigation are only set when a child was passed; otherwise the action
    	// bar keeps its defaults.
    	if(child != null) {
    		getActionBar().setTitle(child.getName());
    		getActionBar().setDisplayHomeAsUpEnabled(true);
        }
		
		adapter = new ActivityDetailFragmentAdapter(getFragmentManager(), list);
		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// indexOf matches by the model's equals; if the selected record is not in the list, index
		// is -1 and the pager stays on its first page.
		int index = list.indexOf(activity);
		if(index >= 0){
			pager.setCurrentItem(index);
		}
	}
	
	@Override
	protected void onDestroy(){
		ParentApp.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(KEY_ACTIVITY_LIST, adapter.getActivityList());
		// The record stored as selected is the one on the current page, which onCreate looks up
		// again with indexOf on recreation.
		outState.putParcelable(KEY_ACTIVITY, adapter.getActivityList().get(pager.getCurrentItem()));
		outState.putParcelable(KEY_CHILD, child);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Up simply closes this screen, and the item is still passed on to the superclass.
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Pages over the list it was given, one fresh fragment per position; a null list yields zero
	 * pages.
	 */
	private class ActivityDetailFragmentAdapter extends FragmentPagerAdapter{
		private ArrayList<org.lanvalix.mmct.parentapp.model.Activity> activityList;
		public ActivityDetailFragmentAdapter(FragmentManager fm,
				ArrayList<org.lanvalix.mmct.parentapp.model.Activity> list) {
			super(fm);
			this.activityList = list;
		}

		@Override
		public Fragment getItem(int position) {
			return ActivityDetailFragment.newInstance(activityList.get(position));
		}

		@Override
		public int getCount() {
			return activityList != null?activityList.size() : 0;
		}
		
		public ArrayList<org.lanvalix.mmct.parentapp.model.Activity> getActivityList(){
			return activityList;
		}
		
	}
	
	public static class ActivityDetailFragment extends Fragment{
		private org.lanvalix.mmct.parentapp.model.Activity activity;
		/**
		 * The record is put on the field directly, so a fragment recreated by the framework gets
		 * it back only from the state it saved in onSaveInstanceState, which onCreateView reads.
		 */
		public static Fragment newInstance(org.lanvalix.mmct.parentapp.model.Activity activity){
			ActivityDetailFragment fragment = new ActivityDetailFragment();
			fragment.activity = activity;
			return fragment;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			// Restores the record from this fragment's own saved state under the same key the
			// activity uses.
			if(savedInstanceState != null){
				activity = savedInstanceState.getParcelable(KEY_ACTIVITY);
			}
			View view = inflater.inflate(R.layout.activity_activities_detail, null);
			TextView title = (TextView) view.findViewById(R.id.textView_activities_detail_title);
			TextView time = (TextView) view.findViewById(R.id.textView_activities_detail_time);
			TextView description = (TextView) view.findViewById(R.id.textView_activities_detail_description);
			
			title.setText(activity.getName());
			time.setText(activity.getTimeString());
			description.setText(activity.getDescription());
			
			return view;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putParcelable(KEY_ACTIVITY, activity);
		}
		
		public org.lanvalix.mmct.parentapp.model.Activity getOwner(){
			return activity;
		}
	}

	@Override
	public void onRenewLoginSession(boolean success, boolean isAppResume) {
		// A failed session renewal closes the screen with a cancelled result; success leaves it
		// open.
		if (!success) {
			setResult(RESULT_CANCELED);
			finish();
		} 
	}

	@Override
	public void onNoRelation(Child child) {
		finish();
	}

	@Override
	public void onForceUpgradeCheck(boolean isForceUpgrade) {
		ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
	}
}
