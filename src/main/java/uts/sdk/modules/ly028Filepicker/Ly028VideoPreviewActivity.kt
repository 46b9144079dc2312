/*
 * Full-screen video player that plays the path from its launching Intent in a VideoView with a
 * standard MediaController. Playback starts as soon as the video is prepared. A close button over
 * the top-left corner finishes the screen. onPause pauses playback while the screen is hidden, and
 * onDestroy stops playback on the view held in videoView.
 */
package uts.sdk.modules.ly028Filepicker

import android.app.Activity
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import io.dcloud.uts.plus
import io.dcloud.uts.times

open class Ly028VideoPreviewActivity : Activity() {

	private var videoView: VideoView? = null;

	private fun previewDp(v: Number): Int {
		return utsNumToInt(v * getResources().getDisplayMetrics().density + 0.5);
	}

	private fun previewColor(hex: String): Int {
		var color: Number = 0;
		try {
			color = Color.parseColor(hex);
		} catch (e: Throwable) {
			color = Color.parseColor("#000000");
		}
		return utsNumToInt(color);
	}

	private fun previewMatchParent(): Int {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// 沉浸式状态栏
		StatusBarHelper.applyImmersive(this, true)

		val filePath = getIntent().getStringExtra("path") ?: "";

		// 全屏容器（黑色背景）
		val root = FrameLayout(this);
		root.setBackgroundColor(previewColor("#000000"));

		// 创建VideoView用于视频播放
		val vv = VideoView(this);
		// Kept in a field so onPause and onDestroy can reach the view.
		videoView = vv;

		// 设置视频源
		vv.setVideoURI(Uri.parse(filePath));

		// 设置视频控制器（提供播放控件）
		val mediaController = MediaController(this);
		// Anchoring the controller to the VideoView places its control bar relative to the video.
		mediaController.setAnchorView(vv);
		vv.setMediaController(mediaController);

		// 设置准备完成监听器（视频准备好后自动播放）
		vv.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
			override fun onPrepared(mp: MediaPlayer) {
				// 视频准备完成，开始播放
				mp.start();
			}
		});

		// 设置播放完成监听器
		vv.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
			override fun onCompletion(mp: MediaPlayer) {
				// 播放完成
			}
		});

		// 设置错误监听器
		vv.setOnErrorListener(object : MediaPlayer.OnErrorListener {
			override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
				// 播放错误
				return false;
			}
		});

		// Added before the close button, so the button stays on top of the video.
		root.addView(vv, FrameLayout.LayoutParams(previewMatchParent(), previewMatchParent()));

		// 顶部关闭按钮
		val closeBtn = TextView(this);
		closeBtn.setText("×");
		closeBtn.setTextColor(previewColor("#FFFFFF"));
		closeBtn.setTextSize(28F);
		val statusBarHeight = StatusBarHelper.getStatusBarHeight(this);
		val topPadding = statusBarHeight + previewDp(20);
		closeBtn.setPadding(previewDp(20), topPadding, previewDp(20), previewDp(20));
		closeBtn.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				finish();
			}
		});
		root.addView(closeBtn);

		setContentView(root);
	}

	/**
	 * Only pauses. No callback here resumes playback when the screen comes back.
	 */
	override fun onPause() {
		super.onPause()
		val vv = videoView;
		if (vv != null && vv.isPlaying()) {
			vv.pause();
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		val vv = videoView;
		if (vv != null) {
			// Stops playback and frees the player behind the view when the screen is destroyed.
			vv.stopPlayback();
		}
	}
}
