/*
 * Runs an Android file picker. pickFiles normalizes the options, registers the request with
 * PickerHolder, checks all-files access when browseMode is 0, and then starts
 * Ly028FilePickerActivity; any failure is reported as an errorCode 6 result. The module also lists
 * files in several ways: MediaStore queries and directory walks that merge into one map keyed by
 * path and capped at 5000 entries, keyword filtering and sorting, folder listings, and storage
 * roots. Thumbnails go from loadThumbnail into a bounded queue, which is drained only while fewer
 * than five decodes are active. The module-level state is thumbCache, pendingTasks and
 * activeDecodeCount, and each started decode must end in finishDecode.
 */
package uts.sdk.modules.ly028Filepicker

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.widget.ImageView

import io.dcloud.uts.*
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback

import java.io.File
import java.io.InputStream

/**
 * A comma-separated, lower-case list of extensions without dots, in the form that
 * parseExtFromString splits.
 */
val DEFAULT_EXTENSIONS: String = "png,jpg,jpeg,gif,webp,bmp,svg,tiff,tif,heic,heif,mp3,wav,ogg,flac,aac,m4a,opus,mp4,avi,mkv,mov,mpeg,flv,wmv,webm,3gp,txt,doc,docx,xls,xlsx,ppt,pptx,pdf,rtf,csv,md,zip,rar,7z,tar,gz,bz2,apk"

/**
 * Each group pairs a display name with its fileTypes, and parseExtensions flattens a group into
 * those types. Every type listed here is in hasMediaExt or hasDocExt, so choosing any of these
 * groups turns on at least one MediaStore query.
 */
val DEFAULT_GROUPS: UTSArray<LyFileGroup> = utsArrayOf(
	LyFileGroup(name = "图片", fileTypes = utsArrayOf(
		"png",
		"jpg",
		"jpeg",
		"gif",
		"webp",
		"bmp",
		"svg",
		"tiff",
		"tif",
		"heic",
		"heif"
	)),
	LyFileGroup(name = "视频", fileTypes = utsArrayOf(
		"mp4",
		"avi",
		"mkv",
		"mov",
		"mpeg",
		"flv",
		"wmv",
		"webm",
		"3gp"
	)),
	LyFileGroup(name = "音频", fileTypes = utsArrayOf(
		"mp3",
		"wav",
		"ogg",
		"flac",
		"aac",
		"m4a",
		"opus"
	)),
	LyFileGroup(name = "文档", fileTypes = utsArrayOf(
		"txt",
		"doc",
		"docx",
		"xls",
		"xlsx",
		"pdf",
		"ppt",
		"pptx",
		"rtf",
		"csv",
		"md"
	)),
	LyFileGroup(name = "压缩包", fileTypes = utsArrayOf(
		"zip",
		"rar",
		"7z",
		"tar",
		"gz",
		"bz2"
	)),
	LyFileGroup(name = "应用", fileTypes = utsArrayOf(
		"apk"
	))
)

/**
 * %1$s and %2$s are positional slots filled by replacePlaceholders. For example, selectedCount
 * with "3" and "9" gives the count text with 3 and 9 in those places.
 */
val DEFAULT_STRINGS = LyPickerStrings(title = "选取文件", btnConfirm = "完成", btnCancel = "取消", btnAlbum = "相册", selectedCount = "已选 %1\$s / %2\$s", searchHint = "搜索文件名", sortTitle = "请选择", sortByName = "按名称", sortByTime = "按时间", sortBySize = "按大小", sortByType = "按类型", sortAsc = "升序", sortDesc = "降序", selectedSheetTitle = "已选清单", storageInternal = "内部存储", storageSd = "存储卡", folderSummary = "文件 %1\$s  ·  文件夹 %2\$s", emptyHint = "暂无文件", previewTitle = "预览")

/**
 * Colors are written as #RRGGBB hex strings.
 */
val DEFAULT_THEME = LyPickerTheme(primaryColor = "#4F46E5", primaryDarkColor = "#4338CA", headerGradientStart = "#4F46E5", headerGradientEnd = "#7C3AED", accentColor = "#6366F1")

/**
 * Sort codes are read by compareFiles. Codes 1, 3, 5 and 7 reverse the order. Any code that is not
 * 0 to 5, including 6, falls through to comparing extensions, and only 7 of those is descending.
 */
val SORT_NAME_ASC: Number = 0

val SORT_NAME_DESC: Number = 1

val SORT_TIME_ASC: Number = 2

val SORT_TIME_DESC: Number = 3

val SORT_SIZE_ASC: Number = 4

val SORT_SIZE_DESC: Number = 5

val SORT_TYPE_DESC: Number = 7

/**
 * This caps the shared scan map. Each cursor row and each directory entry checks the cap first, so
 * nothing is added once 5000 unique files are held.
 */
val MAX_SCAN_RESULTS: Number = 5000

/**
 * listFolderEntries looks at only this many children of each subfolder, so a subfolder's file
 * count plus folder count never goes above 200.
 */
val MAX_FOLDER_COUNT_SCAN: Number = 200

/**
 * Changes the options in place and returns the same object. Null fields stay null. maxCount is
 * floored and clamped to 1..999: 0.5 becomes 0 and then 1, and 1500.7 becomes 1500 and then 999.
 * browseMode and sortType are only floored.
 */
fun normalizePickOptions(options: LyPickOptions): LyPickOptions {
	options.maxCount?.let { mc ->
		var clamped: Number = io.dcloud.uts.Math.floor(mc)
		if (clamped < 1) {
			clamped = 1
		}
		if (clamped > 999) {
			clamped = 999
		}
		options.maxCount = clamped
	}
	options.browseMode?.let { bm ->
		options.browseMode = io.dcloud.uts.Math.floor(bm)
	}
	options.sortType?.let { st ->
		options.sortType = io.dcloud.uts.Math.floor(st)
	}
	return options
}

/**
 * Flooring before toInt makes negative fractions round down: -1.5 gives -2, where toInt alone
 * would give -1.
 */
fun utsNumToInt(n: Number): Int {
	return io.dcloud.uts.Math.floor(n).toInt()
}

/**
 * Returns the lower-cased text after the last dot. "a.TAR.GZ" gives "gz" and ".bashrc" gives
 * "bashrc". "README" has no dot and "name." ends with one, so both give "".
 */
fun getExtension(name: String): String {
	val dotIndex: Number = name.lastIndexOf(".")
	if (dotIndex.toInt() < 0 || dotIndex.toInt() >= name.length - 1) {
		return ""
	}
	return name.substring(dotIndex.toInt() + 1).toLowerCase()
}

/**
 * Uses binary units with two decimals above 1023 bytes. 500 gives "500B", 1536 gives "1.50KB" and
 * 1048576 gives "1.00MB".
 */
