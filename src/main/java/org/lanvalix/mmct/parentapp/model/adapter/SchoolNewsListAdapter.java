/*
 * Shows news items in a RecyclerView. Each row gets an owner name, a role indicator, the creation
 * time, the title, a filtered body, an avatar and, when the item has photo attachments, a
 * thumbnail of the first one. updateList supplies both the list and a session id; the id is added
 * to attachment URLs, and without it no attachment image is loaded. The attachment load is posted
 * until the title has been laid out so the image can be scaled to the title's width. A tag on the
 * title lets that late task notice when the row has since been bound to another item.
 */
package org.lanvalix.mmct.parentapp.model.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.pccw.hktedu.parentapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.MediaModel;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.GlideCircleTransform;
import org.lanvalix.mmct.parentapp.utils.UhubFileUtils;

public class SchoolNewsListAdapter extends RecyclerView.Adapter<SchoolNewsListAdapter.ViewHolder> {

    /**
     * Null until updateList runs; getItemCount treats that as zero rows, and the caller's list is
     * held directly.
     */
    private List<News> newsList;

    private Context context;
    private String mSid;
    /**
     * Pattern year/month/day hour:minute, using the default locale and time zone.
     */
    private SimpleDateFormat simpleDateFormat;
    private OnItemClickListener listener;

    public SchoolNewsListAdapter(Context context, SchoolNewsListAdapter.OnItemClickListener listener) {
        this.context = context;
        simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        this.listener = listener;
    }

    public void updateList(List<News> newsList, String sid) {
        this.mSid = sid;
        this.newsList = newsList;
        notifyDataSetChanged();
    }

    public List<News> getList() {
        return newsList;
    }

    public News getItem(int position) {
        if (newsList != null)
            return newsList.get(position);
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final News news = getItem(position);
        final int owner_role = news.getOwner_role();
        // Owner role 8 marks a school-issued item: the teacher name is made INVISIBLE, keeping its
        // space, and the red indicator and a bundled school icon are used.
        final boolean isSchoolOwner = owner_role == 8;
        holder.tvTeacherName.setVisibility(isSchoolOwner ? View.INVISIBLE : View.VISIBLE);
        holder.tvTeacherName.setText(TextUtils.isEmpty(news.getOwnerName()) ? "" : news.getOwnerName());
        holder.ivIndicator.setImageResource(isSchoolOwner ? R.drawable.ic_round_indicator_red : R.drawable.ic_round_indicator_yellow);
        // timecreated is in seconds; the long literal keeps the multiplication in long arithmetic,
        // so 1,000,000 s becomes 1,000,000,000 ms without int overflow.
        holder.tvIssueDate.setText(simpleDateFormat.format(new Date(news.getTimecreated() * 1000L)));
        holder.tvNewsTitle.setText(news.getTitle());
        if (TextUtils.isEmpty(news.getContent())) {
            holder.tvNewsBody.setVisibility(View.GONE);
        } else {
            holder.tvNewsBody.setVisibility(View.VISIBLE);
            // The content passes through htmlTagRemove and then Html.fromHtml, which renders
            // whatever markup remains as styled text.
            String plainContent = CommonUtils.htmlTagRemove(news.getContent());
            holder.tvNewsBody.setText(Html.fromHtml(plainContent));
        }
        if (isSchoolOwner) {
            Glide.with(context).load(R.drawable.ic_news_school).into(holder.ivHeadView);
        } else {

            String thumbnailpath = news.getThumbnailpath();
            if (!TextUtils.isEmpty(thumbnailpath) && !ParentApp.getInstance().isProductionEnvironment()) {
                thumbnailpath = thumbnailpath.replace("https://", "http://").replace(":8443/", "/");
            }
            Glide.with(context).load(thumbnailpath).bitmapTransform(new GlideCircleTransform(context))
                    .placeholder(R.drawable.ic_news_teacher_defalut).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.ivHeadView);
        }

