/*
 * Stand-in written for this project: the controls laid over a NiceVideoPlayer (a bar with
 * play/pause, the position, a seek bar, the length and a full-screen switch, and a loading wheel),
 * telling its listener about the bar showing or hiding, taps while the bar is off, the end of the
 * video and errors. Replaces NiceVideoPlayerController of the NiceVideoPlayer library
 * (com.xiao.nicevideoplayer), which no registry serves.
 */
package com.xiao.nicevideoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Unlike the library's NiceVideoPlayerController, which is abstract and leaves its views and its
 * reaction to play states to subclasses such as TxVideoPlayerController, this stub is a concrete
 * view. It builds one fixed control bar itself and takes its listener in the constructor, where
 * the library's constructor takes only a Context.
 */
@SuppressLint("ViewConstructor")
public class NiceVideoPlayerController extends FrameLayout {

    public interface OnControllerChangeListener {

        /**
         * The control bar was shown (true) or hidden (false).
         */
        void onControllerChange(boolean visible);

        void onVideoComplete();

        void onVideoError();

        /**
         * The video was tapped while the control bar may not show.
         */
        void onVideoClick();
    }

    private static final int PROGRESS_INTERVAL = 500;

    private final OnControllerChangeListener mListener;
    private NiceVideoPlayer mPlayer;
    private boolean mShowController = true;

    private final LinearLayout mBar;
    private final ImageView mPlayPause;
    private final TextView mPosition;
    private final SeekBar mSeekBar;
    private final TextView mDuration;
    private final ImageView mFullScreen;
    private final ProgressBar mLoading;

    private final Runnable mProgressUpdate = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mPlayer != null && mPlayer.isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public NiceVideoPlayerController(Context context, OnControllerChangeListener listener) {
        super(context);
        mListener = listener;
        int padding = (int) (8 * getResources().getDisplayMetrics().density);

        mLoading = new ProgressBar(context);
        mLoading.setVisibility(GONE);
        addView(mLoading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        mBar = new LinearLayout(context);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mBar.setBackgroundColor(0x80000000);
        mBar.setPadding(padding, 0, padding, 0);
        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        mPlayPause = new ImageView(context);
        mPlayPause.setImageResource(android.R.drawable.ic_media_play);
        mPlayPause.setOnClickListener(v -> {
            if (mPlayer == null) {
                return;
            }
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.restart();
            }
        });
        mBar.addView(mPlayPause);

        mPosition = newTimeText(context, padding);
        mBar.addView(mPosition);

        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mPosition.setText(NiceUtil.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                removeCallbacks(mProgressUpdate);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer != null) {
                    mPlayer.seekTo(seekBar.getProgress());
                }
                post(mProgressUpdate);
            }
        });
        mBar.addView(mSeekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mDuration = newTimeText(context, padding);
        mBar.addView(mDuration);

        mFullScreen = new ImageView(context);
        mFullScreen.setImageResource(android.R.drawable.ic_menu_zoom);
        mFullScreen.setOnClickListener(v -> {
            if (mPlayer == null) {
                return;
            }
            if (mPlayer.isFullScreen()) {
                mPlayer.exitFullScreen(true);
            } else {
                mPlayer.enterFullScreen(true);
            }
        });
        mBar.addView(mFullScreen);

        // The library's controller also turns swipes on the video into seeking and volume or
        // brightness changes, while this stub reacts to taps only.
        setOnClickListener(v -> {
            if (mShowController) {
                setBarVisible(mBar.getVisibility() != VISIBLE);
            } else if (mListener != null) {
                mListener.onVideoClick();
            }
        });
        reset();
    }

    private static TextView newTimeText(Context context, int padding) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(12);
        text.setPadding(padding, 0, padding, 0);
        return text;
    }

    void setNiceVideoPlayer(NiceVideoPlayer player) {
        mPlayer = player;
    }

    /**
     * While false the bar stays hidden and a tap is passed to onVideoClick.
     */
    void setShowController(boolean showController) {
        mShowController = showController;
        setBarVisible(showController);
    }

    void onPlayStateChanged(int state) {
        mLoading.setVisibility(state == NiceVideoPlayer.STATE_PREPARING
                || state == NiceVideoPlayer.STATE_BUFFERING ? VISIBLE : GONE);
        mPlayPause.setImageResource(state == NiceVideoPlayer.STATE_PLAYING
                || state == NiceVideoPlayer.STATE_BUFFERING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        removeCallbacks(mProgressUpdate);
        switch (state) {
            case NiceVideoPlayer.STATE_PLAYING:
                post(mProgressUpdate);
                break;
            case NiceVideoPlayer.STATE_COMPLETED:
                updateProgress();
                if (mShowController) {
                    setBarVisible(true);
                }
                if (mListener != null) {
                    mListener.onVideoComplete();
                }
                break;
            case NiceVideoPlayer.STATE_ERROR:
                if (mListener != null) {
                    mListener.onVideoError();
                }
                break;
            default:
                updateProgress();
                break;
        }
    }

    void onPlayModeChanged(int mode) {
        mFullScreen.setVisibility(mode == NiceVideoPlayer.MODE_TINY_WINDOW ? GONE : VISIBLE);
    }

    /**
     * Back to the look of a player not started.
     */
    void reset() {
        removeCallbacks(mProgressUpdate);
        mLoading.setVisibility(GONE);
        mPlayPause.setImageResource(android.R.drawable.ic_media_play);
        mSeekBar.setMax(0);
        mSeekBar.setProgress(0);
        mPosition.setText(NiceUtil.formatTime(0));
        mDuration.setText(NiceUtil.formatTime(0));
    }

    private void updateProgress() {
        if (mPlayer == null) {
            return;
        }
        int duration = mPlayer.getDuration();
        int position = mPlayer.getCurrentPosition();
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(position);
        mPosition.setText(NiceUtil.formatTime(position));
        mDuration.setText(NiceUtil.formatTime(duration));
    }

    private void setBarVisible(boolean visible) {
        boolean wasVisible = mBar.getVisibility() == VISIBLE;
        mBar.setVisibility(visible ? VISIBLE : GONE);
        if (wasVisible != visible && mListener != null) {
            mListener.onControllerChange(visible);
        }
    }

    /**
     * Moving in and out of full screen detaches and attaches the controls again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mPlayer != null && mPlayer.isPlaying()) {
            post(mProgressUpdate);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mProgressUpdate);
        super.onDetachedFromWindow();
    }
}