fun formatSize(bytes: Number): String {
	val byteValue = bytes.toDouble()
	if (byteValue < 1024) {
		return bytes.toString(10) + "B"
	}
	if (byteValue < 1024 * 1024) {
		return (byteValue / 1024).toFixed(2) + "KB"
	}
	if (byteValue < 1024 * 1024 * 1024) {
		return (byteValue / (1024 * 1024)).toFixed(2) + "MB"
	}
	return (byteValue / (1024 * 1024 * 1024)).toFixed(2) + "GB"
}

/**
 * Formats as year-MM-dd HH:mm with zero padding. A time of zero or less gives "". getMonth counts
 * from zero, which is why 1 is added before padding.
 */
fun formatTime(ms: Number): String {
	if (ms.toDouble() <= 0) {
		return ""
	}
	val date = Date(ms)
	val year: Number = date.getFullYear()
	val month: Int = date.getMonth().toInt() + 1
	val day: Int = date.getDate().toInt()
	val hours: Int = date.getHours().toInt()
	val minutes: Int = date.getMinutes().toInt()
	val monthStr = if (month < 10) {
		"0" + month
	} else {
		"" + month
	}
	val dayStr = if (day < 10) {
		"0" + day
	} else {
		"" + day
	}
	val hourStr = if (hours < 10) {
		"0" + hours
	} else {
		"" + hours
	}
	val minuteStr = if (minutes < 10) {
		"0" + minutes
	} else {
		"" + minutes
	}
	return year + "-" + monthStr + "-" + dayStr + " " + hourStr + ":" + minuteStr
}

/**
 * Compares the strings with Kotlin's ordering, which goes by UTF-16 code units and is
 * case-sensitive, so "B" sorts before "a". The result is always -1, 0 or 1.
 */
fun strCompare(a: String, b: String): Number {
	if (a == b) {
		return 0
	}
	if (a > b) {
		return 1
	}
	return -1
}

/**
 * Splits on commas, trims each part, lower-cases it and drops blanks: " PNG, ,jpg " gives ["png",
 * "jpg"]. Dots are not stripped, so ".png" stays as it is.
 */
fun parseExtFromString(raw: String): UTSArray<String> {
	val parts = raw.split(",")
	val result = UTSArray<String>()
	for (i in 0 until parts.length.toInt()) {
		val item = parts[i].trim().toLowerCase()
		if (item.length > 0) {
			result.push(item)
		}
	}
	return result
}

/**
 * A null value gives an empty list, which matchExtension treats as allowing every file. A plain
 * string goes through parseExtFromString, and arrays are flattened one element at a time.
 */
fun parseExtensions(raw: Any?): UTSArray<String> {
	if (raw == null) {
		return UTSArray<String>()
	}
	if (UTSArray.isArray(raw)) {
		val result = UTSArray<String>()
		val items = raw as UTSArray<*>
		for (i in 0 until items.length.toInt()) {
			// A string element is one extension; a group element adds each of its fileTypes. Any
			// raw value that is neither an array nor a string throws at the cast below.
			val element = items[i]
			val names = if (element is LyFileGroup) element.fileTypes else utsArrayOf(element as String)
			for (j in 0 until names.length.toInt()) {
				val item = names[j].trim().toLowerCase()
				if (item.length > 0) {
					result.push(item)
				}
			}
		}
		return result
	}
	return parseExtFromString(raw as String)
}

/**
 * An empty allowed list matches everything. Otherwise the name's extension must equal one entry
 * exactly: with ["pdf"], "Report.PDF" matches, while "README" gives "" and does not match.
 */
fun matchExtension(name: String, allowed: UTSArray<String>): Boolean {
	if (numberEquals(allowed.length, 0)) {
		return true
	}
	val ext = getExtension(name)
	for (i in 0 until allowed.length.toInt()) {
		if (allowed[i] == ext) {
			return true
		}
	}
	return false
}

/**
 * Sort codes 0 and 1 compare names, 2 and 3 compare modifiedTime (null counts as 0), and 4 and 5
 * compare size. Any other code compares extensions. The result is -1, 0 or 1 before it is negated
 * for a descending code.
 */
fun compareFiles(a: LyPickedFile, b: LyPickedFile, sortType: Number): Number {
	var cmp: Number
	if (numberEquals(sortType, SORT_NAME_ASC) || numberEquals(sortType, SORT_NAME_DESC)) {
		cmp = strCompare(a.name, b.name)
	} else if (numberEquals(sortType, SORT_TIME_ASC) || numberEquals(sortType, SORT_TIME_DESC)) {
		val tA = a.modifiedTime ?: 0
		val tB = b.modifiedTime ?: 0
		cmp = if (tA.toDouble() > tB.toDouble()) {
			1
		} else if (tA.toDouble() < tB.toDouble()) {
			-1
		} else {
			0
		}
	} else if (numberEquals(sortType, SORT_SIZE_ASC) || numberEquals(sortType, SORT_SIZE_DESC)) {
		cmp = if (a.size.toDouble() > b.size.toDouble()) {
			1
		} else if (a.size.toDouble() < b.size.toDouble()) {
			-1
		} else {
			0
		}
	} else {
		cmp = strCompare(getExtension(a.name), getExtension(b.name))
	}
	if (numberEquals(sortType, SORT_NAME_DESC) || numberEquals(sortType, SORT_TIME_DESC) || numberEquals(sortType, SORT_SIZE_DESC) || numberEquals(sortType, SORT_TYPE_DESC)) {
		cmp = -cmp
	}
	return cmp
}

// 快速排序
fun quickSortRange(arr: UTSArray<LyPickedFile>, low: Int, high: Int, sortType: Number) {
	// A range with zero or one element is already sorted. The sort partitions around the last
	// element of the range, and equal elements may change their relative order.
	if (low >= high) {
		return
	}
	val pivot = arr[high]
	var storeIndex = low
	for (idx in low until high) {
		val current = arr[idx]
		// Elements that compare less than or equal to the pivot are swapped to the front, so
		// storeIndex counts how many belong left of the pivot.
		if (compareFiles(current, pivot, sortType) <= 0) {
			val tmp = arr[storeIndex]
			arr[storeIndex] = arr[idx]
			arr[idx] = tmp
			storeIndex = storeIndex + 1
		}
	}
	// Moving the pivot into storeIndex leaves only elements at or below it on the left and only
	// larger elements on the right. Neither recursive range includes storeIndex.
	val tmp = arr[storeIndex]
	arr[storeIndex] = arr[high]
	arr[high] = tmp
	quickSortRange(arr, low, storeIndex - 1, sortType)
	quickSortRange(arr, storeIndex + 1, high, sortType)
}

