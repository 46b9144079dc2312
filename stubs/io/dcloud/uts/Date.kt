// Stand-in for the host runtime's JS-style Date (io.dcloud.uts): fields read in the local time zone.
package io.dcloud.uts

import java.util.Calendar

open class Date(ms: Number) {

	private val calendar: Calendar = Calendar.getInstance()

	init {
		calendar.timeInMillis = ms.toLong()
	}

	fun getFullYear(): Number = calendar.get(Calendar.YEAR)

	/** Zero-based, as in JS: January is 0. */
	fun getMonth(): Number = calendar.get(Calendar.MONTH)

	fun getDate(): Number = calendar.get(Calendar.DAY_OF_MONTH)

	fun getHours(): Number = calendar.get(Calendar.HOUR_OF_DAY)

	fun getMinutes(): Number = calendar.get(Calendar.MINUTE)
}
