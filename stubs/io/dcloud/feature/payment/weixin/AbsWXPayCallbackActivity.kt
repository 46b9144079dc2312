// Stand-in for the host's WeChat payment callback activity: the WeChat payment service is not
// rebuilt here. It starts and closes, and reports nothing as paid.
package io.dcloud.feature.payment.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXPayCallbackActivity : Activity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		finish()
	}
}
