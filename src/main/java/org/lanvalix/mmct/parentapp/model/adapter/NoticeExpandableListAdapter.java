/*
 * Shows notices grouped by issue date in an ExpandableListView. Each NoticeGroup is a header row,
 * and its member list supplies the notice rows. updateList swaps the list without notifying, so
 * callers refresh the view themselves. On each bind the current user's role picks the layout of
 * every notice row: deadlines with a parent status icon, or signed and paid counts with a teacher
 * status icon.
 */
package org.lanvalix.mmct.parentapp.model.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticeGroup;

public class NoticeExpandableListAdapter extends BaseExpandableListAdapter {
    private ArrayList<NoticeGroup> noticeGroupList;
    /**
     * Locale.US keeps the digits and separators fixed whatever the device locale. Header dates and
     * both deadlines use this format.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

    public NoticeExpandableListAdapter() {
        this.noticeGroupList = new ArrayList<NoticeGroup>();
    }
    
    public void updateList(final ArrayList<NoticeGroup> noticeGroupList) {
        // Keeps the caller's list itself and does not call notifyDataSetChanged.
        this.noticeGroupList = noticeGroupList;
    }
    
    @Override
    public Notice getChild(int groupPosition, int childPosition) {
        // Group members are cast to Notice.
        return (Notice) getGroup(groupPosition).getMemberList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The notice's own id is returned, though hasStableIds still reports false.
        return getChild(groupPosition, childPosition).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // No view holder is used. Every view is looked up and every field set on each call, so a
        // recycled row keeps nothing from its last notice.
        if (convertView == null) 
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notice, null);
        
        TextView textViewNoticeSequence = (TextView) convertView.findViewById(R.id.textView_notice_sequence);
        TextView textViewNoticeTitle = (TextView) convertView.findViewById(R.id.textView_notice_title);
        TextView textViewNoticeDeadline = (TextView) convertView.findViewById(R.id.textView_notice_deadline);
        TextView textViewNoticePaymentDeadline = (TextView) convertView.findViewById(R.id.textView_notice_payment_deadline);
        TextView textViewNoticeSignedInfo = (TextView) convertView.findViewById(R.id.textView_notice_signed);
        TextView textViewNoticePaidInfo = (TextView) convertView.findViewById(R.id.textView_notice_paid);
        ImageView imageViewStatus = (ImageView) convertView.findViewById(R.id.imageView_notice_status);
        Notice notice = getChild(groupPosition, childPosition);
        // Zero-pads to three digits, so sequence 7 shows as "007".
        textViewNoticeSequence.setText(String.format("%03d", notice.getSequence()));
        textViewNoticeTitle.setText(notice.getTitle());
        // Unread titles get the darker grey (0x22 per channel), read ones the lighter 0x77.
        int color = notice.isUnread() ? 0x22 : 0x77;
        textViewNoticeTitle.setTextColor(Color.rgb(color, color, color));
        // The deadline is multiplied by 1000 to milliseconds. The text is set even when the next
        // line hides it.
        textViewNoticeDeadline.setText(parent.getContext().getString(R.string.label_notice_deadline, dateFormat.format(new Date(notice.getDeadline() * 1000))));
        // A deadline of zero or below counts as none and hides the line.
        textViewNoticeDeadline.setVisibility(notice.getDeadline() > 0 ? View.VISIBLE : View.GONE);
        textViewNoticePaymentDeadline.setText(parent.getContext().getString(R.string.label_notice_payment_deadline, dateFormat.format(new Date(notice.getPaymentDeadline() * 1000))));
        textViewNoticePaymentDeadline.setVisibility(notice.getPaymentDeadline() > 0 ? View.VISIBLE : View.GONE);
        // Teachers see signed and paid counts instead of deadlines, and the icon comes from the
        // teacher status. A row drawn after logout, with no user left, keeps the parent form.
        if (ParentApp.getInstance().getMyself() != null
                && ParentApp.RoleType.teacher.equals(ParentApp.getInstance().getMyself().getRole())) {
            textViewNoticeDeadline.setVisibility(View.GONE);
            textViewNoticePaymentDeadline.setVisibility(View.GONE);
            textViewNoticePaidInfo.setVisibility(View.VISIBLE);
            textViewNoticeSignedInfo.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder();
            textViewNoticeSignedInfo.setText(parent.getContext().getString(R.string.label_signed_amount) + notice.getNumSigned() + "/" + notice.getTotalNumSign());
            builder.append(parent.getContext().getString(R.string.label_paid_amount));
            // "---" appears only when both counts are zero; 0 paid of 30 students still prints
            // "0/30".
            if (notice.getNumPaid() == 0 && notice.getTotalNumStudent() == 0) {
                builder.append("---");
            } else {
                builder.append(notice.getNumPaid());
                builder.append("/");
                builder.append(notice.getTotalNumStudent());
            }
            
            textViewNoticePaidInfo.setText(builder.toString());
            // DRAFT and SCHEDULE share the draft icon, and every other teacher status gets the
            // signed icon.
            switch (notice.getTeacherNoticeStatus()) {
                case DRAFT:
                case SCHEDULE:
                    imageViewStatus.setImageResource(R.drawable.ic_draft);
                    break;
                    
                default:
                    imageViewStatus.setImageResource(R.drawable.ic_signed_new);
                    break;
            }
        } else {
            textViewNoticePaidInfo.setVisibility(View.GONE);
            textViewNoticeSignedInfo.setVisibility(View.GONE);
            // Each listed parent status has its own icon, and any other status falls back to the
            // pending icon.
            switch (notice.getNoticeStatus()) {
                case Overdue:
                    imageViewStatus.setImageResource(R.drawable.ic_overdue_new);
                break;
                case Urgent:
                    imageViewStatus.setImageResource(R.drawable.ic_urgent_new);
                break;
                case Payment:
                    imageViewStatus.setImageResource(R.drawable.ic_pending_with_payment_new);
                break;
                case Signed:
                    imageViewStatus.setImageResource(R.drawable.ic_signed_new);
                break;
                case ProcessingPayment:
                    imageViewStatus.setImageResource(R.drawable.ic_processing_payment);
                break;
                
                default:
                    imageViewStatus.setImageResource(R.drawable.ic_pending_new);
                break;
            }
        }
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getMemberList().size();
    }

    @Override
    public NoticeGroup getGroup(int groupPosition) {
        return noticeGroupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return noticeGroupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are the issue date in milliseconds, so two groups with the same date get the
        // same id.
        return getGroup(groupPosition).getDate().getTime();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notice_section_header, null);
        
        TextView textViewNoticeSectionHeader = (TextView) convertView.findViewById(R.id.textView_notice_section_header);
        // The header shows only the group's issue date, formatted like the deadlines.
        textViewNoticeSectionHeader.setText(parent.getContext().getString(R.string.label_notice_issued, dateFormat.format(getGroup(groupPosition).getDate())));
        
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
