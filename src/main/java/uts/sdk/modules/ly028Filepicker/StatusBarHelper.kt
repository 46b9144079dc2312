package uts.sdk.modules.ly028Filepicker

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/** 沉浸式状态栏：内容绘制到透明状态栏之下 */
object StatusBarHelper {

	/**
	 * lightIcons picks light status-bar icons, for dark content under the bar; false asks for dark
	 * icons over light content.
	 */
	fun applyImmersive(activity: Activity, lightIcons: Boolean) {
		val window = activity.getWindow()
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
		window.setStatusBarColor(Color.TRANSPARENT)
		var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		if (!lightIcons) {
			flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
		}
		window.getDecorView().setSystemUiVisibility(flags)
	}

	/** The status bar's height in px, 0 when the system has none. */
	fun getStatusBarHeight(activity: Activity): Int {
		val res = activity.getResources()
		val id = res.getIdentifier("status_bar_height", "dimen", "android")
		if (id <= 0) {
			return 0
		}
		return res.getDimensionPixelSize(id)
	}
}
