/*
 * Holds optional color strings for primary, dark, header gradient and accent colors, each null
 * unless set.
 */
package uts.sdk.modules.ly028Filepicker

import io.dcloud.uts.UTSObject

open class LyPickerTheme(
    open var primaryColor: String? = null,
    open var primaryDarkColor: String? = null,
    open var headerGradientStart: String? = null,
    open var headerGradientEnd: String? = null,
    open var accentColor: String? = null
) : UTSObject()
