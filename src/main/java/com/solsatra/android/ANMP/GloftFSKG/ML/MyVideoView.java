/*
 * Plays one video full screen from the path in the "video_name" intent extra and finishes when it
 * ends. On completion it stores the playback position in the static currentPosition and sets a
 * static flag that isVideoCompleted reports as 1 or 0. Both are static, so other code can poll
 * them after the activity is gone.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays the video named by the "video_name" extra full screen, then finishes. The engine polls
 * isVideoCompleted() through GLMediaPlayer.isLogoFinished().
 */
public class MyVideoView extends Activity implements MediaPlayer.OnCompletionListener {
	public static int currentPosition = 0;
	private static boolean sVideoCompleted = false;
	private VideoView mVideoView;

	public static int isVideoCompleted() {
		return sVideoCompleted ? 1 : 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must run before setContentView, which is why the VideoView is
		// created only after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mVideoView = new VideoView(this);
		setContentView(mVideoView);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setVideoPath(getIntent().getStringExtra("video_name"));
		mVideoView.start();
	}

	@Override
	protected void onPause() {
		// Keeps currentPosition up to date when the activity leaves the foreground, even if
		// playback never completes.
		currentPosition = mVideoView.getCurrentPosition();
		super.onPause();
	}

	public void onCompletion(MediaPlayer mp) {
		currentPosition = mVideoView.getCurrentPosition();
		sVideoCompleted = true;
		finish();
	}
}
