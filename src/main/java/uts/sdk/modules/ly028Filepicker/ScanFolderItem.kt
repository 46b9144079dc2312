/*
 * Holds one entry from a folder scan: its name, path, directory flag, child file and folder
 * counts, size and modified time.
 */
package uts.sdk.modules.ly028Filepicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only isDir has a default (false), so callers must pass every other field.
 */
open class ScanFolderItem(
    @JsonNotNull
    var name: String,
    @JsonNotNull
    var path: String,
    @JsonNotNull
    var isDir: Boolean = false,
    @JsonNotNull
    var childFileCount: Number,
    @JsonNotNull
    var childDirCount: Number,
    @JsonNotNull
    var fileSize: Number,
    @JsonNotNull
    var modifiedTime: Number
): UTSObject()
