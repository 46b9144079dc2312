/*
 * Full-screen image viewer that reads a path from its launching Intent and shows the image, scaled
 * to fit, on a black background. A close button laid over the image finishes the screen.
 */
package uts.sdk.modules.ly028Filepicker

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import io.dcloud.uts.plus
import io.dcloud.uts.times

open class Ly028ImagePreviewActivity : Activity() {

	private fun previewDp(v: Number): Int {
		// Converts dp to pixels: 20 at density 3.0 gives 60.5 before the conversion to Int.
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

		// 图片
		val imageView = ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		try {
			if (filePath.indexOf("content://") == 0) {
				imageView.setImageURI(Uri.parse(filePath));
			} else {
				val bitmap = BitmapFactory.decodeFile(filePath);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		} catch (e: Throwable) {
			// ignore
		}

		// Added before the close button, so the button is drawn on top of the image.
		root.addView(imageView, FrameLayout.LayoutParams(previewMatchParent(), previewMatchParent()));

		// 顶部关闭按钮（考虑安全区域）
		val closeBtn = TextView(this);
		closeBtn.setText("×");
		closeBtn.setTextColor(previewColor("#FFFFFF"));
		closeBtn.setTextSize(28F);
		val statusBarHeight = StatusBarHelper.getStatusBarHeight(this);
		// Adding the status bar height keeps the button clear of the status bar in immersive mode.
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
}
