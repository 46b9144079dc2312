/*
 * Full-screen audio player that reads a file path and a display name from its launching Intent,
 * builds its whole view tree in code, and plays the file with one MediaPlayer. initMediaPlayer
 * prepares the player asynchronously and starts playback once it is ready. togglePlay, onPause and
 * the completion callback change the shared isPlaying flag and the play button glyph together.
 * While isPlaying is true, updateProgress reposts itself on the handler every second to move the
 * seek bar and the elapsed time. User drags become seek positions through onSeekBarChanged, and
 * onDestroy clears pending callbacks before it releases the player.
 */
package uts.sdk.modules.ly028Filepicker

import android.app.Activity
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import io.dcloud.uts.Math
import io.dcloud.uts.div
import io.dcloud.uts.padStart
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.times
import io.dcloud.uts.toString

open class Ly028AudioPreviewActivity : Activity() {

	private var mediaPlayer: MediaPlayer? = null;
	private var seekBar: SeekBar? = null;
	private var playBtn: TextView? = null;
	private var startTimeView: TextView? = null;
	private var endTimeView: TextView? = null;
	/**
	 * Tracks whether this screen has playback running. updateProgress ends its one-second loop as
	 * soon as this is false, so every pause path must clear it.
	 */
	private var isPlaying: Boolean = false;
	/**
	 * Created at the end of onCreate, after initMediaPlayer. updateProgress does nothing while it
	 * is still null.
	 */
	private var handler: Handler? = null;
	private var updateRunnable: Runnable? = null;

	private fun audioDp(v: Number): Int {
		// Converts dp to pixels: 20 at density 2.0 gives 40.5 before the conversion to Int.
		return utsNumToInt(v * getResources().getDisplayMetrics().density + 0.5);
	}

	private fun audioColor(hex: String): Int {
		var color: Number = 0;
		// Falls back to black when the string cannot be parsed.
		try {
			color = Color.parseColor(hex);
		} catch (e: Throwable) {
			color = Color.parseColor("#000000");
		}
		return utsNumToInt(color);
	}