/**
 * Sorts a new array holding the same items, so the caller's list keeps its order. Lists of zero or
 * one item are returned unsorted.
 */
fun sortFiles(list: UTSArray<LyPickedFile>, sortType: Number): UTSArray<LyPickedFile> {
	val arr = UTSArray<LyPickedFile>()
	for (i in 0 until list.length.toInt()) {
		arr.push(list[i])
	}
	if (arr.length > 1) {
		quickSortRange(arr, 0, utsNumToInt(arr.length - 1), sortType)
	}
	return arr
}

/**
 * The keyword is trimmed and lower-cased, then matched as a substring of the lower-cased name: "
 * Rep " matches "annual_report.pdf". A blank keyword keeps every file, and the result is always
 * sorted by sortType.
 */
fun filterAndSortFiles(allFiles: UTSArray<LyPickedFile>, keyword: String, sortType: Number): UTSArray<LyPickedFile> {
	val kw = keyword.trim().toLowerCase()
	val filtered = UTSArray<LyPickedFile>()
	for (i in 0 until allFiles.length.toInt()) {
		val f = allFiles[i]
		if (kw.length == 0 || f.name.toLowerCase().indexOf(kw) >= 0) {
			filtered.push(f)
		}
	}
	return sortFiles(filtered, sortType)
}

/**
 * Replaces every %1$s first and every %2$s after that. This means "%2$s" text inside a is also
 * replaced by b.
 */
fun replacePlaceholders(template: String, a: String, b: String): String {
	return template.replace("%1\$s", a).replace("%2\$s", b)
}

/**
 * The MIME type is built straight from the extension for the listed ones: "jpg" gives "image/jpg".
 * Unlisted extensions such as "mov" or "docx" give application/octet-stream.
 */
fun mimeFromExt(ext: String): String {
	return when (ext) {
		"png", "jpg", "jpeg", "gif", "webp" -> {
			"image/" + ext
		}
		"mp4", "avi", "mkv" -> {
			"video/" + ext
		}
		"mp3", "wav", "ogg" -> {
			"audio/" + ext
		}
		"pdf" -> {
			"application/pdf"
		}
		"apk" -> {
			"application/vnd.android.package-archive"
		}
		else -> {
			"application/octet-stream"
		}
	}
}

/**
 * The key is absolutePath, or contentUri when absolutePath is empty. An item with neither key is
 * dropped. The first item stored under a key stays, so the query order in scanMediaFilesInner
 * decides which duplicate wins.
 */
fun addUnique(map: Map<String, LyPickedFile>, item: LyPickedFile) {
	val key = if (item.absolutePath.length > 0) {
		item.absolutePath
	} else {
		item.contentUri ?: ""
	}
	if (key.length == 0) {
		return
	}
	if (!map.has(key)) {
		map.set(key, item)
	}
}

/**
 * The list follows the order in which the map's forEach visits its values.
 */
fun mapValuesToList(map: Map<String, LyPickedFile>): UTSArray<LyPickedFile> {
	val list = UTSArray<LyPickedFile>()
	map.forEach(fun(value: LyPickedFile, _: String){
		list.push(value)
	})
	return list
}

/**
 * path takes the content URI when there is one, otherwise absPath. MIME type, size text and
 * extension all come from the name and size given here.
 */
fun buildPickedFile(name: String, absPath: String, contentUri: String?, size: Number, modified: Number): LyPickedFile {
	val ext = getExtension(name)
	val mime = mimeFromExt(ext)
	val sizeStr = formatSize(size)
	val pickedPath = if (contentUri != null && contentUri.length > 0) {
		contentUri
	} else {
		absPath
	}
	return LyPickedFile(name = name, path = pickedPath, absolutePath = absPath, contentUri = contentUri, mimeType = mime, size = size, sizeText = sizeStr, modifiedTime = modified)
}

// _data 列可能为空或指向不存在的文件，仅在文件存在时返回该路径，否则返回空串
fun resolveDataPath(dataPath: String?): String {
	if (dataPath == null || dataPath.length == 0) {
		return ""
	}
	val f = File(dataPath)
	// isFile also rules out paths that point to directories.
	if (f.exists() && f.isFile) {
		return dataPath
	}
	return ""
}

val INITIAL_RENDER_LIMIT = 100

val PAGE_SIZE = 80

/**
 * This list has the same image types as the default image group. isImageExt accepts fewer, so svg,
 * tiff, tif, heic and heif files get no thumbnail from loadThumbnail.
 */
val ALBUM_IMAGE_EXTS: UTSArray<String> = utsArrayOf(
	"png", "jpg", "jpeg", "gif", "webp", "bmp", "svg", "tiff", "tif", "heic", "heif"
)

/**
 * Includes mpg and m4v, which isVideoExt does not accept, so loadThumbnail skips those files.
 */
val ALBUM_VIDEO_EXTS: UTSArray<String> = utsArrayOf(
	"mp4", "avi", "mkv", "mov", "mpeg", "mpg", "flv", "wmv", "webm", "3gp", "m4v"
)

/**
 * Skips hidden folders and any path that contains one of the three Android subpaths. The test is a
 * plain substring check, so "/Android/database" is skipped as well.
 */
fun shouldSkipDirectory(dir: File): Boolean {
	val name = dir.getName()
	if (name.startsWith(".")) {
		return true
	}
	val path = dir.getAbsolutePath()
	if (path.indexOf("/Android/data") >= 0) {
		return true
	}
	if (path.indexOf("/Android/obb") >= 0) {
		return true
	}
	if (path.indexOf("/Android/media") >= 0) {
		return true
	}
	return false
}

/**
 * Reads one MediaStore collection newest first, so when the 5000 cap is hit it is the older rows
 * that are left out. Any exception, such as a missing permission, is swallowed and leaves the map
 * as it was. The cursor is closed on every exit, including the early return at the cap.
 */
