/*
 * Pages through a list of notices for one child, with a NoticeDetailFragment per position. When a
 * fragment reports a signed notice, that notice is marked in dirtyNoticeSet and
 * notifyDataSetChanged runs. getItemPosition then answers POSITION_NONE once for that fragment and
 * clears the mark, so the pager treats only that page as changed.
 */
package org.lanvalix.mmct.parentapp.model.adapter;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashSet;

import org.lanvalix.mmct.parentapp.NoticeDetailActivity;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.Notice;

public class NoticeDetailFragmentAdapter extends FragmentPagerAdapter {
    private ArrayList<Notice> noticeList;
    private Child child;
    private HashSet<Notice> dirtyNoticeSet;

    public NoticeDetailFragmentAdapter(FragmentManager fm, ArrayList<Notice> noticeList, Child child) {
        super(fm);
        this.noticeList = noticeList;
        this.child = child;
        this.dirtyNoticeSet = new HashSet<Notice>();
    }

    @Override
    public Fragment getItem(int position) {
        return NoticeDetailActivity.NoticeDetailFragment.newInstance(noticeList.get(position), child, new NoticeDetailActivity.NoticeDetailFragmentListener() {
            @Override
            public void onNoticeSigned(Notice notice) {
                // Notices are matched by Notice equals and hashCode in the set.
                dirtyNoticeSet.add(notice);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return (noticeList != null) ? noticeList.size() : 0;
    }
    
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof NoticeDetailActivity.NoticeDetailFragment) {
            if (dirtyNoticeSet.contains(((NoticeDetailActivity.NoticeDetailFragment)object).getNotice())) {
                dirtyNoticeSet.remove(((NoticeDetailActivity.NoticeDetailFragment)object).getNotice());
                // The mark is removed first, so later refreshes keep the page unless it is signed
                // again.
                return POSITION_NONE;
            }
        }
        
        return super.getItemPosition(object);
    }

    public Notice getNotice(int position) {
        // A null or empty list gives null, but a position past the end still throws.
        if (noticeList == null || noticeList.size() <= 0)
            return null;
        
        return noticeList.get(position);
    }
    
    public Child getChild() {
        return this.child;
    }
}
