/*
 * Shows the teacher calendar as a CalendarChildView and turns the host activity's left menu button
 * into a search button that opens the calendar search screen. Tapping a date or entry opens
 * EventDetailActivity with request code 1007. A RESULT_OK coming back under that code refreshes
 * the calendar. The host activity must be a BaseActivity, because its ivLeftMenu is modified here.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.TimetableData;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.teacher.CalendarSearchResultActivity;
import org.lanvalix.mmct.parentapp.EventDetailActivity;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class CalendarFragment extends BaseFragment {

    private CalendarChildView calendarView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BaseActivity)getActivity()).ivLeftMenu.setImageResource(android.R.drawable.ic_menu_search);
        ((BaseActivity)getActivity()).ivLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CalendarSearchResultActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1007 matches the request code used in onViewRequest, so only a successful return from
        // the event detail screen triggers a refresh.
        if (resultCode == Activity.RESULT_OK && requestCode == 1007) {
            calendarView.refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The calendar view is the fragment's whole root view, and its listener turns taps into
        // detail-screen launches.
        calendarView = new CalendarChildView(getActivity(), new CalendarChildView.CalendarChildViewListener() {
            @Override
            public void onViewRequest(String[] mClickDate, Object obj) {
                Intent intent = new Intent (getActivity(), EventDetailActivity.class);
                intent.putExtra("key_calendar_click_date", mClickDate);
                // An Event or a TimetableData is attached under its own extra key. Any other
                // object type sends only the clicked date.
                if (obj instanceof Event) {
                    Event event = (Event) obj;
                    intent.putExtra("key.calendar.event", event);
                }
                else if (obj instanceof TimetableData) {
                    TimetableData data = (TimetableData) obj;
                    intent.putExtra("key.calendar.time.table", data);
                }
                startActivityForResult(intent, 1007);
            }

            @Override
            public void onLoaded() {

            }
        });
        return calendarView;
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        // Returns null because the calendar view is created in onCreateView instead.
        return null;
    }
}
