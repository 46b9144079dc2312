/*
 * Supplies file rows to a ListView. A recycled view tagged "file_row" is rebound to the item, and
 * otherwise the picker activity builds a new row.
 */
package uts.sdk.modules.ly028Filepicker

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import io.dcloud.uts.UTSArray

/** 文件列表适配器，复用 convertView */
internal open class FileListAdapter(
	private val act: Ly028FilePickerActivity,
	data: UTSArray<LyPickedFile>
) : BaseAdapter() {

	private var items: UTSArray<LyPickedFile> = data

	/**
	 * Only swaps the backing array. The list redraws only after notifyDataSetChanged is called.
	 */
	fun setItems(data: UTSArray<LyPickedFile>) {
		items = data
	}

	override fun getCount(): Int = utsNumToInt(items.length)

	override fun getItem(pos: Int): Any = items[pos]

	override fun getItemId(pos: Int): Long = pos.toLong()

	override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
		val item = items[pos] as LyPickedFile
		if (convertView != null && convertView.tag == "file_row") {
			act.bindFileRowView(convertView as LinearLayout, item)
			return convertView
		}
		return act.buildFileRow(item)
	}
}
