/*
 * Shows one child's timetable as a single image that can be pulled to refresh and tapped to open
 * full size. A refresh first fetches the child's classes and collects their ids into a JSON array.
 * It then builds a download URL from the user id, that array and the app language, and loads the
 * image with Glide. The spinner stops when the class list is empty or fails, or when Glide reports
 * success or an error.
 */
package org.lanvalix.mmct.parentapp.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.orhanobut.logger.Logger;
import com.pccw.hktedu.parentapp.R;

import java.util.List;

import org.lanvalix.mmct.parentapp.MediaBrowserActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.EventClass;
import org.lanvalix.mmct.parentapp.model.portal.DefaultPortalCallback;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.StartCropTransformation;

/**
 * Show Timetable for each child
 */
public class TimetableChildView extends SwipeRefreshChildView {
    private TimetableChildViewListener timetableChildViewListener;
    private View rootView;
    private ImageView ivTimetable;

    public interface TimetableChildViewListener {
        void onLoaded();
        void onViewRequest(Child child, EventClass eventClass, int position);
    }

    public TimetableChildView(Context context, Child child, TimetableChildViewListener listener) {
        super(context, child);
        this.timetableChildViewListener = listener;
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Starts the first load as soon as the view is built.
        refresh();
    }

    @Override
    protected View onCreateEmbeddedView() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_timetable_view, null);
        ivTimetable = (ImageView) rootView.findViewById(R.id.iv_timetable);
        return rootView;
    }

    @Override
    public void refresh() {
        setRefreshing(true);
        getUserClassRelation();
    }

    /**
     * Failures go through DefaultPortalCallback's own handling, except code 131094, which only
     * stops the spinner.
     */
    private void getUserClassRelation() {
        final int userId = getChild().getUserId();
        ParentApp.getPortalAdapter().getClassList(userId, new DefaultPortalCallback<List<EventClass>>(getContext()) {
            @Override
            public void onSuccess(List<EventClass> eventClass) {
                // A null or empty class list stops the spinner without loading an image, so the
                // previous image and tap handler stay as they were.
                if (eventClass != null && eventClass.size() > 0) {
                    // Class ids are collected into a JSON array; for example, ids 3 and 7 give the
                    // string [3,7], which is placed into the URL.
                    JSONArray classIds = new JSONArray();
                    for (EventClass ec : eventClass) {
                        classIds.add(Integer.valueOf(ec.getClassid()));
                    }
                    loadTimetableImage(userId, classIds.toString());
                } else {
                    setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (code != 131094){
                    super.onFailure(code, message);
                }
                setRefreshing(false);
            }
        });
    }

    private void loadTimetableImage(int userId, String classIds){
        // The URL template is filled with the user id, the class id array and zh or en, and every
        // space is removed from the formatted path.
        String pdfImageUrl = ParentApp.getPortalAdapter().getServerApiUrl()
                + String.format(getResources().getString(R.string.url_timetable_download),
                String.valueOf(userId),
                classIds,
                CommonUtils.isZh() ? "zh" : "en").replace(" ","");

        pdfImageUrl = ParentApp.getInstance().isProductionEnvironment() ? pdfImageUrl : CommonUtils.removeUrlSSL(pdfImageUrl);
        // Outside production the URL first passes through CommonUtils.removeUrlSSL before being
        // wrapped with cookies for Glide. Disk caching is off, so each refresh downloads the image
        // again. Both listener callbacks return false, so Glide still sets the image or error on
        // the view itself; the callbacks only stop the spinner.
        Glide.with(getContext()).load(CommonUtils.getCookiesGlide(pdfImageUrl))
                .bitmapTransform(new StartCropTransformation(getContext()))
                .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                        setRefreshing(false);
                        Logger.d("onException: " + e);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        setRefreshing(false);
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .fitCenter()
                .into(ivTimetable);

        // The tap handler is set again on each successful class lookup. It opens the same URL in
        // MediaBrowserActivity and asks that screen to set cookies.
        final String pdfImageUrlFinal = pdfImageUrl;
        ivTimetable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MediaBrowserActivity.class);
                intent.putExtra("key.url", pdfImageUrlFinal);
                intent.putExtra("key.should.set.cookies", true);
                getContext().startActivity(intent);
            }
        });
    }
}
