package uts.sdk.modules.ly028Filepicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Only ok is always serialized; cancelled, data, errMsg and errorCode stay null unless set.
 */
open class LyPickResult(
    @JsonNotNull
    open var ok: Boolean = false,
    open var cancelled: Boolean? = null,
    open var data: UTSArray<LyPickedFile>? = null,
    open var errMsg: String? = null,
    open var errorCode: Number? = null
) : UTSObject()
