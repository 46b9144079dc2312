/*
 * Holds optional display text for the picker: title, buttons, selection count, search hint, sort
 * labels, storage locations, file-type groups, empty hint and preview title.
 */
package uts.sdk.modules.ly028Filepicker

import io.dcloud.uts.UTSObject

/**
 * Every field defaults to null, so a caller can set only the labels it wants by name and leave the
 * rest unset, and an instance built with no arguments carries no text at all.
 */
open class LyPickerStrings(
    open var title: String? = null,
    open var btnConfirm: String? = null,
    open var btnCancel: String? = null,
    open var btnAlbum: String? = null,
    open var selectedCount: String? = null,
    open var searchHint: String? = null,
    open var sortTitle: String? = null,
    open var sortByName: String? = null,
    open var sortByTime: String? = null,
    open var sortBySize: String? = null,
    open var sortByType: String? = null,
    open var sortAsc: String? = null,
    open var sortDesc: String? = null,
    open var selectedSheetTitle: String? = null,
    open var storageInternal: String? = null,
    open var storageSd: String? = null,
    open var folderSummary: String? = null,
    open var emptyHint: String? = null,
    open var previewTitle: String? = null,
    open var groupImages: String? = null,
    open var groupVideos: String? = null,
    open var groupAudio: String? = null,
    open var groupDocuments: String? = null,
    open var groupArchives: String? = null,
    open var groupApps: String? = null,
    open var storageDownloads: String? = null,
    open var storageDocuments: String? = null,
    open var storageDcim: String? = null
) : UTSObject()