fun queryMediaCollection(resolver: ContentResolver, collection: Uri, allowed: UTSArray<String>, map: Map<String, LyPickedFile>) {
	try {
		val cursor: Cursor? = resolver.query(collection, null, null, null, "date_modified DESC")
		if (cursor == null) {
			return
		}
		try {
			val idCol = cursor.getColumnIndex("_id")
			val nameCol = cursor.getColumnIndex("_display_name")
			val sizeCol = cursor.getColumnIndex("_size")
			val dateCol = cursor.getColumnIndex("date_modified")
			val dataCol = cursor.getColumnIndex("_data")
			while (cursor.moveToNext()) {
				if (map.size >= MAX_SCAN_RESULTS) {
					return
				}
				val name = if (nameCol >= 0) {
					cursor.getString(nameCol) ?: ""
				} else {
					""
				}
				if (name.length == 0) {
					continue
				}
				if (!matchExtension(name, allowed)) {
					continue
				}
				val id = if (idCol >= 0) {
					cursor.getLong(idCol)
				} else {
					0
				}
				// Only a positive id gives a content URI, which is the collection URI with the id
				// appended.
				val contentUri = if (id > 0L) {
					ContentUris.withAppendedId(collection, id).toString()
				} else {
					""
				}
				// _data is used only when it names an existing file. Otherwise the content URI
				// stands in as absolutePath, so addUnique keys such rows by URI.
				var path = if (dataCol >= 0) {
					resolveDataPath(cursor.getString(dataCol))
				} else {
					""
				}
				if (path.length <= 0) {
					path = contentUri
				}
				if (path.length == 0) {
					continue
				}
				val sz: Number = if (sizeCol >= 0) {
					cursor.getLong(sizeCol).toDouble()
				} else {
					0.0
				}
				var mod: Number = if (dateCol >= 0) {
					cursor.getLong(dateCol).toDouble()
				} else {
					0.0
				}
				// 秒级时间戳换算为毫秒
				if (mod.toDouble() < 10000000000L) {
					// Values below 1e10 are read as seconds: 1700000000 becomes 1.7e12 ms. Larger
					// values are kept as milliseconds.
					mod = mod.toDouble() * 1000
				}
				val item = buildPickedFile(name, path, if (contentUri.length > 0) {
					contentUri
				} else {
					null
				}, sz, mod)
				addUnique(map, item)
			}
		} finally{
			cursor.close()
		}
	} catch (_: Throwable) {
	}
}

/**
 * Queries the whole external Files collection for non-media rows, such as documents and archives.
 * It follows the same row steps, cap and error handling as queryMediaCollection.
 */
fun queryDownloadAndDocuments(resolver: ContentResolver, allowed: UTSArray<String>, map: Map<String, LyPickedFile>) {
	try {
		val collection = MediaStore.Files.getContentUri("external")
		val cursor: Cursor? = resolver.query(collection, null, null, null, "date_modified DESC")
		if (cursor == null) {
			return
		}
		try {
			val idCol = cursor.getColumnIndex("_id")
			val nameCol = cursor.getColumnIndex("_display_name")
			val sizeCol = cursor.getColumnIndex("_size")
			val dateCol = cursor.getColumnIndex("date_modified")
			val dataCol = cursor.getColumnIndex("_data")
			val mimeCol = cursor.getColumnIndex("mime_type")
			while (cursor.moveToNext()) {
				if (map.size >= MAX_SCAN_RESULTS) {
					return
				}
				val name = if (nameCol >= 0) {
					cursor.getString(nameCol) ?: ""
				} else {
					""
				}
				if (name.length == 0) {
					continue
				}
				if (!matchExtension(name, allowed)) {
					continue
				}
				// 媒体文件已由媒体集合查询覆盖，这里跳过
				if (mimeCol >= 0) {
					// A row with a null MIME type is kept. Only rows marked image, video or audio
					// are skipped.
					val mt = cursor.getString(mimeCol)
					if (mt != null) {
						if (mt.startsWith("image/")) {
							continue
						}
						if (mt.startsWith("video/")) {
							continue
						}
						if (mt.startsWith("audio/")) {
							continue
						}
					}
				}
				val id = if (idCol >= 0) {
					cursor.getLong(idCol)
				} else {
					0
				}
				val contentUri = if (id > 0L) {
					ContentUris.withAppendedId(collection, id).toString()
				} else {
					""
				}
				var path = if (dataCol >= 0) {
					resolveDataPath(cursor.getString(dataCol))
				} else {
					""
				}
				if (path.length <= 0) {
					path = contentUri
				}
				if (path.length == 0) {
					continue
				}
				val sz: Number = if (sizeCol >= 0) {
					cursor.getLong(sizeCol).toDouble()
				} else {
					0.0
				}
				var mod: Number = if (dateCol >= 0) {
					cursor.getLong(dateCol).toDouble()
				} else {
					0.0
				}
				// 秒级时间戳换算为毫秒
				if (mod.toDouble() < 10000000000L) {
					mod = mod.toDouble() * 1000
				}
				val item = buildPickedFile(name, path, if (contentUri.length > 0) {
					contentUri
				} else {
					null
				}, sz, mod)
				addUnique(map, item)
			}
		} finally{
			cursor.close()
		}
	} catch (_: Throwable) {
	}
}

/**
 * Walks directories depth first, with the root at depth 0. A maxDepth of 2 reaches files up to two
 * folders below the root, and 1 reaches the root and its direct subfolders. Each level has its own
 * try, so a failure in one folder only stops that folder's loop and the parent keeps going.
 */
fun scanDirectory(dir: File?, allowed: UTSArray<String>, map: Map<String, LyPickedFile>, depth: Int, maxDepth: Int) {
	if (dir == null) {
		return
	}
	if (depth > maxDepth) {
		return
	}
	if (map.size >= MAX_SCAN_RESULTS) {
		return
	}
	try {
		if (!dir.exists()) {
			return
		}
		if (!dir.canRead()) {
			return
		}
		// listFiles returns null when the folder cannot be listed, and in that case the folder is
		// skipped.
		val files = dir.listFiles() ?: return
		for (idx in 0 until files.size) {
			if (map.size >= MAX_SCAN_RESULTS) {
				break
			}
			val f = files[idx]
			if (f.isDirectory()) {
				if (shouldSkipDirectory(f)) {
					continue
				}
				scanDirectory(f, allowed, map, depth + 1, maxDepth)
			} else if (f.isFile()) {
				val name = f.getName()
				if (matchExtension(name, allowed)) {
					val path = f.getAbsolutePath()
					// Directory entries have no content URI, so they are keyed by absolute path. A
					// file already added by a MediaStore row with a valid _data path is therefore
					// not added twice.
					val item = buildPickedFile(name, path, null, f.length().toDouble(), f.lastModified().toDouble())
					addUnique(map, item)
				}
			}
		}
	} catch (_: Throwable) {
	}
}

/**
 * Each call starts from a new, empty map. Any error that escapes the inner scan gives an empty
 * list instead.
 */
fun scanMediaFiles(allowed: UTSArray<String>): UTSArray<LyPickedFile> {
	try {
		return scanMediaFilesInner(allowed, Map<String, LyPickedFile>())
	} catch (_: Throwable) {
		return UTSArray<LyPickedFile>()
	}
}

/**
 * Runs the sources in a set order: images, video, audio, the Files collection, then the public
 * folders. Because addUnique keeps the first entry under a key, MediaStore data wins over
 * directory data for the same path. A null app context gives an empty list.
 */
