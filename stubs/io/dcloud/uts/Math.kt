// Stand-in for the host runtime's JS-style Math (io.dcloud.uts), with the calls this plug-in makes.
package io.dcloud.uts

object Math {

	fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())

	fun min(a: Number, b: Number): Number = kotlin.math.min(a.toDouble(), b.toDouble())
}
