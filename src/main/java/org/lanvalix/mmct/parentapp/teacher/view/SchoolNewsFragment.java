/*
 * School news screen with a filter taken from the school_news_option strings. The action bar title
 * starts at the first option, and tapping it opens a popup listing every option. Picking one
 * renames the title, passes the option's position to the child view as its tab index, and reloads.
 * The news child view starts loading as soon as it is created, and tapping an item opens
 * SchoolNewsDetail for that news entry.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.List;

import org.lanvalix.mmct.parentapp.SchoolNewsDetail;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.view.SchoolNewsChildView;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class SchoolNewsFragment extends BaseFragment{
    
    private SchoolNewsChildView childView;
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BaseActivity)getActivity()).tvActionBarTitle.setEnabled(true);
        ((BaseActivity)getActivity()).tvActionBarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFilterWindow();
            }
        });
        // The title starts as the first option, but no tab index is set here; the child view keeps
        // its own starting tab.
        String title = getActivity().getResources().getStringArray(R.array.school_news_option)[0];
        ((BaseActivity)getActivity()).tvActionBarTitle.setText(title);
        
    }

	@Override
	public SwipeRefreshChildView makeChildView(Child child) {
		childView = new SchoolNewsChildView(getActivity(), child, new SchoolNewsChildView.SchoolNewsChildViewListener() {
			
			public void onViewRequest(List<News> list, Child chosenChild, News news) {
				Intent i = new Intent(getActivity(), SchoolNewsDetail.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("key.news", news);
				i.putExtras(bundle);
				// The detail screen is opened with request code 9000.
				startActivityForResult(i, 9000);
			}

			@Override
			public void onLoaded() {
			}

			@Override
			public void updateUnreadCount() {
			}
		});
		// Loads straight away, unlike the notice screen, which waits for a semester.
		childView.refresh();
		return childView;
	}

    private void popFilterWindow() {
        final TextView tvActionbarTitle = ((BaseActivity) getActivity()).tvActionBarTitle;
        if(tvActionbarTitle == null){
            return;
        }
        // The options are re-read each time the popup opens, so the list and the chosen title
        // always come from the same array.
        final String[] titleOptions = getActivity().getResources().getStringArray(R.array.school_news_option);
            final PopupWindow popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout ll = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.popup_calendar_event, null);
            ListView listView = (ListView) ll.findViewById(R.id.list);
            listView.setAdapter(new BaseAdapter() {
                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
            		view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_notice_detail_reply_textview, null);
                    String title = titleOptions[i];
                    ((TextView) view).setText(title);
                    return view;
                }

                @Override
                public Object getItem(int i) {
                    return titleOptions[i];
                }

                @Override
                public int getCount() {
                    return titleOptions.length;
                }

                @Override
                public long getItemId(int i) {
                    // Rows have no ids of their own, so the position is used.
                    return i;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    popupWindow.dismiss();
                    ((BaseActivity)getActivity()).tvActionBarTitle.setText(titleOptions[i]);
     		       	// The option's position in the array is passed as the tab index, so the array
     		       	// order decides which tab each entry selects.
     		       	childView.setTabIndex(i);
     		       	childView.refresh();
                }
            });
            popupWindow.setContentView(ll);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            // Anchored under the title, offset by half its measured height, as in the notice
            // semester picker.
            popupWindow.showAsDropDown(tvActionbarTitle, 0, tvActionbarTitle.getMeasuredHeight()/2, Gravity.CENTER);

    }
}
