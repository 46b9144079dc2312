// Stand-in for the host runtime's JS number semantics (io.dcloud.uts): arithmetic on any Number is
// done in Double, as JS does, and whole values print without a fraction.
package io.dcloud.uts

import java.math.BigDecimal
import java.math.RoundingMode

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

operator fun Number.plus(other: String): String = toString(10) + other

operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.rem(other: Number): Number = toDouble() % other.toDouble()

operator fun Number.unaryMinus(): Number = -toDouble()

operator fun Number.inc(): Number = toDouble() + 1

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** JS Number.prototype.toString(radix): 1.0 gives "1", 1.5 gives "1.5". */
fun Number.toString(radix: Int): String {
	val d = toDouble()
	if (d == kotlin.math.floor(d) && !d.isInfinite()) {
		return java.lang.Long.toString(d.toLong(), radix)
	}
	return d.toString()
}

/** JS Number.prototype.toFixed: rounds half away from zero on the exact value of the double. */
fun Number.toFixed(digits: Int): String {
	return BigDecimal(toDouble()).setScale(digits, RoundingMode.HALF_UP).toPlainString()
}
