/*
 * Holds the picker options as a UTSJSONObject with the same fields as LyPickOptions. Every field
 * is nullable and defaults to null, so any option may be left out.
 */
package uts.sdk.modules.ly028Filepicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class LyPickOptionsJSONObject : UTSJSONObject() {
    open var browseMode: Number? = null
    open var maxCount: Number? = null
    /**
     * 文件类型过滤，支持逗号分隔的扩展名或自定义分组对象。
     * 例如："jpg,png" 或 [{name: "图片", fileTypes: ["jpg", "png"]}]
     */
    open var extensions: Any? = null
    /**
     * 自定义分组列表
     */
    open var groups: UTSArray<LyFileGroup>? = null
    open var strings: LyPickerStrings? = null
    open var theme: LyPickerTheme? = null
    open var sortType: Number? = null
}
