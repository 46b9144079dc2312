// Stand-in for the host runtime's UTS array (io.dcloud.uts), which no registry serves: a JS-style
// array over ArrayList, with only the members this plug-in calls.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {

	/** Reading gives the element count; setting a smaller count drops the elements past it. */
	open var length: Number
		get() = size
		set(value) {
			val n = value.toInt()
			while (size > n) {
				removeAt(size - 1)
			}
		}

	/** Appends the items and returns the new length. */
	open fun push(vararg items: E): Number {
		for (item in items) {
			add(item)
		}
		return size
	}

	/** Removes and returns the first element, or null when the array is empty. */
	open fun shift(): E? {
		if (isEmpty()) {
			return null
		}
		return removeAt(0)
	}

	companion object {
		fun isArray(value: Any?): Boolean {
			return value is UTSArray<*>
		}
	}
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> {
	val array = UTSArray<E>()
	array.addAll(items)
	return array
}
