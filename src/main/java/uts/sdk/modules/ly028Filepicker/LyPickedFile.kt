/*
 * One picked file: name, paths, MIME type, size and size text must be present in JSON, while
 * content URI, modified time and thumbnail path may stay null.
 */
package uts.sdk.modules.ly028Filepicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LyPickedFile(
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var path: String,
    @JsonNotNull
    open var absolutePath: String,
    open var contentUri: String? = null,
    @JsonNotNull
    open var mimeType: String,
    @JsonNotNull
    open var size: Number,
    @JsonNotNull
    open var sizeText: String,
    open var modifiedTime: Number? = null,
    open var thumbPath: String? = null
) : UTSObject()
