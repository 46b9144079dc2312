/*
 * Forwards every SeekBar progress change, with its from-user flag, to the audio preview activity
 * and ignores touch start and stop.
 */
package uts.sdk.modules.ly028Filepicker

import android.widget.SeekBar

/** SeekBar 拖动监听 */
internal open class AudioSeekBarListener(private val activity: Ly028AudioPreviewActivity) : SeekBar.OnSeekBarChangeListener {
	override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
		activity.onSeekBarChanged(progress, fromUser)
	}

	override fun onStartTrackingTouch(seekBar: SeekBar) { }

	override fun onStopTrackingTouch(seekBar: SeekBar) { }
}
