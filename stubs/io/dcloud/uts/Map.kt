// Stand-in for the host runtime's JS-style Map (io.dcloud.uts): keys keep their insertion order.
package io.dcloud.uts

open class Map<K, V> {

	private val entries = LinkedHashMap<K, V>()

	val size: Number
		get() = entries.size

	fun has(key: K): Boolean {
		return entries.containsKey(key)
	}

	fun get(key: K): V? {
		return entries[key]
	}

	fun set(key: K, value: V): Map<K, V> {
		entries[key] = value
		return this
	}

	fun delete(key: K): Boolean {
		return entries.remove(key) != null
	}

	/** Calls back with (value, key) for each entry, in insertion order. */
	fun forEach(callback: (value: V, key: K) -> Unit) {
		for ((key, value) in ArrayList(entries.entries)) {
			callback(value, key)
		}
	}
}
