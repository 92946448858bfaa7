/*
 * Binds a list of MediaModel items into a GridView in one of two layouts. When the first item is a
 * root folder, every cell uses a single-column layout with a 16:9 image area; otherwise cells sit
 * in a three-column grid with a name, a video duration and an optional checkbox. getView fills a
 * recycled or new holder, wires tap, long-press and checkbox callbacks to ChannelListener, and
 * starts a Glide thumbnail load whose listener hides the cell's progress bar once the image is
 * ready. Selection state lives in selectPositionArray, indexed like mMediaList. updateList, clear,
 * changeSelectMode and selectAll reset or fill it before notifying the grid, and
 * getCheckedMediaList reads it back.
 */
package org.lanvalix.mmct.parentapp.model.adapter;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pccw.hktedu.parentapp.R;
import com.xiao.nicevideoplayer.NiceUtil;

import java.util.ArrayList;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.MediaModel;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;

public class SchoolChannelAdapter extends BaseAdapter {
    private ArrayList<MediaModel> mMediaList = new ArrayList<>();
    private Context ctx;
    private ChannelListener listener;
    /**
     * The adapter changes this grid's column count and column width from inside getView, so the
     * grid's layout follows whichever view type is being bound.
     */
    private GridView gridView;
    /**
     * When true, grid cells show their checkbox and write its state into selectPositionArray;
     * changeSelectMode sets it, and updateList turns it back off.
     */
    private boolean isSelectMode;
    /**
     * One flag per position in mMediaList. It is rebuilt only in the constructors, updateList and clear,
     * so it must be the same length as the list for getCheckedMediaList to line up.
     */
    private boolean[] selectPositionArray;

    /**
     * onCheckedListener receives the new total of checked items after the change, not just the
     * item that changed.
     */
    public interface ChannelListener {
        void onItemClick(MediaModel media, int position);

        void onItemLongClickListener(MediaModel media, int position);

        void onCheckedListener(MediaModel mediaModel, int checkedCount);

    }

    /**
     * The items are added into the adapter's own list. With this constructor listener stays null,
     * so no tap, long-press or check callbacks fire.
     */
    public SchoolChannelAdapter(Context context, List<MediaModel> list, GridView gridView) {
        this.ctx = context;
        this.gridView = gridView;
        mMediaList.addAll(list);
        selectPositionArray = new boolean[mMediaList.size()];
    }

    public SchoolChannelAdapter(Context context, List<MediaModel> list, GridView gridView, ChannelListener listener) {
        this.ctx = context;
        this.gridView = gridView;
        this.listener = listener;
        mMediaList.addAll(list);
        selectPositionArray = new boolean[mMediaList.size()];
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts exist, root-folder cells (type 0) and grid cells (type 1), so the framework
        // keeps a separate recycle pool for each and convertView matches the bound type.
        return 2;
    }

    @Override
    public int getCount() {
        return mMediaList.size();
    }

    @Override
    public MediaModel getItem(int position) {
        return mMediaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same id refers to a different item after updateList.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the first item whatever the position, so a whole list renders in one
        // layout.
        return mMediaList.get(0).isRootFolder() ? 0 : 1;
    }