fun scanMediaFilesInner(allowed: UTSArray<String>, map: Map<String, LyPickedFile>): UTSArray<LyPickedFile> {
	val ctx = UTSAndroid.getAppContext()
	if (ctx == null) {
		return UTSArray()
	}
	val resolver = ctx.getContentResolver()
	// An empty list enables every source. Otherwise only the extensions listed in hasMediaExt and
	// hasDocExt turn a query on, so an extension in neither list turns on neither query.
	val wantMedia = numberEquals(allowed.length, 0) || hasMediaExt(allowed)
	val wantDocs = numberEquals(allowed.length, 0) || hasDocExt(allowed)
	if (wantMedia) {
		queryMediaCollection(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, allowed, map)
		queryMediaCollection(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, allowed, map)
		queryMediaCollection(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, allowed, map)
	}
	if (wantDocs) {
		queryDownloadAndDocuments(resolver, allowed, map)
	}
	// The public folders can only be walked below Android 11, or with all-files access.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
		scanCommonDirectories(allowed, map, wantMedia)
	}
	return mapValuesToList(map)
}

/**
 * Downloads and Documents are walked two levels deep. The four media folders are walked one level
 * deep, and only when media extensions were requested.
 */
fun scanCommonDirectories(allowed: UTSArray<String>, map: Map<String, LyPickedFile>, needMedia: Boolean) {
	val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
	if (downloads != null) {
		scanDirectory(downloads, allowed, map, 0, 2)
	}
	val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
	if (documents != null) {
		scanDirectory(documents, allowed, map, 0, 2)
	}
	if (needMedia) {
		val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
		if (dcim != null) {
			scanDirectory(dcim, allowed, map, 0, 1)
		}
		val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
		if (pictures != null) {
			scanDirectory(pictures, allowed, map, 0, 1)
		}
		val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
		if (movies != null) {
			scanDirectory(movies, allowed, map, 0, 1)
		}
		val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
		if (music != null) {
			scanDirectory(music, allowed, map, 0, 1)
		}
	}
}

// 判断允许的扩展名中是否包含媒体扩展名（图片/视频/音频）
fun hasMediaExt(allowed: UTSArray<String>): Boolean {
	// Contains the same media types as the default image, video and audio groups. mpg and m4v are
	// not in it.
	val mediaExts = utsArrayOf(
		"png", "jpg", "jpeg", "gif", "webp", "bmp", "svg", "tiff", "tif", "heic", "heif",
		"mp4", "avi", "mkv", "mov", "mpeg", "flv", "wmv", "webm", "3gp",
		"mp3", "wav", "ogg", "flac", "aac", "m4a", "opus"
	)
	for (i in 0 until allowed.length.toInt()) {
		for (j in 0 until mediaExts.length.toInt()) {
			if (allowed[i] == mediaExts[j]) {
				return true
			}
		}
	}
	return false
}

// 判断允许的扩展名中是否包含文档类扩展名
fun hasDocExt(allowed: UTSArray<String>): Boolean {
	// Archives and apk count here too, so choosing them turns on the Files collection query.
	val docExts = utsArrayOf(
		"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "csv", "md", "zip", "rar", "7z", "tar", "gz", "bz2", "apk"
	)
	for (i in 0 until allowed.length.toInt()) {
		for (j in 0 until docExts.length.toInt()) {
			if (allowed[i] == docExts[j]) {
				return true
			}
		}
	}
	return false
}

// 列出指定文件夹下的子文件夹和匹配扩展名的文件（跳过隐藏项）
fun listFolderEntries(dirPath: String, allowed: UTSArray<String>): UTSArray<ScanFolderItem> {
	// Lists one level without sorting, keeping listFiles order. Hidden entries at this level are
	// left out. A missing path, a path that is not a folder, or an unlistable folder gives an
	// empty list.
	val dir = File(dirPath)
	val result = UTSArray<ScanFolderItem>()
	if (!dir.exists()) {
		return result
	}
	if (!dir.isDirectory()) {
		return result
	}
	val files = dir.listFiles()
	if (files == null) {
		return result
	}
	for (i in 0 until files.size) {
		val f = files[i]
		val name = f.getName()
		if (name.startsWith(".")) {
			continue
		}
		if (f.isDirectory()) {
			var fileCount = 0
			var folderCount = 0
			val children = f.listFiles()
			if (children != null) {
				for (j in 0 until children.size) {
					// For example, a folder with 350 children has only its first 200 counted.
					// Hidden children are counted here, since their names are not checked.
					if (j >= MAX_FOLDER_COUNT_SCAN) {
						break
					}
					val cn = children[j].getName()
					if (children[j].isDirectory()) {
						folderCount++
					} else {
						// Subfolders are always counted, while files are counted only when their
						// extension is allowed.
						if (numberEquals(allowed.length, 0) || matchExtension(cn, allowed)) {
							fileCount++
						}
					}
				}
			}
			// Entries for folders carry zero for size and time. Entries for files carry zero for
			// both child counts.
			result.push(ScanFolderItem(name = name, path = f.getAbsolutePath(), isDir = true, childFileCount = fileCount, childDirCount = folderCount, fileSize = 0, modifiedTime = 0))
		} else {
			if (matchExtension(name, allowed)) {
				result.push(ScanFolderItem(name = name, path = f.getAbsolutePath(), isDir = false, childFileCount = 0, childDirCount = 0, fileSize = f.length().toDouble(), modifiedTime = f.lastModified().toDouble()))
			}
		}
	}
	return result
}

