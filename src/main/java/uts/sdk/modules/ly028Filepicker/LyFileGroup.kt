/*
 * A named group of file type strings, with both fields marked not-null for JSON conversion.
 */
package uts.sdk.modules.ly028Filepicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

public open class LyFileGroup(
	@JsonNotNull
	open var name: String,
	@JsonNotNull
	open var fileTypes: UTSArray<String>
) : UTSObject() {}