    /**
     * Picks the holder for the view type, fills text and visibility, attaches listeners and
     * finally starts the thumbnail load into the ImageView chosen by the branch.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MediaModel mm = mMediaList.get(position);
        int viewType = getItemViewType(position);
        final ImageView ivMedia;
        ViewHolderRootFolder rootFolderHolder;
        ViewHolder holder;
        if (viewType == 0) {
            gridView.setNumColumns(1);
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.item_media_root, null);
                rootFolderHolder = new ViewHolderRootFolder();
                rootFolderHolder.rlImageLayout = convertView.findViewById(R.id.rl_image_layout);
                rootFolderHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                rootFolderHolder.ivMedia = (ImageView) convertView.findViewById(R.id.iv_media);
                rootFolderHolder.pb = convertView.findViewById(R.id.progressBar);
                convertView.setTag(rootFolderHolder);
            } else {
                rootFolderHolder = (ViewHolderRootFolder) convertView.getTag();
            }
            // getWidth is 0 before the grid has been laid out, so the 16:9 height is applied only
            // once a width exists; a 1080 px grid gives 1080 * 9 / 16 = 607 px after integer
            // division.
            int gridWidth = gridView.getWidth();

            if (gridWidth > 0) {
                int height = gridWidth * 9 / 16;
                ViewGroup.LayoutParams layoutParams = rootFolderHolder.rlImageLayout.getLayoutParams();
                // A view inflated with a null parent may have no layout params yet, so new ones
                // are created before the height is set.
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                }
                layoutParams.height = height;
                rootFolderHolder.rlImageLayout.setLayoutParams(layoutParams);
            }
            ivMedia = rootFolderHolder.ivMedia;
            rootFolderHolder.tvName.setText(mm.getName());
            // Shown on every bind and hidden by the Glide listener below when the thumbnail
            // arrives.
            rootFolderHolder.pb.setVisibility(View.VISIBLE);
        } else {
            gridView.setNumColumns(3);
            gridView.setColumnWidth(CommonUtils.dp2px(ctx, 300));
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.item_media, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_video_info);
                holder.tvDuration = (TextView) convertView.findViewById(R.id.tv_video_duration);
                holder.ivMedia = (ImageView) convertView.findViewById(R.id.iv_media);
                holder.llVideoDuration = (LinearLayout) convertView.findViewById(R.id.ll_video_duration);
                holder.ivMask = (ImageView) convertView.findViewById(R.id.bg_mask_bottom);
                holder.checkbox = convertView.findViewById(androidx.appcompat.R.id.checkbox);
                holder.pb = convertView.findViewById(R.id.progressBar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ivMedia = holder.ivMedia;
            // Mask, name and duration visibility are set on every bind because a recycled view
            // keeps whatever the previous item left.
            holder.ivMask.setVisibility(View.VISIBLE);
            if (MediaModel.MediaType.VIDEO.equals(mm.getType())) {
                holder.tvName.setVisibility(View.VISIBLE);
                holder.llVideoDuration.setVisibility(View.VISIBLE);
                holder.tvName.setText(mm.getName());
                try {
                    // The duration string is in seconds, so "12.5" becomes 12500 ms before
                    // formatting; a non-numeric or null value lands in the catch and shows 00:00.
                    holder.tvDuration.setText(NiceUtil.formatTime((int) (Double.valueOf(mm.getDuration()) * 1000)));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.tvDuration.setText("00:00");
                }
            } else if (MediaModel.MediaType.FOLDER.equals(mm.getType())) {
                holder.llVideoDuration.setVisibility(View.GONE);
                holder.tvName.setVisibility(View.VISIBLE);
                holder.tvName.setText(mm.getName());
            } else {
                // Items that are neither video nor folder show only the thumbnail, with name,
                // duration and mask hidden.
                holder.llVideoDuration.setVisibility(View.GONE);
                holder.tvName.setVisibility(View.GONE);
                holder.ivMask.setVisibility(View.GONE);
            }

            holder.pb.setVisibility(View.VISIBLE);
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press is ignored when the first item is a folder. Otherwise it notifies
                    // the listener and marks this position as checked. It returns false, so the
                    // press is not consumed and a tap can still follow on release.
                    if (MediaModel.MediaType.FOLDER.equals(mMediaList.get(0).getType())) {
                        return false;
                    }
                    if (listener != null)
                        listener.onItemLongClickListener(mMediaList.get(position), position);
                    selectPositionArray[position] = true;
                    return false;
                }
            });
            if (isSelectMode) {
                holder.checkbox.setVisibility(View.VISIBLE);
                // The new listener is attached before setChecked, so restoring a recycled checkbox
                // fires it with this position's own value. That writes the same flag back, but it
                // still calls onCheckedListener whenever the recycled box held the other state.
                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        selectPositionArray[position] = isChecked;
                        if (listener != null)
                            listener.onCheckedListener(mMediaList.get(position), getCheckedMediaList().size());
                    }
                });
                holder.checkbox.setChecked(selectPositionArray[position]);
            } else {
                // Hiding the checkbox leaves the stored flags untouched; changeSelectMode is what
                // clears them.
                holder.checkbox.setVisibility(View.GONE);
            }
        }

        if (listener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Non-folder items are blocked when Wi-Fi is off and the cellular preference
                    // (default true) is false. The dialog only dismisses itself, and onItemClick
                    // is not called.
                    if (!MediaModel.MediaType.FOLDER.equals(mm.getType())) {
                        boolean videoSetting = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("video.setting.Cellular", true);
                        if (!CommonUtils.isWifiConnect(ctx) && !videoSetting) {
                            DialogUtils.getConfirmDialog(ctx, ctx.getString(R.string.hint_setting_error_dialog_message),
                                    ctx.getString(android.R.string.ok),
                                    new DialogUtils.OptionClickListener() {
                                        @Override
                                        public void onOptionButtonClick(Dialog dialog, View view) {
                                            DialogUtils.dismiss(dialog);
                                        }
                                    }).show();
                            return;
                        }
                    }
                    listener.onItemClick(mm, position);
                }
            });
        }
        // This local shadows the ChannelListener field; from here on, listener means the Glide
        // request listener.
        RequestListener listener = null;
        // Both holder classes extend BaseViewHolder, so the progress bar can be read from the tag
        // without knowing the view type.
        if (convertView != null && convertView.getTag() != null) {
            final ProgressBar pb = ((BaseViewHolder) convertView.getTag()).pb;
            listener = new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false leaves failure handling to Glide, and the progress bar stays
                    // visible after a failed load.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    if (pb != null) {
                        pb.setVisibility(View.GONE);
                    }
                    // Returning false lets Glide put the drawable into the target itself.
                    return false;
                }
            };
        }

        if (ivMedia != null) {
            // Two exact item names are drawn from bundled drawables instead of a remote thumbnail;
            // no request listener is attached, so their progress bar is hidden straight away.
            if ("HKT education Video Demo".equals(mm.getName())) {
                final DrawableRequestBuilder<Integer> request = Glide.with(ctx)
                        .load(R.drawable.vr_hkteducation)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .placeholder(R.drawable.bg_grey);
                BaseViewHolder baseViewHolder = (BaseViewHolder) convertView.getTag();
                if(baseViewHolder.pb != null){
                    baseViewHolder.pb.setVisibility(View.GONE);
                }
                request.into(ivMedia);
            }else if("參觀水族館".equals(mm.getName())){
                final DrawableRequestBuilder<Integer> request = Glide.with(ctx)
                        .load(R.drawable.vr_shuizuguan)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .placeholder(R.drawable.bg_grey);
                BaseViewHolder baseViewHolder = (BaseViewHolder) convertView.getTag();
                if(baseViewHolder.pb != null){
                    baseViewHolder.pb.setVisibility(View.GONE);
                }
                request.into(ivMedia);
            } else {

                // "&s=640" (wide root layout) or "&s=320" (grid cell) is appended as is, so a
                // source such as "...?id=5" becomes "...?id=5&s=320".
                final DrawableRequestBuilder<String> request = Glide.with(ctx)
                        .load(getItemViewType(position) == 0 ?
                                String.format("%s&s=640", mm.getThumbnailSrc()) :
                                String.format("%s&s=320", mm.getThumbnailSrc()))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .placeholder(R.drawable.bg_grey);
                if (listener != null) {
                    request.listener(listener);
                }
                request.into(ivMedia);
            }

        }
        return convertView;
    }

    /**
     * Replaces the items, allocates an all-false selection array of the new size and leaves select
     * mode. A null list changes nothing.
     */
    public synchronized void updateList(List<MediaModel> list) {

        if (list != null) {
            selectPositionArray = new boolean[list.size()];
            for (int i = 0; i < list.size(); i++) {
                selectPositionArray[i] = false;
            }
            isSelectMode = false;
            mMediaList.clear();
            mMediaList.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Empties items and flags together so getCheckedMediaList stays aligned; isSelectMode keeps
     * its value.
     */
    public void clear() {
        mMediaList.clear();
        selectPositionArray = new boolean[0];
        notifyDataSetChanged();
    }

    public ArrayList<MediaModel> getList() {
        // Returns the adapter's own list, so changes made through it appear in the grid after the
        // next notifyDataSetChanged.
        return mMediaList;
    }

    public void changeSelectMode(boolean isSelectMode) {
        // Switching mode in either direction clears every check, then rebinds so checkboxes appear
        // or disappear.
        this.isSelectMode = isSelectMode;
        if (selectPositionArray != null) {
            for (int i = 0; i < selectPositionArray.length; i++) {
                selectPositionArray[i] = false;
            }
        }
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    /**
     * Returns the media items that are currently checked.
     */
    public ArrayList<MediaModel> getCheckedMediaList() {
        // Flags are read in index order, so the result keeps list order; flags [false, true, true]
        // yield items 1 and 2.
        ArrayList<MediaModel> checkedList = new ArrayList<>();
        for (int i = 0; i < selectPositionArray.length; i++) {
            if (selectPositionArray[i]) {
                checkedList.add(mMediaList.get(i));
            }
        }
        return checkedList;
    }

    /**
     * Sets every flag to the given value and rebinds; during the rebind, visible checkboxes
     * receive the value through setChecked and report it to onCheckedListener.
     */
    public void selectAll(boolean isDoSelectAll) {
        if (selectPositionArray != null) {
            for (int i = 0; i < selectPositionArray.length; i++) {
                selectPositionArray[i] = isDoSelectAll;
            }
        }
        notifyDataSetChanged();
    }

    private static class ViewHolder extends BaseViewHolder{
        public TextView tvName;
        public TextView tvDuration;
        public ImageView ivMedia;
        public LinearLayout llVideoDuration;
        public ImageView ivMask;
        public CheckBox checkbox;
    }

    private static class ViewHolderRootFolder extends BaseViewHolder{
        public RelativeLayout rlImageLayout;
        public TextView tvName;
        public ImageView ivMedia;
    }

    /**
     * Common base so getView can reach the progress bar through the view tag for either layout.
     */
    private static class BaseViewHolder{
        ProgressBar pb;
    }
}