// 列出存储根目录（内部存储、下载、文档、DCIM），并统计其下的文件与文件夹数量
fun getStorageRoots(): UTSArray<ScanFolderItem> {
	// Builds up to four fixed roots, one for each directory the platform returns. The counts cover
	// top-level entries only, leave out dotted names, and ignore extensions. A folder that cannot
	// be listed shows zero files and zero folders.
	val roots = UTSArray<ScanFolderItem>()
	val internalDir = Environment.getExternalStorageDirectory()
	if (internalDir != null) {
		val files = internalDir.listFiles()
		var fCount: Number = 0
		var fdCount: Number = 0
		if (files != null) {
			for (i in 0 until files.size) {
				val fn = files[i].getName()
				if (fn.startsWith(".")) {
					continue
				}
				if (files[i].isDirectory()) {
					fdCount++
				} else {
					fCount++
				}
			}
		}
		roots.push(ScanFolderItem(name = "internal", path = internalDir.getAbsolutePath(), isDir = true, childFileCount = fCount, childDirCount = fdCount, fileSize = 0, modifiedTime = 0))
	}
	val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
	if (downloadsDir != null) {
		val files = downloadsDir.listFiles()
		var fCount: Number = 0
		var fdCount: Number = 0
		if (files != null) {
			for (i in 0 until files.size) {
				val fn = files[i].getName()
				if (fn.startsWith(".")) {
					continue
				}
				if (files[i].isDirectory()) {
					fdCount++
				} else {
					fCount++
				}
			}
		}
		roots.push(ScanFolderItem(name = "downloads", path = downloadsDir.getAbsolutePath(), isDir = true, childFileCount = fCount, childDirCount = fdCount, fileSize = 0, modifiedTime = 0))
	}
	val docsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
	if (docsDir != null) {
		val files = docsDir.listFiles()
		var fCount: Number = 0
		var fdCount: Number = 0
		if (files != null) {
			for (i in 0 until files.size) {
				val fn = files[i].getName()
				if (fn.startsWith(".")) {
					continue
				}
				if (files[i].isDirectory()) {
					fdCount++
				} else {
					fCount++
				}
			}
		}
		roots.push(ScanFolderItem(name = "documents", path = docsDir.getAbsolutePath(), isDir = true, childFileCount = fCount, childDirCount = fdCount, fileSize = 0, modifiedTime = 0))
	}
	val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
	if (dcimDir != null) {
		val files = dcimDir.listFiles()
		var fCount: Number = 0
		var fdCount: Number = 0
		if (files != null) {
			for (i in 0 until files.size) {
				val fn = files[i].getName()
				if (fn.startsWith(".")) {
					continue
				}
				if (files[i].isDirectory()) {
					fdCount++
				} else {
					fCount++
				}
			}
		}
		roots.push(ScanFolderItem(name = "dcim", path = dcimDir.getAbsolutePath(), isDir = true, childFileCount = fCount, childDirCount = fdCount, fileSize = 0, modifiedTime = 0))
	}
	return roots
}

/**
 * The cache holds at most this many bitmaps. cachePut removes one entry before adding when it is
 * full.
 */
val THUMB_CACHE_MAX: Number = 80

/**
 * drainThumbQueue starts a new decode only while fewer than this many are active.
 */
val MAX_DECODE_CONCURRENT: Number = 5

/**
 * When the queue grows past this size, enqueueTask drops the oldest waiting tasks.
 */
val MAX_PENDING_TASKS: Number = 48

/**
 * Keyed by the same tagKey that loadThumbnail sets on the view. Only cacheGet and cachePut touch
 * it, and both hold the module's lock.
 */
val thumbCache: Map<String, Bitmap> = Map<String, Bitmap>()

/**
 * Waiting decode requests in arrival order. drainThumbQueue takes from the front, and enqueueTask
 * keeps at most one task for each tagKey.
 */
val pendingTasks: UTSArray<ThumbTask> = UTSArray<ThumbTask>()

/**
 * Incremented when drainThumbQueue starts a task and decremented by finishDecode. It decides
 * whether more queued tasks may start.
 */
var activeDecodeCount: Int = 0

/**
 * A view with no tag never matches. Otherwise the tag's string form must equal the key.
 */
fun tagEquals(view: ImageView, tagKey: String): Boolean {
	val tag = view.getTag() ?: return false
	return tag.toString() == tagKey
}

// Decode threads put while the main thread reads, so both lock the same monitor.
@Synchronized
fun cacheGet(key: String): Bitmap? {
	// A recycled bitmap counts as a miss and is dropped from the cache, so callers never get a
	// bitmap they cannot draw.
	val hit = thumbCache.get(key)
	if (hit != null && !hit.isRecycled()) {
		return hit
	}
	thumbCache.delete(key)
	return null
}

@Synchronized
fun cachePut(key: String, bmp: Bitmap) {
	// When 80 entries are held, the first key that forEach visits is removed before the new one is
	// set. Putting a key that is already present while the cache is full still removes one entry,
	// leaving 79.
	if (thumbCache.size >= THUMB_CACHE_MAX) {
		var firstKey: String? = null
		thumbCache.forEach(fun(_: Bitmap, k: String){
			if (firstKey == null) {
				firstKey = k
			}
		})
		val evictKey = firstKey
		if (evictKey != null) {
			thumbCache.delete(evictKey)
		}
	}
	thumbCache.set(key, bmp)
}

/**
 * Doubles the factor until both sides are at most twice the requested size. For 4000x3000 with a
 * request of 200, the factor goes 1, 2, 4, 8, 16, and stops at 16, where the sides are about 250
 * and 187. Sizes of zero or less, as after a failed bounds decode, give 1.
 */
fun calcSampleSize(srcW: Number, srcH: Number, reqW: Number, reqH: Number): Int {
	var inSampleSize: Int = 1
	if (srcW <= 0 || srcH <= 0) {
		return 1
	}
	while(srcW / inSampleSize > reqW * 2 || srcH / inSampleSize > reqH * 2){
		inSampleSize *= 2
	}
	return inSampleSize
}

fun isImageExt(ext: String): Boolean {
	if (ext == "jpg" || ext == "jpeg" || ext == "png" || ext == "gif" || ext == "webp" || ext == "bmp") {
		return true
	}
	return false
}

fun isVideoExt(ext: String): Boolean {
	if (ext == "mp4" || ext == "avi" || ext == "mkv" || ext == "mov" || ext == "mpeg" || ext == "flv" || ext == "wmv" || ext == "webm" || ext == "3gp") {
		return true
	}
	return false
}

/**
 * A context that is not an Activity counts as alive. A finishing Activity, a null context or any
 * exception counts as gone.
 */
fun isContextAlive(imageView: ImageView): Boolean {
	try {
		val ctx = imageView.getContext()
		if (ctx == null) {
			return false
		}
		val activity = ctx as? Activity
		if (activity != null) {
			if (activity.isFinishing()) {
				return false
			}
		}
		return true
	} catch (_: Throwable) {
	}
	return false
}

/**
 * Decodes in two passes: first reading only the size, then decoding with the sample factor. A
 * content URI needs two streams because the first pass uses up its stream. If the URI decode
 * fails, the result is null and the file path is not tried.
 */
fun decodeBitmap(file: LyPickedFile, sizePx: Int): Bitmap? {
	val uriStr = file.contentUri
	if (uriStr != null && uriStr.length > 0 && numberEquals(uriStr.indexOf("content://"), 0)) {
		try {
			val ctx = UTSAndroid.getAppContext() ?: return null
			val cr = ctx.getContentResolver() ?: return null
			val opts = BitmapFactory.Options()
			opts.inJustDecodeBounds = true
			val uri = Uri.parse(uriStr)
			var stream: InputStream? = cr.openInputStream(uri)
			if (stream != null) {
				stream.use { BitmapFactory.decodeStream(it, null, opts) }
			}
			val ss = calcSampleSize(opts.outWidth, opts.outHeight, sizePx, sizePx)
			opts.inJustDecodeBounds = false
			opts.inSampleSize = ss
			stream = cr.openInputStream(uri)
			if (stream != null) {
				return stream.use { BitmapFactory.decodeStream(it, null, opts) }
			}
		} catch (_: Throwable) {
		}
		return null
	}
	var path = file.absolutePath
	if (path.length == 0) {
		path = file.path
	}
	// A path that is itself a content URI cannot go to decodeFile, so it gives null.
	if (path.length == 0 || numberEquals(path.indexOf("content://"), 0)) {
		return null
	}
	try {
		val opts = BitmapFactory.Options()
		opts.inJustDecodeBounds = true
		BitmapFactory.decodeFile(path, opts)
		val ss = calcSampleSize(opts.outWidth, opts.outHeight, sizePx, sizePx)
		opts.inJustDecodeBounds = false
		opts.inSampleSize = ss
		return BitmapFactory.decodeFile(path, opts)
	} catch (_: Throwable) {
		return null
	}
}

