// Stand-in for the host's WeChat sign-in callback activity: the WeChat service is not rebuilt
// here. It starts and closes, and signs nobody in.
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		finish()
	}
}
