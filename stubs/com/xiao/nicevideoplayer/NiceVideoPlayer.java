/*
 * Stand-in written for this project: a FrameLayout that plays the URL it is given with
 * android.media.MediaPlayer on a TextureView, under a NiceVideoPlayerController, in its own place
 * or over the whole activity (full screen). Replaces NiceVideoPlayer of the NiceVideoPlayer
 * library (com.xiao.nicevideoplayer), which no registry serves.
 */
package com.xiao.nicevideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

public class NiceVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {

    static final int STATE_IDLE = 0;
    static final int STATE_PREPARING = 1;
    static final int STATE_PLAYING = 2;
    static final int STATE_PAUSED = 3;
    static final int STATE_BUFFERING = 4;
    static final int STATE_COMPLETED = 5;
    static final int STATE_ERROR = 6;

    static final int MODE_NORMAL = 0;
    static final int MODE_FULL_SCREEN = 1;
    static final int MODE_TINY_WINDOW = 2;

    /**
     * Holds the picture and the controller; it moves to the activity's content view in full
     * screen.
     */
    private final FrameLayout mContainer;
    private TextureView mTextureView;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private MediaPlayer mMediaPlayer;
    private NiceVideoPlayerController mController;

    private String mUrl;
    private Map<String, String> mHeaders;
    private int mVideoWidth;
    private int mVideoHeight;