/**
 * Takes one frame and shrinks it to fit within sizePx while keeping the aspect ratio. A 1920x1080
 * frame with sizePx 200 gives a scale of about 0.104 and a result of 200x112. Frames that already
 * fit are returned as they are. The retriever is released on every path.
 */
fun decodeVideoThumbnail(file: LyPickedFile, sizePx: Int): Bitmap? {
	val mmr = MediaMetadataRetriever()
	try {
		val uriStr = file.contentUri
		val ctx = UTSAndroid.getAppContext() ?: return null
		if (uriStr != null && uriStr.length > 0 && numberEquals(uriStr.indexOf("content://"), 0)) {
			mmr.setDataSource(ctx, Uri.parse(uriStr))
		} else {
			var path = file.absolutePath
			if (path.length == 0) {
				path = file.path
			}
			if (path.length == 0) {
				return null
			}
			mmr.setDataSource(path)
		}
		// A time of -1 leaves the choice of frame to the retriever, which snaps to the nearest
		// sync frame. A null frame gives no thumbnail.
		val bmp = mmr.getFrameAtTime(-1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
		val bw = bmp.getWidth()
		val bh = bmp.getHeight()
		if (bw <= 0 || bh <= 0) {
			bmp.recycle()
			return null
		}
		if (bw <= sizePx && bh <= sizePx) {
			return bmp
		}
		val scale = io.dcloud.uts.Math.min(sizePx.toDouble() / bw.toDouble(), sizePx.toDouble() / bh.toDouble())
		val tw = utsNumToInt(io.dcloud.uts.Math.floor(bw.toDouble() * scale))
		val th = utsNumToInt(io.dcloud.uts.Math.floor(bh.toDouble() * scale))
		val scaled = Bitmap.createScaledBitmap(bmp, tw, th, true)
		// createScaledBitmap can return its input. The source is recycled only when a new bitmap
		// was made, so the returned bitmap is never a recycled one.
		if (bmp != scaled) {
			bmp.recycle()
		}
		return scaled
	} catch (_: Throwable) {
	} finally{
		try {
			mmr.release()
		} catch (_: Throwable) {
		}
	}
	return null
}

/**
 * Only waiting tasks are dropped. Decodes already running still post back and call finishDecode.
 */
fun clearThumbQueue() {
	pendingTasks.length = 0
}

/**
 * Rebuilds pendingTasks in place rather than assigning a new array, because the other functions
 * use this one instance.
 */
fun removePendingByTagKey(tagKey: String) {
	val kept = UTSArray<ThumbTask>()
	for (i in 0 until pendingTasks.length.toInt()) {
		val t = pendingTasks[i]
		if (t.tagKey != tagKey) {
			kept.push(t)
		}
	}
	pendingTasks.length = 0
	for (i in 0 until kept.length.toInt()) {
		pendingTasks.push(kept[i])
	}
}

/**
 * A new request for the same view key replaces the older waiting one. If the queue then holds more
 * than 48 tasks, the oldest are shifted off the front, so the 49th push drops the first task.
 */
fun enqueueTask(task: ThumbTask) {
	removePendingByTagKey(task.tagKey)
	pendingTasks.push(task)
	while(pendingTasks.length > MAX_PENDING_TASKS){
		pendingTasks.shift()
	}
}

/**
 * Takes tasks from the front until five are active or the queue is empty. Tasks whose view context
 * is gone, or whose view now carries another tag, are thrown away without using a slot.
 */
fun drainThumbQueue() {
	while(activeDecodeCount < MAX_DECODE_CONCURRENT){
		if (pendingTasks.length <= 0) {
			break
		}
		val task = pendingTasks.shift()
		if (task == null) {
			break
		}
		if (!isContextAlive(task.imageView)) {
			continue
		}
		if (!tagEquals(task.imageView, task.tagKey)) {
			continue
		}
		activeDecodeCount++
		runDecodeTask(task)
	}
}

/**
 * Frees one decode slot, never going below zero, and right away starts any waiting work that now
 * fits.
 */
fun finishDecode() {
	activeDecodeCount--
	if (activeDecodeCount < 0) {
		activeDecodeCount = 0
	}
	drainThumbQueue()
}

/**
 * Runs each decode on its own new thread and caches the bitmap even if the view has since moved
 * on. It then posts to the view so that finishDecode and setImageBitmap run on the view's thread.
 * If posting throws, the slot is freed on the worker thread instead, so the count still goes down.
 */
fun runDecodeTask(task: ThumbTask) {
	val tagKey = task.tagKey
	val view = task.imageView
	val file = task.file
	val sizePx = task.sizePx
	val ftype = task.fileType
	Thread(fun(){
		var bmp: Bitmap? = null
		try {
			if (ftype == "video") {
				bmp = decodeVideoThumbnail(file, sizePx)
			} else {
				bmp = decodeBitmap(file, sizePx)
			}
			if (bmp != null) {
				cachePut(tagKey, bmp)
			}
		} catch (_: Throwable) {
		}
		try {
			val result = bmp
			view.post(fun(){
				finishDecode()
				if (!isContextAlive(view)) {
					return
				}
				// 视图已被复用到其他文件时不再设置
				if (!tagEquals(view, tagKey)) {
					return
				}
				if (result != null) {
					view.setImageBitmap(result)
				}
			})
		} catch (_: Throwable) {
			finishDecode()
		}
	}).start()
}

/**
 * Only image and video types that pass isImageExt or isVideoExt are handled. The key is the
 * content URI, then absolutePath, then path. The tag is set before the cache lookup, so a decode
 * still running for this view's previous file sees a different tag and leaves the image alone.
 */
fun loadThumbnail(imageView: ImageView, file: LyPickedFile, sizePx: Int) {
	val ext = getExtension(file.name)
	val fileType: String
	if (isImageExt(ext)) {
		fileType = "image"
	} else if (isVideoExt(ext)) {
		fileType = "video"
	} else {
		return
	}
	if (!isContextAlive(imageView)) {
		return
	}
	var tagKey = file.contentUri
	if (tagKey == null || tagKey.length == 0) {
		tagKey = file.absolutePath
	}
	if (tagKey.length == 0) {
		tagKey = file.path
	}
	if (tagKey.length == 0) {
		return
	}
	imageView.setTag(tagKey)
	val cached = cacheGet(tagKey)
	if (cached != null) {
		imageView.setImageBitmap(cached)
		return
	}
	// Cache misses are queued and the queue is drained at once, which starts the decode
	// immediately when a slot is free.
	enqueueTask(ThumbTask(tagKey, imageView, file, sizePx, fileType))
	drainThumbQueue()
}

/**
 * Only a browseMode of exactly 0 counts as directory mode. Null or any other value does not.
 */
fun isDirectoryMode(options: LyPickOptions): Boolean {
	val bm = options.browseMode
	if (bm != null && numberEquals(bm, 0)) {
		return true
	}
	return false
}

/**
 * Always true below Android 11. On newer versions the answer is isExternalStorageManager, and an
 * exception counts as no access.
 */
fun hasAllFilesAccess(): Boolean {
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
		return true
	}
	try {
		return Environment.isExternalStorageManager()
	} catch (_: Throwable) {
	}
	return false
}