        // Reset on every bind because the holder may come from a video row; the posted task turns
        // it back on when needed.
        holder.ivVideoIcon.setVisibility(View.GONE);
        holder.tvNewsTitle.setTag(news);
        // Starting a request for an empty model replaces any earlier request on ivAttachment, so a
        // recycled row does not keep the previous item's image.
        Glide.with(context).load("").into(holder.ivAttachment);
        if (news.getPhotoAttachments() != null && news.getPhotoAttachments().size() > 0) {
            holder.ivImageIndicator.setVisibility(View.VISIBLE);
            holder.ivAttachment.setVisibility(View.VISIBLE);
            holder.tvNewsTitle.post(new Runnable() {  // wait until tvNewsTitle complete layout
                @Override
                public void run() {

                    // The title was tagged with this item above. If the holder was rebound before
                    // the task ran, the tag differs and the stale load is skipped.
                    if (holder.tvNewsTitle.getTag() != news) {
                        return;
                    }
                    // Only the first photo attachment is shown, and its element is cast to
                    // MediaModel.
                    MediaModel attachment = (MediaModel) news.getPhotoAttachments().get(0);
                    if (!TextUtils.isEmpty(mSid) && attachment != null) {
                        // The session id is added as the sid parameter, and the result goes
                        // through getScaleUrl with 500.
                        String imgSrc = UhubFileUtils.addParameter(attachment.getThumbnailSrc(),
                                new String[]{"sid"}, new String[]{mSid}, true);
                        String newLink = CommonUtils.getScaleUrl(imgSrc, 500);
                        // Read inside the posted task, after layout, so the width is the title's
                        // measured width.
                        final int titleWidth = holder.tvNewsTitle.getWidth();
                        final DrawableRequestBuilder<String> requestBuilder = Glide.with(context).load(newLink)
                                .centerCrop().placeholder(R.drawable.image_placeholder).error(R.drawable.image_placeholder)
                                .transform(new BitmapTransformation(context) {
                                    @Override
                                    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                                        // Bitmaps no wider than the title are returned unchanged.
                                        // Wider ones are scaled to the title width with their
                                        // aspect kept, so a 1000x600 bitmap under a 400 px title
                                        // gives a ratio of 0.4 and a 400x240 result. A zero width
                                        // or height also returns the original.
                                        if (toTransform.getWidth() == 0) {
                                            return toTransform;
                                        }
                                        if (toTransform.getWidth() <= titleWidth) {
                                            return toTransform;
                                        }
                                        float ratio = (float) titleWidth / toTransform.getWidth();
                                        int height = Math.round(toTransform.getHeight() * ratio);
                                        if (height == 0 || titleWidth == 0) {
                                            return toTransform;
                                        }
                                        return Bitmap.createScaledBitmap(toTransform, titleWidth, height, false);
                                    }

                                    @Override
                                    public String getId() {
                                        // The id includes the width, so Glide caches the results
                                        // for different title widths separately.
                                        return "transformation desiredWidth" + titleWidth;
                                    }
                                }).diskCacheStrategy(DiskCacheStrategy.ALL);
                        requestBuilder.into(holder.ivAttachment);

                        // The video icon is shown only after a load has been started for a video
                        // attachment.
                        if (MediaModel.MediaType.VIDEO.equals(attachment.getType())) {
                            holder.ivVideoIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else {
            holder.ivAttachment.setVisibility(View.GONE);
            holder.ivImageIndicator.setVisibility(View.GONE);
        }
        // The paperclip indicator depends on file attachments, independently of the photo
        // thumbnail above.
        boolean hasAttachment = news.getFileAttachments() != null && news.getFileAttachments().size() > 0;
        holder.ivAttachmentIndicator.setVisibility(hasAttachment ? View.VISIBLE : View.GONE);
        // Rows bound while listener is null get no click handler; the position passed is the one
        // captured at bind time.
        if (listener != null) {
            holder.llRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(holder.llRoot, position, news);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return newsList != null ? newsList.size() : 0;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout llRoot;
        TextView tvTeacherName;
        TextView tvIssueDate;
        TextView tvNewsTitle;
        TextView tvNewsBody;
        ImageView ivIndicator;
        ImageView ivHeadView;
        ImageView ivAttachment;
        ImageView ivVideoIcon;
        ImageView ivImageIndicator;
        ImageView ivAttachmentIndicator;


        public ViewHolder(View itemView) {
            super(itemView);

            llRoot = itemView.findViewById(R.id.rl_root);
            tvTeacherName = (TextView) itemView.findViewById(R.id.tv_teacher_name);
            tvIssueDate = (TextView) itemView.findViewById(R.id.tv_issue_date);
            tvNewsTitle = (TextView) itemView.findViewById(R.id.tv_news_title);
            tvNewsBody = (TextView) itemView.findViewById(R.id.tv_news_body);
            ivIndicator = (ImageView) itemView.findViewById(R.id.iv_type_indicator);
            ivHeadView = (ImageView) itemView.findViewById(R.id.iv_header);
            ivImageIndicator = (ImageView) itemView.findViewById(R.id.iv_image_indicator);
            ivAttachmentIndicator = (ImageView) itemView.findViewById(R.id.iv_attachment_indicator);
            ivAttachment = (ImageView) itemView.findViewById(R.id.iv_attachment);
            ivVideoIcon = (ImageView) itemView.findViewById(R.id.iv_video);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position, News news);
    }
}
