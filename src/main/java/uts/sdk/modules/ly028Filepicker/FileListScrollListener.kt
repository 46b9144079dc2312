/*
 * Passes each scroll update (first visible index, visible count, total count) to the picker
 * activity, which decides whether to load more files. Scroll state changes are ignored.
 */
package uts.sdk.modules.ly028Filepicker

import android.widget.AbsListView

/** 滚动时交由 act 判断是否加载更多文件 */
internal open class FileListScrollListener(private val act: Ly028FilePickerActivity) : AbsListView.OnScrollListener {
	override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

	override fun onScroll(
		view: AbsListView,
		firstVisibleItem: Int,
		visibleItemCount: Int,
		totalItemCount: Int
	) {
		act.maybeLoadMoreFiles(firstVisibleItem, visibleItemCount, totalItemCount)
	}
}
