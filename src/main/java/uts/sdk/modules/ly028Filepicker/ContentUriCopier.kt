package uts.sdk.modules.ly028Filepicker

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

/** 将 saf 的 content:// 复制到应用内缓存，返回绝对路径；失败返回 null */
internal object ContentUriCopier {

	private const val CACHE_DIR_NAME = "ly028-filepicker"

	@JvmStatic
	fun copyToCache(context: Context, uri: Uri, preferredName: String?): String? {
		try {
			var name = preferredName?.trim() ?: ""
			if (name.isEmpty()) {
				name = queryDisplayName(context, uri)
			}
			name = sanitizeFileName(name)
			if (name.isEmpty()) {
				name = "media_${System.currentTimeMillis()}"
			}
			// Each call gets its own millisecond-stamped subfolder, so files from separate calls
			// seldom collide.
			val sessionId = System.currentTimeMillis().toString()
			val dir = File(context.cacheDir, CACHE_DIR_NAME)
			val outDir = File(dir, sessionId)
			if (!outDir.exists() && !outDir.mkdirs()) {
				return null
			}
			var outFile = File(outDir, name)
			var i = 0
			// 重名时在原始文件名（扩展名前）追加序号
			while (outFile.exists()) {
				i++
				val dot = name.lastIndexOf('.')
				// Requiring dot > 0 keeps a leading-dot name whole: "a.mp3" becomes "a_1.mp3", but
				// ".cfg" becomes ".cfg_1".
				if (dot > 0) {
					val baseName = name.substring(0, dot)
					val ext = name.substring(dot)
					outFile = File(outDir, "${baseName}_$i$ext")
				} else {
					outFile = File(outDir, "${name}_$i")
				}
			}
			// If the resolver gives no stream, the function returns null before any output file is
			// created.
			context.contentResolver.openInputStream(uri)?.use { input ->
				FileOutputStream(outFile).use { output ->
					input.copyTo(output)
				}
			} ?: return null
			// An empty copy counts as a failure, so its file is deleted.
			if (!outFile.exists() || outFile.length() <= 0L) {
				outFile.delete()
				return null
			}
			return outFile.absolutePath
		} catch (_: Exception) {
			return null
		}
	}

	private fun queryDisplayName(context: Context, uri: Uri): String {
		var result = ""
		try {
			val cursor: Cursor? = context.contentResolver.query(
				uri,
				arrayOf(OpenableColumns.DISPLAY_NAME),
				null,
				null,
				null
			)
			cursor?.use { c ->
				if (c.moveToFirst()) {
					val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
					if (idx >= 0) {
						result = c.getString(idx) ?: ""
					}
				}
			}
		} catch (_: Exception) { }
		if (result.isEmpty()) {
			result = uri.lastPathSegment ?: ""
		}
		return result
	}

	private fun sanitizeFileName(raw: String): String {
		val invalid = "[\\x00-\\x1f]"
		var s = raw.replace('\\', '_').replace('/', '_')
		s = s.replace(Regex(invalid), "_")
		s = s.trim()
		if (s == "." || s == "..") {
			s = "media"
		}
		// A 200-char name with ".mp3" keeps its first 160 chars plus ".mp3". An extension longer
		// than 12 chars, including the dot, is cut off with the rest at 180 chars.
		if (s.length > 180) {
			val dot = s.lastIndexOf('.')
			s = if (dot > 0 && s.length - dot <= 12) {
				s.substring(0, 160) + s.substring(dot)
			} else {
				s.substring(0, 180)
			}
		}
		return s
	}
}
