/*
 * Hosts notice child views and lets the user pick a filter mode from a popup under the action-bar
 * title. The chosen list position becomes modeIndex, which each NoticeChildView reads back through
 * its DisplayModeListener, and the most recently made child view is then refreshed. Tapping a
 * notice opens NoticeDetailActivity with the child, notice and mode. The left menu button opens
 * the notice tooltips.
 */
package org.lanvalix.mmct.parentapp.student.view;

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

import java.util.Arrays;
import java.util.List;

import org.lanvalix.mmct.parentapp.TooltipsActivity;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.student.NoticeDetailActivity;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.teacher.view.BaseFragment;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class NoticeFragment extends BaseFragment {

    /**
     * Current filter mode; it starts at 0, matching the first title shown in onViewCreated. It is
     * read live by child views, never copied into them.
     */
    private int modeIndex;
    private List<String> filterOptionList;

    /**
     * Only the most recently created child view is kept, so a filter change refreshes just that
     * one.
     */
    private NoticeChildView childView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title array provides both the popup entries and the title text, so its order defines
        // the mode indexes.
        filterOptionList = Arrays.asList(getActivity().getResources().getStringArray(R.array.title_notices));

        ((BaseActivity) getActivity()).ivLeftMenu.setImageResource(R.drawable.btn_teacher_help);
        ((BaseActivity) getActivity()).ivLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TooltipsActivity.class);
                intent.putExtra("key.tooltips.type", "notice");
                startActivity(intent);
            }
        });

        // change title panel (dropdown menu)
        ((BaseActivity) getActivity()).tvActionBarTitle.setEnabled(true);
        ((BaseActivity) getActivity()).tvActionBarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFilterWindow();
            }
        });
        ((BaseActivity) getActivity()).tvActionBarTitle.setText(filterOptionList.get(0));
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        // The host ignores first-batch, refresh and pending-count events; only notice clicks are
        // acted on.
        childView = new NoticeChildView(getActivity(), child, new NoticeChildView.NoticeChildViewListener() {
            @Override
            public void onViewRequest(int modeIndex, Child child, Notice notice) {
                Intent intent = new Intent(getActivity(), NoticeDetailActivity.class);
                intent.putExtra("key.child", child);
                intent.putExtra("key.notice", notice);
                intent.putExtra("key.mode.index", modeIndex);

                startActivity(intent);
            }

            @Override
            public void onFirstBatchLoaded() {

            }

            @Override
            public void onNoticeListRefresh() {

            }

            @Override
            public void updatePendingCount(Child child, int count) {

            }
        });
        childView.setDisplayModeListener(new SwipeRefreshChildView.DisplayModeListener() {
            @Override
            public int getModeIndex() {
                return modeIndex;
            }
        });

        // Loads immediately, using whatever modeIndex is current at creation.
        childView.refresh();
        return childView;
    }

    private void popFilterWindow() {
        final TextView textView = ((BaseActivity) getActivity()).tvActionBarTitle;
        if (textView == null) return;

        // Full-width popup whose height fits the list. The rows are built from filterOptionList,
        // so position n is mode n.
        final PopupWindow popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.popup_calendar_event, null);

        ListView listView = (ListView) linearLayout.findViewById(R.id.list);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String title = filterOptionList.get(position);
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_notice_detail_reply_textview, null);
                ((TextView) convertView).setText(title);
                return convertView;
            }

            @Override
            public Object getItem(int position) {
                return filterOptionList.get(position);
            }

            @Override
            public int getCount() {
                return filterOptionList.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupWindow.dismiss();
                // Sets the mode before refreshing, because refresh() reads it through the
                // DisplayModeListener.
                modeIndex = position;

                textView.setText(filterOptionList.get(position));
                childView.refresh();
            }
        });

        popupWindow.setContentView(linearLayout);
        // Outside touch and focus together let a tap elsewhere or the back key close the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Shown below the title, shifted down by half the title's measured height.
        popupWindow.showAsDropDown(textView, 0, textView.getMeasuredHeight() / 2, Gravity.CENTER);
    }
}
