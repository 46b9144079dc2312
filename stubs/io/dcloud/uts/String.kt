// Stand-in for the host runtime's JS string methods (io.dcloud.uts) whose results the plug-in
// reads as UTS values.
package io.dcloud.uts

import java.util.Locale

fun String.toLowerCase(): String = lowercase(Locale.ROOT)

fun String.split(separator: String): UTSArray<String> {
	val parts = UTSArray<String>()
	parts.addAll(split(separator, ignoreCase = false))
	return parts
}

/** Pads on the left with padString, repeated and cut, to targetLength. */
fun String.padStart(targetLength: Int, padString: String): String {
	if (length >= targetLength || padString.isEmpty()) {
		return this
	}
	val pad = StringBuilder()
	while (pad.length < targetLength - length) {
		pad.append(padString)
	}
	return pad.substring(0, targetLength - length) + this
}
