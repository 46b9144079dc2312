// Stand-in for the host runtime's Android bridge (io.dcloud.uts): the host is not rebuilt here.
// It returns the activity that the host hands it, and that activity's application context.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {

	private var uniActivity: Activity? = null

	/** Called by the host with its current activity. */
	fun setUniActivity(activity: Activity?) {
		uniActivity = activity
	}

	fun getUniActivity(): Activity? = uniActivity

	fun getAppContext(): Context? = uniActivity?.applicationContext
}