    private int mState = STATE_IDLE;
    private int mMode = MODE_NORMAL;
    private boolean mAutomaticExitFullScreen = true;
    private int mOrientationBeforeFullScreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public NiceVideoPlayer(Context context) {
        this(context, null);
    }

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContainer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                if (fitTexture(getMeasuredWidth(), getMeasuredHeight())) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                            MeasureSpec.EXACTLY));
                }
            }
        };
        mContainer.setBackgroundColor(0xff000000);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * @param url     what to play
     * @param headers request headers for the URL, or null
     */
    public void setUp(String url, Map<String, String> headers) {
        mUrl = url;
        mHeaders = headers;
    }

    public String getVideoUrl() {
        return mUrl;
    }

    public void setController(NiceVideoPlayerController controller) {
        if (mController != null) {
            mContainer.removeView(mController);
        }
        mController = controller;
        if (controller != null) {
            controller.setNiceVideoPlayer(this);
            mContainer.addView(controller,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            controller.onPlayStateChanged(mState);
            controller.onPlayModeChanged(mMode);
        }
    }

    public NiceVideoPlayerController getController() {
        return mController;
    }

    /**
     * The video's width, used with the height to fit the picture to the player.
     */
    public void setVideoWidth(int width) {
        mVideoWidth = width;
        fitPicture();
    }

    public void setVideoHeight(int height) {
        mVideoHeight = height;
        fitPicture();
    }

    /**
     * Whether the player leaves full screen by itself when the video ends (the default).
     */
    public void setAutomaticExitFullScreen(boolean automaticExitFullScreen) {
        mAutomaticExitFullScreen = automaticExitFullScreen;
    }

    /**
     * Whether the controller's bar may show; while not, a tap on the video is only reported.
     */
    public void setShowController(boolean showController) {
        if (mController != null) {
            mController.setShowController(showController);
        }
    }

    /**
     * Opens the URL and plays it once it is ready; does nothing unless the player is idle.
     */
    public void start() {
        if (mState != STATE_IDLE || mUrl == null) {
            return;
        }
        mTextureView = new TextureView(getContext());
        mTextureView.setSurfaceTextureListener(this);
        mContainer.addView(mTextureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
        fitPicture();

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
        mMediaPlayer.setScreenOnWhilePlaying(true);
        mMediaPlayer.setOnPreparedListener(mp -> {
            mp.start();
            setState(STATE_PLAYING);
        });
        mMediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (mVideoWidth <= 0 || mVideoHeight <= 0) {
                mVideoWidth = width;
                mVideoHeight = height;
                fitPicture();
            }
        });
        mMediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && mState == STATE_PLAYING) {
                setState(STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && mState == STATE_BUFFERING) {
                setState(STATE_PLAYING);
            }
            return false;
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            setState(STATE_COMPLETED);
            if (mMode == MODE_FULL_SCREEN && mAutomaticExitFullScreen) {
                exitFullScreen();
            }
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            setState(STATE_ERROR);
            return true;
        });
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        try {
            mMediaPlayer.setDataSource(getContext(), Uri.parse(mUrl), mHeaders);
            mMediaPlayer.prepareAsync();
            setState(STATE_PREPARING);
        } catch (Exception e) {
            e.printStackTrace();
            setState(STATE_ERROR);
        }
    }

    /**
     * Goes on after a pause; plays from the start after the end or an error, and starts an idle
     * player.
     */
    public void restart() {
        if (mState == STATE_PAUSED) {
            mMediaPlayer.start();
            setState(STATE_PLAYING);
        } else if (mState == STATE_COMPLETED || mState == STATE_ERROR) {
            releasePlayer();
            start();
        } else if (mState == STATE_IDLE) {
            start();
        }
    }

    public void pause() {
        if (mState == STATE_PLAYING || mState == STATE_BUFFERING) {
            mMediaPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public boolean isCompleted() {
        return mState == STATE_COMPLETED;
    }

    public boolean isNormal() {
        return mMode == MODE_NORMAL;
    }

    public boolean isFullScreen() {
        return mMode == MODE_FULL_SCREEN;
    }

    /**
     * Nothing here puts the player into a tiny window, so this stays false.
     */
    public boolean isTinyWindow() {
        return mMode == MODE_TINY_WINDOW;
    }

    /**
     * Shows the player over the whole activity, hiding the system bars.
     *
     * @param changeOrientation also turn the activity to landscape
     */
    public void enterFullScreen(boolean changeOrientation) {
        Activity activity = NiceUtil.scanForActivity(getContext());
        if (mMode == MODE_FULL_SCREEN || activity == null) {
            return;
        }
        NiceUtil.hideSystemUI(activity);
        if (changeOrientation) {
            mOrientationBeforeFullScreen = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        removeView(mContainer);
        content.addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        setMode(MODE_FULL_SCREEN);
    }

    /**
     * Leaves full screen, turning the activity back to the orientation it had before.
     */
    public void exitFullScreen() {
        exitFullScreen(true);
    }

    /**
     * Puts the player back in its place and shows the system bars.
     *
     * @param changeOrientation also turn the activity back to the orientation it had before
     *                          full screen
     */
    public void exitFullScreen(boolean changeOrientation) {
        Activity activity = NiceUtil.scanForActivity(getContext());
        if (mMode != MODE_FULL_SCREEN || activity == null) {
            return;
        }
        NiceUtil.showSystemUI(activity);
        if (changeOrientation) {
            activity.setRequestedOrientation(mOrientationBeforeFullScreen);
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.removeView(mContainer);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setMode(MODE_NORMAL);
    }

    public void exitTinyWindow() {
        if (mMode == MODE_TINY_WINDOW) {
            setMode(MODE_NORMAL);
        }
    }

    /**
     * Stops and frees the media player and the picture, leaves full screen and goes back to idle;
     * start() plays from the beginning again.
     */
    public void release() {
        if (mMode == MODE_FULL_SCREEN) {
            exitFullScreen();
        }
        releasePlayer();
        if (mController != null) {
            mController.reset();
        }
    }

    int getDuration() {
        return mMediaPlayer != null && isPrepared() ? mMediaPlayer.getDuration() : 0;
    }

    int getCurrentPosition() {
        return mMediaPlayer != null && isPrepared() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    void seekTo(int milliseconds) {
        if (mMediaPlayer != null && isPrepared()) {
            mMediaPlayer.seekTo(milliseconds);
        }
    }

    private boolean isPrepared() {
        return mState == STATE_PLAYING || mState == STATE_PAUSED || mState == STATE_BUFFERING
                || mState == STATE_COMPLETED;
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mTextureView != null) {
            mContainer.removeView(mTextureView);
            mTextureView = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        mState = STATE_IDLE;
    }

    private void setState(int state) {
        mState = state;
        if (mController != null) {
            mController.onPlayStateChanged(state);
        }
    }

    private void setMode(int mode) {
        mMode = mode;
        if (mController != null) {
            mController.onPlayModeChanged(mode);
        }
    }

    private void fitPicture() {
        mContainer.requestLayout();
    }

    /**
     * Sizes the picture to the largest box of the video's proportions that fits the container;
     * true when the size changed.
     */
    private boolean fitTexture(int width, int height) {
        if (mTextureView == null || width <= 0 || height <= 0) {
            return false;
        }
        LayoutParams params = (LayoutParams) mTextureView.getLayoutParams();
        int fitWidth = LayoutParams.MATCH_PARENT;
        int fitHeight = LayoutParams.MATCH_PARENT;
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                fitWidth = width;
                fitHeight = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else {
                fitWidth = (int) ((long) height * mVideoWidth / mVideoHeight);
                fitHeight = height;
            }
        }
        if (params.width == fitWidth && params.height == fitHeight) {
            return false;
        }
        params.width = fitWidth;
        params.height = fitHeight;
        return true;
    }

    /**
     * The first surface texture is kept for the whole playback and given back to the view when
     * it is attached again (moving in and out of full screen).
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (mSurfaceTexture == null) {
            mSurfaceTexture = surfaceTexture;
            mSurface = new Surface(surfaceTexture);
            if (mMediaPlayer != null) {
                mMediaPlayer.setSurface(mSurface);
            }
        } else if (mTextureView != null) {
            mTextureView.setSurfaceTexture(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Released in releasePlayer.
        return mSurfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