	private fun audioMatchParent(): Int {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	private fun audioWrapContent(): Int {
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	private fun formatTime(ms: Number): String {
		// Builds mm:ss from whole seconds: 125000 ms gives 125 s, then 2 min and 5 s, so "02:05".
		// Minutes are not folded into hours, so 3725000 ms shows "62:05".
		val sec = Math.floor(ms / 1000);
		val min = Math.floor(sec / 60);
		val remainSec = sec % 60;
		return min.toString(10).padStart(2, "0") + ":" + remainSec.toString(10).padStart(2, "0");
	}

	/**
	 * Treats the seek bar position as a 0–100 share of the track, which matches the seek bar's
	 * default maximum of 100. A value of 50 on a 200000 ms track seeks to 100000 ms. Only user
	 * drags seek; progress set in code arrives with fromUser false and never seeks back.
	 */
	open fun onSeekBarChanged(progress: Int, fromUser: Boolean) {
		val mp = mediaPlayer;
		if (fromUser && mp != null) {
			val seekTo = progress / 100.0 * mp.getDuration();
			mp.seekTo(utsNumToInt(seekTo))
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// 沉浸式状态栏
		StatusBarHelper.applyImmersive(this, true)

		// A missing path becomes an empty string, which initMediaPlayer passes on to
		// setDataSource. A missing name falls back to a fixed label.
		val filePath = getIntent().getStringExtra("path") ?: "";
		val fileName = getIntent().getStringExtra("name") ?: "音频文件";

		val root = LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(audioColor("#1a1a1a"));

		// 顶部栏
		val topBar = FrameLayout(this);
		// The top padding adds the status bar height, so the bar sits below the status bar in
		// immersive mode.
		topBar.setPadding(audioDp(20), StatusBarHelper.getStatusBarHeight(this) + audioDp(20), audioDp(20), audioDp(10));

		val closeBtn = TextView(this);
		closeBtn.setText("×");
		closeBtn.setTextColor(audioColor("#FFFFFF"));
		closeBtn.setTextSize(28F);
		closeBtn.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				finish();
			}
		});
		topBar.addView(closeBtn);

		val title = TextView(this);
		title.setText(fileName);
		title.setTextColor(audioColor("#FFFFFF"));
		title.setTextSize(16F);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setSingleLine(true);
		val titleLp = FrameLayout.LayoutParams(audioMatchParent(), audioWrapContent());
		// The 40 dp left margin keeps the title clear of the close button, because both share one
		// FrameLayout.
		titleLp.setMargins(audioDp(40), 0, 0, 0);
		topBar.addView(title, titleLp);

		root.addView(topBar);

		// 中央区域（显示音频图标）
		val centerArea = FrameLayout(this);
		val centerParam = LinearLayout.LayoutParams(audioMatchParent(), audioDp(200));
		centerParam.gravity = Gravity.CENTER;

		val audioIcon = TextView(this);
		audioIcon.setText("🎵");
		audioIcon.setTextSize(64F);
		centerArea.addView(audioIcon);

		root.addView(centerArea, centerParam);

		// 进度条区域
		val progressArea = LinearLayout(this);
		progressArea.setOrientation(LinearLayout.VERTICAL);
		progressArea.setPadding(audioDp(30), audioDp(20), audioDp(30), audioDp(20));

		val sb = SeekBar(this);
		seekBar = sb;
		sb.setProgress(0);
		sb.setSecondaryProgress(0);
		sb.setOnSeekBarChangeListener(AudioSeekBarListener(this));
		val sbLp = LinearLayout.LayoutParams(audioMatchParent(), audioWrapContent());
		progressArea.addView(sb, sbLp);

		// 时间显示
		val timeRow = LinearLayout(this);
		timeRow.setOrientation(LinearLayout.HORIZONTAL);

		val startTv = TextView(this);
		startTimeView = startTv;
		startTv.setText("00:00");
		startTv.setTextColor(audioColor("#CCCCCC"));
		startTv.setTextSize(12F);
		timeRow.addView(startTv);

		val spacer = View(this);
		// Zero width with weight 1 lets the spacer take all free width, which pushes the
		// total-time label to the right edge.
		val spLp = LinearLayout.LayoutParams(0, audioWrapContent(), 1F);
		timeRow.addView(spacer, spLp);

		val endTv = TextView(this);
		endTimeView = endTv;
		endTv.setText("00:00");
		endTv.setTextColor(audioColor("#CCCCCC"));
		endTv.setTextSize(12F);
		timeRow.addView(endTv);

		progressArea.addView(timeRow);
		root.addView(progressArea);

		// 控制按钮区域
		val controlRow = LinearLayout(this);
		controlRow.setOrientation(LinearLayout.HORIZONTAL);
		controlRow.setGravity(Gravity.CENTER);
		controlRow.setPadding(audioDp(20), audioDp(20), audioDp(20), audioDp(40));

		val pb = TextView(this);
		playBtn = pb;
		pb.setText("▶");
		pb.setTextColor(audioColor("#FFFFFF"));
		pb.setTextSize(32F);
		pb.setPadding(audioDp(20), audioDp(10), audioDp(20), audioDp(10));
		pb.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				togglePlay()
			}
		});
		controlRow.addView(pb);

		root.addView(controlRow);

		setContentView(root);

		// 初始化播放器
		initMediaPlayer(filePath);

		// Prepare callbacks are delivered on this thread's looper, so onPrepared cannot run before
		// onCreate returns, and both fields are set by then.
		handler = Handler();
		updateRunnable = object : Runnable {
			override fun run() {
				updateProgress();
			}
		};
	}

	private fun initMediaPlayer(filePath: String) {
		// Releases any earlier player first, so calling this again does not leave a second player
		// alive.
		val existing = mediaPlayer;
		if (existing != null) {
			existing.release();
			mediaPlayer = null;
		}
		try {
			val mp = MediaPlayer();
			mediaPlayer = mp;
			if (filePath.indexOf("content://") == 0) {
				mp.setDataSource(getApplicationContext(), Uri.parse(filePath));
			} else {
				mp.setDataSource(filePath);
			}
			mp.prepareAsync();
			mp.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
				// Shows the total time, then starts playback. isPlaying is set before
				// updateProgress starts the loop, because updateProgress returns at once while the
				// flag is false.
				override fun onPrepared(mp: MediaPlayer) {
					val duration = mp.getDuration();
					val endTv = endTimeView;
					if (endTv != null) {
						endTv.setText(formatTime(duration.toDouble()))
					}
					val sb = seekBar;
					if (sb != null) {
						sb.setProgress(0)
					}
					mp.start();
					isPlaying = true;
					val pb = playBtn;
					if (pb != null) {
						pb.setText("⏸")
					}
					updateProgress();
				}
			});
			mp.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
				override fun onCompletion(mp: MediaPlayer) {
					// Clearing the flag ends the update loop at its next tick.
					isPlaying = false;
					val pb = playBtn;
					if (pb != null) {
						pb.setText("▶")
					}
					val sb = seekBar;
					if (sb != null) {
						sb.setProgress(0)
					}
				}
			});
			mp.setOnErrorListener(object : MediaPlayer.OnErrorListener {
				override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
					// Returning false makes MediaPlayer call the completion listener, which resets
					// the button and the seek bar.
					return false;
				}
			});
		} catch (e: Throwable) {
			// A file that cannot be opened keeps no player, so the play button does nothing.
			mediaPlayer?.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Does nothing when there is no player. On resume it calls updateProgress directly to restart
	 * the one-second loop.
	 */
	private fun togglePlay() {
		val mp = mediaPlayer;
		if (mp == null) {
			return;
		}
		if (!isPlaying) {
			mp.start();
			isPlaying = true;
			val pb = playBtn;
			if (pb != null) {
				pb.setText("⏸")
			}
			updateProgress();
		} else {
			mp.pause();
			isPlaying = false;
			val pb = playBtn;
			if (pb != null) {
				pb.setText("▶")
			}
		}
	}

	/**
	 * Reads the position and the duration, sets the bar (30000 of 120000 ms gives 25), updates the
	 * elapsed label and reposts itself for one second later. It returns early, which ends the
	 * loop, when isPlaying is false or when the player, bar or handler is missing.
	 */
	private fun updateProgress() {
		val mp = mediaPlayer;
		val sb = seekBar;
		val h = handler;
		if (!isPlaying || mp == null || sb == null || h == null) {
			return;
		}
		val currentPos = mp.getCurrentPosition();
		val duration = mp.getDuration();
		// Skips the bar when the duration is not positive, which avoids dividing by zero or
		// getting a negative ratio.
		if (duration > 0) {
			val progress = currentPos.toDouble() / duration * 100.0;
			sb.setProgress(utsNumToInt(progress))
		}
		val st = startTimeView;
		if (st != null) {
			st.setText(formatTime(currentPos.toDouble()))
		}
		val ur = updateRunnable;
		if (ur != null) {
			h.postDelayed(ur, 1000);
		}
	}

	override fun onPause() {
		super.onPause()
		val mp = mediaPlayer;
		// Checks the player's own state rather than the flag, then clears the flag so the update
		// loop stops while the screen is hidden.
		if (mp != null && mp.isPlaying) {
			mp.pause();
			isPlaying = false;
			val pb = playBtn;
			if (pb != null) {
				pb.setText("▶")
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		val h = handler;
		if (h != null) {
			// Drops the pending update runnable before release, so updateProgress never queries a
			// released player.
			h.removeCallbacksAndMessages(null);
		}
		val mp = mediaPlayer;
		if (mp != null) {
			mp.release();
			mediaPlayer = null;
		}
	}
}
