/*
 * Bundles one thumbnail job: the ImageView to fill, the LyPickedFile it shows, a tag key, a pixel
 * size and a file type.
 */
package uts.sdk.modules.ly028Filepicker

import android.widget.ImageView
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * sizePx is the only field with a default, 0.
 */
open class ThumbTask(
    @JsonNotNull
    var tagKey: String,
    @JsonNotNull
    var imageView: ImageView,
    @JsonNotNull
    var file: LyPickedFile,
    @JsonNotNull
    var sizePx: Int = 0,
    @JsonNotNull
    var fileType: String
): UTSObject()
