/*
 * Calendar screen built on the per-child pager, with CalendarChildView pages, a search menu action
 * and an action bar title. Tapping an item on a page opens the event detail screen with the child,
 * the tapped date, and the event or timetable entry. The search action opens the search result
 * screen for the child on the current page.
 */
package org.lanvalix.mmct.parentapp.view;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pccw.hktedu.parentapp.R;

import java.util.List;

import org.lanvalix.mmct.parentapp.CalendarSearchResultActivity;
import org.lanvalix.mmct.parentapp.EventDetailActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.ScheduleData;

public class CalendarFragment extends BasePagerFragment {

    private MenuItem mItemSearch;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called and the search item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.school_channel, menu);

        mItemSearch = menu.findItem(R.id.action_search);

        mItemSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The pager index is used directly as an index into the app's child list, matching
                // the order in which refreshPager built the pages.
                int currentPage = viewPager.getCurrentItem();
                List<Child> childs = ParentApp.getInstance().getChildren();
                // With no children loaded nothing is opened.
                if(childs != null && childs.size() > 0){
                    Child child = childs.get(currentPage);
                    if(child != null){
                        Intent intent = new Intent(getActivity(), CalendarSearchResultActivity.class);
                        intent.putExtra("key.child", child);
                        startActivity(intent);
                    }else{
                        return false;
                    }
                }
                // Returns false even after starting the search, so the click is not marked as
                // consumed and the menu's normal handling still runs.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search is handled by the item's own click listener, so this only delegates.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows a plain action bar with this screen's title, without list navigation.
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActivity().getActionBar().setTitle(R.string.title_activities);
    }

    @Override
    public CalendarChildView makeChildView(Child child) {
        return new CalendarChildView(getActivity(), child, new CalendarChildView.CalendarChildViewListener() {
            @Override
            public void onViewRequest(Child child, Object item, String[] date) {
                Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                intent.putExtra("key.child", child);
                intent.putExtra("key_calendar_click_date", date);
                // Only one of the two item extras is added, chosen by the item's type; any other
                // type opens the screen with just the child and the date.
                if (item instanceof Event) {
                    intent.putExtra("key.calendar.event", (Event) item);
                }else if (item instanceof ScheduleData) {
                    intent.putExtra("key.calendar.time.table", (ScheduleData) item);
                }
                startActivity(intent);
            }

            // Left empty: this screen does nothing when a page finishes loading.
            @Override
            public void onLoaded() {

            }
        });
    }
}
