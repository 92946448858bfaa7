package org.lanvalix.mmct.parentapp.model.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pccw.hktedu.parentapp.R;

import java.util.List;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.MessageItem;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.ExpandableTextView;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ViewHolder> {

    private Context context;
    private OnMessageItemClickListener listener;
    private List<MessageItem> messageList;
    /**
     * Sent with readMessage. It must be set before unread items are bound, otherwise the default 0
     * is sent.
     */
    private int userId;
    /**
     * Expand state and measured heights for ExpandableTextView, keyed by adapter position.
     * updateList does not reset them, so after a new list they apply to whatever message sits at
     * that position.
     */
    private final SparseBooleanArray mCollapsedStatus;
    private final SparseIntArray mCollapsedHeights;

    public MessageListAdapter(Context context, OnMessageItemClickListener onMessageItemClickListener) {
        this.context = context;
        listener = onMessageItemClickListener;
        mCollapsedStatus = new SparseBooleanArray();
        mCollapsedHeights = new SparseIntArray();
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void updateList(List<MessageItem> unreadList) {
        messageList = unreadList;
        notifyDataSetChanged();
    }

    public List<MessageItem> getList() {
        return messageList;
    }

    /**
     * Returns null only when no list has been set. An out-of-range position still throws from
     * List.get.
     */
    public MessageItem getItem(int position) {
        return (messageList != null) ? messageList.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message, null);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MessageListAdapter.ViewHolder holder, final int position) {
        // Keeps this holder from being reused for another position while it is bound.
        holder.setIsRecyclable(false);
        final MessageItem messageItem = getItem(position);
        holder.tvIssueDate.setText(messageItem.getIssueDate());
        holder.tvModuleCode.setText(messageItem.getModuleCode());
        holder.tvMessageTitle.setText(messageItem.getTitle());
        // The HTML is reduced to plain text before display, so markup and links are dropped.
        if (!TextUtils.isEmpty(messageItem.getContent()))
            holder.expandContent.setText(Html.fromHtml(messageItem.getContent()).toString(), mCollapsedStatus, mCollapsedHeights, position);
        else
            holder.expandContent.setText("");
        if (!TextUtils.isEmpty(messageItem.getLinkedEventName())) {
            holder.expandContent.setLinkedText(messageItem.getLinkedEventName());
        }
        holder.tvModuleCode.setText(messageItem.getModuleCode());
        holder.tvUnread.setText(R.string.label_message_centre_unread);
        holder.tvUnread.setVisibility(messageItem.getUnread() == 1 ? View.VISIBLE : View.INVISIBLE);
        // Showing an unread message marks it as read on the server
        if (messageItem.getUnread() == 1 ? true : false) {
            // A request is sent on every bind while the item is still unread, until a success
            // callback sets it to 0. The callback writes the item back at the position captured at
            // bind time.
            ParentApp.getPortalAdapter().readMessage(userId, messageItem.getMessageId(), new PortalAdapter.PortalCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    messageItem.setUnread(0);
                    messageList.set(position, messageItem);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.d("setUnread", "onFailure: fail set unread");
                }
            });
        }

        // The listener must be non-null. Both click handlers pass the row's root layout as the
        // view, along with the bound position and item.
        holder.expandContent.getLinkedTextView().setOnClickListener(view -> listener.onLinkedClick(holder.llRoot, position, messageItem));
        holder.expandContent.getViewAllTextView().setOnClickListener(view -> listener.onViewAllClick(holder.llRoot, position, messageItem));


    }

    @Override
    public int getItemCount() {
        return messageList != null ? messageList.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvModuleCode;
        TextView tvUnread;
        TextView tvIssueDate;
        TextView tvMessageTitle;
        ExpandableTextView expandContent;
        ImageView ivImageIndicator;
        ImageView ivHeadView;
        RelativeLayout llRoot;

        public ViewHolder(View itemView) {
            super(itemView);
            llRoot = (RelativeLayout) itemView.findViewById(R.id.rl_root);
            tvModuleCode = (TextView) itemView.findViewById(R.id.tv_module_code);
            tvUnread = (TextView) itemView.findViewById(R.id.tv_unread);
            tvIssueDate = (TextView) itemView.findViewById(R.id.tv_issue_date);
            tvMessageTitle = (TextView) itemView.findViewById(R.id.tv_message_title);
            expandContent = (ExpandableTextView) itemView.findViewById(R.id.expand_tv_content);
            ivImageIndicator = (ImageView) itemView.findViewById(R.id.iv_image_indicator);
        }

    }

    public interface OnMessageItemClickListener {
        public void onLinkedClick(View view, int position, MessageItem message);

        public void onViewAllClick(View view, int position, MessageItem message);
    }
}
