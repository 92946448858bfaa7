/*
 * Plays one audio file whose URI string comes from the launching intent, showing its title, a
 * play/pause button and the elapsed time. onCreate reads the extras and posts creation of a
 * MediaPlayer to the main-thread handler; prepareAsync later leads to onPrepared, which starts
 * playback and a background thread that posts a time update every second while the player plays.
 * The static mMediaPlayer is the player that the click handler, the time updater and the
 * call-state listener all act on, while ownMediaPlayer remembers the one this instance made. A
 * static call-state listener pauses playback on ringing or off-hook and resumes it at idle only if
 * it did the pausing. onPause releases the player and finishes the activity, so the screen does
 * not outlive leaving the foreground.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.model.Child;

public class MusicPlayerActivity extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        View.OnClickListener, ParentApp.ParentAppListener {
	
	/**
	 * Intent extra key for the audio URI string, later parsed with Uri.parse; if it is missing or
	 * empty, playMusic creates no player.
	 */
	public static final String MUSIC_PATH = "music.path";
	/**
	 * Intent extra key for the title shown in musicNameTv.
	 */
	public static final String MUSIC_NAME = "music.name";
	
	private String musicName;
	private String path;
	
	private TextView timeTv;
	private ImageButton playButton;
	private TextView musicNameTv;
	private boolean isResume; // Whether this Activity is in Resume state

	/**
	 * Static so that the next instance's onCreate can unregister a listener left by an earlier
	 * one, and so onDestroy can tell through getOwner whether it still belongs to this instance.
	 */
	private static MusicPlayerPhoneStateListener phoneStateListener;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted here run on
     * the UI thread, where views may be touched.
     */
    private Handler handler = new Handler();
	private Thread uiUpdateThread;

	private boolean isPaused; // Whether this Activity is paused

    /**
     * Static and volatile: shared by every instance and read by the update thread, which must see
     * the null that releaseMediaPlayer writes.
     */
    public static volatile MediaPlayer mMediaPlayer;
    /**
     * The player this instance created; onDestroy compares it with mMediaPlayer so it releases
     * only its own.
     */
    private MediaPlayer ownMediaPlayer;
	/**
	 * Set in onPrepared; onClick and the call listener check it before calling start, pause or
	 * isPlaying.
	 */
	private boolean mIsVideoReadyToBePlayed = false;
    /**
     * Volatile because the update thread loops on it from another thread.
     */
    private volatile boolean isDestoryed;
    private boolean isVideoLoadFailed;

	/**
	 * Set only when the call listener paused playback, so the return to idle resumes only playback
	 * that a call interrupted.
	 */
	public boolean isPausedByCall;
	private boolean mIsSurfaceCreated;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ParentApp.getInstance().addListener(this);
		setContentView(R.layout.activity_music_player);
		mIsSurfaceCreated = true;
        playButton = (ImageButton) findViewById(R.id.play_btn);
        playButton.setOnClickListener(this);
        timeTv = (TextView) findViewById(androidx.media.R.id.time);
        musicNameTv = (TextView) findViewById(R.id.music_name);
        path = getIntent().getStringExtra(MUSIC_PATH);
        musicName = getIntent().getStringExtra(MUSIC_NAME);
        musicNameTv.setText(musicName);
        playMusic();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Unregister the previous instance's listener before the static reference is replaced;
        // otherwise both would stay registered and keep reacting to calls.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListener = new MusicPlayerPhoneStateListener();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        isPaused = false;
	}

    private void playMusic() {
        try {
            if (!TextUtils.isEmpty(path)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Both fields get the new player; a later instance overwriting
                            // mMediaPlayer leaves this instance's ownMediaPlayer unchanged.
                            mMediaPlayer = ownMediaPlayer = new MediaPlayer();
                            mMediaPlayer.reset();
                            mMediaPlayer.setDataSource(MusicPlayerActivity.this, Uri.parse(path));
                            mMediaPlayer.prepareAsync();
                            mMediaPlayer.setOnCompletionListener(MusicPlayerActivity.this);
                            mMediaPlayer.setOnPreparedListener(MusicPlayerActivity.this);
                            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // The pause icon is shown before preparation has finished, on the
                            // expectation that onPrepared will start playback.
                            playButton.setImageResource(android.R.drawable.ic_media_pause);
                        } catch (Exception e) {
                            // A bad URI or unreadable source lands here: the screen stays open
                            // with the play icon, and taps do nothing because no prepared player
                            // exists.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isVideoLoadFailed = true;
                                    playButton.setImageResource(android.R.drawable.ic_media_play);
                                }
                            });

                        }
                    }
                });
            }
        } catch (Exception e) {
            // Only exceptions from posting reach this catch; failures inside run happen later and
            // go to the inner catch.
            isVideoLoadFailed = true;
            playButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /**
     * Shows the player's current position, not its duration.
     */
    private void changePlayTimeViews() {
		if (mMediaPlayer != null) {
			int totalTime = mMediaPlayer.getCurrentPosition();
			timeTv.setText(humanTime(totalTime));
		}
	}

	/**
	 * Converts milliseconds to mm:ss, truncating fractions; for example 125900 ms becomes 125 s, 2
	 * minutes and 5 seconds, "02:05". Minutes are not capped, so 3600000 ms gives "60:00".
	 */
	private String humanTime(int time) {
		time /= 1000;
		int minutes = time / 60;
		int seconds = time % 60;
		return String.format("%02d:%02d", minutes, seconds);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		Logger.d("onCompletion called");
		// Resetting the icon means the next tap calls start, which after completion plays from the
		// beginning.
		playButton.setImageResource(android.R.drawable.ic_media_play);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		Logger.d("onPrepared called");
		mIsVideoReadyToBePlayed = true;
		Logger.d("onPrepared isResume:" + isResume);
		// Playback starts as soon as preparation completes; isResume is only logged here.
		startVideoPlayback();
		startUIUpdateThread();
	}

    private void startUIUpdateThread() {
        // Guarded so onPrepared running again does not start a second update thread for this
        // instance.
        if (uiUpdateThread == null) {
            uiUpdateThread = new Thread() {

                @Override
                public void run() {
                    // Runs until onDestroy sets isDestoryed and reads the static player each pass;
                    // once releaseMediaPlayer has nulled it, isPlaying throws, the catch swallows
                    // it and the loop keeps sleeping.
                    while (!isDestoryed) {
                        MediaPlayer _mp = getMMediaPlayer();
                        try {
                            if (_mp.isPlaying()) {
                                // This thread cannot touch views, so the update is posted to the
                                // UI thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        changePlayTimeViews();
                                    }
                                });
                            }
                        } catch (Exception e) {
                        } finally {
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag; the loop does not check it and ends
                                // only on isDestoryed.
                                currentThread().interrupt();
                            }
                        }
                    }
                    Logger.d("end update ui thread");
                }
            };
            uiUpdateThread.start();
        }
    }

    protected MediaPlayer getMMediaPlayer() {
		return mMediaPlayer;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Logger.d("onWindowFocusChanged ,mIsSurfaceCreated:"+ mIsSurfaceCreated + " hasFocus:" + hasFocus);
		if (hasFocus && isResume) {
			playButton.setImageResource(android.R.drawable.ic_media_pause);
		}
	}

	@Override
	protected void onPause() {
		Logger.d("onPause isResume = true");
		// Releasing then finishing means pressing home, opening another activity or any other
		// pause ends playback and closes this screen.
		releaseMediaPlayer();
        finish();
		super.onPause();
		Log.d("TEST", "Pause " + getTaskId());
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
            timeTv.setText("00:00");
			mMediaPlayer.release();
			// Nulling the shared field makes onClick, the call listener and the update thread
			// treat the player as gone.
			mMediaPlayer = null;

		}
	}

	private void doCleanUp() {
		mIsVideoReadyToBePlayed = false;
		isVideoLoadFailed = false;
	}

	private void startVideoPlayback() {
		Logger.d("startVideoPlayback");
		mMediaPlayer.start();
	}

	@Override
	public void onClick(View view) {
		// Taps are ignored until the player is prepared and while no player exists.
		if (view == playButton && mMediaPlayer!=null && mIsVideoReadyToBePlayed) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				playButton.setImageResource(android.R.drawable.ic_media_play);
			} else {
				mMediaPlayer.start();
				playButton.setImageResource(android.R.drawable.ic_media_pause);
			}
		}
	}

	@Override
	protected void onDestroy() {
		ParentApp.getInstance().removeListener(this);
		super.onDestroy();
		Log.d("TEST", "Destroy " + getTaskId());
		this.isDestoryed = true;
		// Only the instance that created the current static listener unregisters it; an instance
		// whose listener was already replaced leaves the newer one in place.
		if (phoneStateListener != null && phoneStateListener.getOwner() == this) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
		try {
			// Releases only this screen's own prepared player that is not playing. mMediaPlayer is
			// normally already null after onPause, and then nothing is released.
			if (mIsVideoReadyToBePlayed && mMediaPlayer == ownMediaPlayer
					&& !mMediaPlayer.isPlaying()) {
				releaseMediaPlayer();
				doCleanUp();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Inner class, so it holds its activity; getOwner exposes that reference for the ownership
	 * check in onDestroy.
	 */
	private class MusicPlayerPhoneStateListener extends PhoneStateListener {

		private MusicPlayerActivity getOwner() {
			return MusicPlayerActivity.this;
		}
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			try {
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE: {
						// A player the user had already paused before the call stays paused,
						// because the flag was never set.
						if (isPausedByCall) {
							isPausedByCall = false;
							mMediaPlayer.start();
						}
						break;
					}
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING: {
						// If mMediaPlayer is null here, the exception is swallowed by the
						// surrounding catch and nothing changes.
						if (mIsVideoReadyToBePlayed && mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
							isPausedByCall = true;
						}
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	};

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // A failed session renewal closes the screen and reports RESULT_CANCELED to the caller.
        if (!success) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child child) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
