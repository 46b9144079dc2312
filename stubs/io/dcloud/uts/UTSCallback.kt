// Stand-in for the host runtime's callback handle (io.dcloud.uts): the host hands the plug-in a
// subclass whose invoke runs the host's function; getFnJS/setFnJS keep the native function made
// for it.
package io.dcloud.uts

abstract class UTSCallback {

	private var fnJS: Any? = null

	fun getFnJS(): Any? = fnJS

	fun setFnJS(fn: Any) {
		fnJS = fn
	}

	abstract fun invoke(vararg args: Any?): Any?
}