/**
 * Tries this app's own all-files access screen first. If that cannot start, it falls back to the
 * general list, and it silently gives up if that fails too.
 */
fun openAllFilesAccessSettings(activity: Activity) {
	try {
		val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
		intent.setData(Uri.parse("package:" + activity.getPackageName()))
		activity.startActivity(intent)
	} catch (_: Throwable) {
		try {
			activity.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
		} catch (_: Throwable) {
		}
	}
}

// 目录浏览模式在 Android 11+ 需要「所有文件访问权限」
fun ensureAllFilesAccess(activity: Activity, options: LyPickOptions): Boolean {
	// Returning false means an error result has already been delivered and the settings screen
	// opened, so the caller must not launch the picker.
	if (!isDirectoryMode(options)) {
		return true
	}
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || hasAllFilesAccess()) {
		return true
	}
	openAllFilesAccessSettings(activity)
	PickerHolder.deliver(LyPickResult(ok = false, data = null, errMsg = "目录浏览需要“所有文件访问权限”。已打开系统设置，请授权后重新进入。", errorCode = 6, cancelled = null))
	return false
}

// 检查目录浏览所需的存储权限，满足时回调 onGranted
fun ensureStoragePermission(
	options: LyPickOptions,
	onGranted: () -> Unit
) {
	// With no current Activity the callback still runs. launchPicker then finds no Activity either
	// and delivers the "Activity is null" error.
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		onGranted()
		return
	}
	try {
		if (!ensureAllFilesAccess(activity, options)) {
			return
		}
		onGranted()
	} catch (e: Throwable) {
		PickerHolder.deliver(LyPickResult(ok = false, data = null, errMsg = "权限请求失败: " + e, errorCode = 6, cancelled = null))
	}
}

// 启动选择页
fun launchPicker() {
	// The intent carries no extras, so the launch passes nothing to the activity through it.
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		PickerHolder.deliver(LyPickResult(ok = false, data = null, errMsg = "Activity is null", errorCode = 6, cancelled = null))
		return
	}
	try {
		val intent = Intent(activity, Ly028FilePickerActivity::class.java)
		activity.startActivity(intent)
	} catch (e: Throwable) {
		PickerHolder.deliver(LyPickResult(ok = false, data = null, errMsg = "无法打开文件选择页: " + e, errorCode = 6, cancelled = null))
	}
}

// 将选项中的数值字段规范为整数
fun normalizeOptions(options: LyPickOptions): LyPickOptions {
	// Floors and clamps first, then converts the fields to Int values. For example, maxCount 2.9
	// becomes the Int 2 and browseMode 0.0 becomes 0.
	val opts = normalizePickOptions(options)
	opts.browseMode?.let { bm ->
		opts.browseMode = utsNumToInt(bm)
	}
	opts.maxCount?.let { mc ->
		opts.maxCount = utsNumToInt(mc)
	}
	opts.sortType?.let { st ->
		opts.sortType = utsNumToInt(st)
	}
	return opts
}

// 异步选择文件，结果通过 callback 返回
fun pickFiles(options: LyPickOptions, callback: (result: LyPickResult) -> Unit) {
	// When beginPick refuses because a pick is already in progress, the error goes straight to
	// this callback. Later failures, from the permission check, the launch, or this catch, go
	// through PickerHolder.deliver.
	try {
		val opts = normalizeOptions(options)
		if (!PickerHolder.beginPick(opts, callback)) {
			callback(LyPickResult(ok = false, data = null, errMsg = "文件选择器正在使用中，请稍后再试", errorCode = 6, cancelled = null))
			return
		}
		ensureStoragePermission(opts, fun(){
			launchPicker()
		})
	} catch (e: Throwable) {
		PickerHolder.deliver(LyPickResult(ok = false, data = null, errMsg = "pickFiles 失败: " + e, errorCode = 6, cancelled = null))
	}
}

// 打开选择页，忽略回调结果
fun pickFilesSync(options: LyPickOptions) {
	// Does not block. It starts the same flow as pickFiles and throws its result away.
	pickFiles(options, fun(_: LyPickResult){
	})
}

fun pickFilesByJs(options: LyPickOptionsJSONObject, callback: UTSCallback) {
	// Copies each field into a native options object. Defaults are not filled in here, and
	// normalizeOptions adjusts the copy later.
	val nativeOptions: LyPickOptions = LyPickOptions(browseMode = options.browseMode, maxCount = options.maxCount, extensions = options.extensions, groups = options.groups, strings = options.strings, theme = options.theme, sortType = options.sortType)
	// The Kotlin wrapper is stored on the callback with setFnJS, so later calls with the same
	// callback reuse the stored function instead of wrapping it again.
	pickFiles(nativeOptions, if (callback.getFnJS() != null) {
		callback.getFnJS()!! as ((result: LyPickResult) -> Unit)
	} else {
		callback.setFnJS(fun(result: LyPickResult){
			callback.invoke(result)
		})
		callback.getFnJS()!! as ((result: LyPickResult) -> Unit)
	})
}

fun pickFilesSyncByJs(options: LyPickOptionsJSONObject) {
	// Builds the same native options object as pickFilesByJs, then hands it to pickFilesSync.
	val nativeOptions: LyPickOptions = LyPickOptions(browseMode = options.browseMode, maxCount = options.maxCount, extensions = options.extensions, groups = options.groups, strings = options.strings, theme = options.theme, sortType = options.sortType)
	pickFilesSync(nativeOptions)
}
