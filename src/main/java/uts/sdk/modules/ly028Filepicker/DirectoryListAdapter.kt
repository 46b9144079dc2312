/*
 * Feeds a ListView with mixed folder and file rows from scan results and leaves all row building
 * and binding to the picker activity. A recycled view is rebound only when its tag matches the
 * item's kind, "dir_row" or "file_row". Otherwise a new row is built, so the two layouts are never
 * mixed.
 */
package uts.sdk.modules.ly028Filepicker

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import io.dcloud.uts.UTSArray

/** 目录列表专用适配器：目录行映射目录 item，文件行通过 act.scanItemToPickedFile 还原 [LyPickedFile] */
internal open class DirectoryListAdapter(
	private val act: Ly028FilePickerActivity,
	data: UTSArray<ScanFolderItem>
) : BaseAdapter() {

	private var items: UTSArray<ScanFolderItem> = data

	override fun getCount(): Int = utsNumToInt(items.length)
	override fun getItem(pos: Int): Any = items[pos]
	override fun getItemId(pos: Int): Long = pos.toLong()

	override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
		val item = items[pos] as ScanFolderItem
		if (item.isDir) {
			if (convertView != null && convertView.tag == "dir_row") {
				act.bindDirRowView(convertView as LinearLayout, item)
				return convertView
			}
			val folderName = act.getStorageLabel(item.name)
			val row = act.buildFolderRow(folderName, item)
			// Tagging the new row lets the recycled-view check above recognise it later.
			row.tag = "dir_row"
			return row
		}
		val file = act.scanItemToPickedFile(item)
		if (convertView != null && convertView.tag == "file_row") {
			act.bindFileRowView(convertView as LinearLayout, file)
			return convertView
		}
		return act.buildFileRow(file)
	}
}
