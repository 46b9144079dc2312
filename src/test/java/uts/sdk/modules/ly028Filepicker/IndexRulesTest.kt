package uts.sdk.modules.ly028Filepicker

import android.os.Environment
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class IndexRulesTest {

	private fun file(name: String, size: Number = 0, modified: Number? = null, path: String = "/x/$name", uri: String? = null) =
		LyPickedFile(name = name, path = path, absolutePath = path, contentUri = uri, mimeType = "", size = size, sizeText = "", modifiedTime = modified)

	private fun make(dir: File, name: String): File {
		dir.mkdirs()
		return File(dir, name).apply { writeText("x") }
	}

	@Test
	fun formatSizeAndTime() {
		assertEquals("512B", formatSize(512.0))
		assertEquals("1.50KB", formatSize(1536))
		assertEquals("1.00MB", formatSize(1024 * 1024))
		assertEquals("2.50GB", formatSize(2.5 * 1024 * 1024 * 1024))
		assertEquals("", formatTime(0))
		assertEquals("2024-03-05 09:07", formatTime(GregorianCalendar(2024, Calendar.MARCH, 5, 9, 7).timeInMillis))
		assertEquals("2024-12-25 23:59", formatTime(GregorianCalendar(2024, Calendar.DECEMBER, 25, 23, 59).timeInMillis))
	}

	@Test
	fun extensionsAreParsedAndMatchedInLowerCase() {
		assertEquals("gz", getExtension("archive.tar.gz"))
		assertEquals("bashrc", getExtension(".bashrc"))
		assertEquals("", getExtension("trailing."))
		assertEquals("", getExtension("README"))
		assertEquals("jpg", getExtension("A.JPG"))
		assertEquals(listOf("png", "jpg"), parseExtensions(" PNG, jpg ,,"))
		assertEquals(listOf("mp3"), parseExtensions(utsArrayOf(" Mp3 ", "")))
		val group = LyFileGroup(name = "图片", fileTypes = utsArrayOf(" PNG", "jpg"))
		assertEquals(listOf("txt", "png", "jpg"), parseExtensions(utsArrayOf<Any>("TXT", group)))
		assertTrue(parseExtensions(null).isEmpty())
		val allowed = parseExtensions("png")
		assertTrue(matchExtension("x.PNG", allowed))
		assertFalse(matchExtension("x.gif", allowed))
		assertTrue(matchExtension("x.gif", UTSArray()))
	}

	@Test
	fun sortFilesOrdersByEachTypeAndLeavesTheInputAlone() {
		val input = utsArrayOf(file("b.txt", 30, 300), file("a.pdf", 10), file("C.mp3", 20, 200))
		fun order(type: Number) = sortFiles(input, type).map { it.name }
		assertEquals(listOf("C.mp3", "a.pdf", "b.txt"), order(SORT_NAME_ASC))
		assertEquals(listOf("b.txt", "a.pdf", "C.mp3"), order(SORT_NAME_DESC))
		assertEquals(listOf("a.pdf", "C.mp3", "b.txt"), order(SORT_TIME_ASC))
		assertEquals(listOf("b.txt", "C.mp3", "a.pdf"), order(SORT_TIME_DESC))
		assertEquals(listOf("a.pdf", "C.mp3", "b.txt"), order(SORT_SIZE_ASC))
		assertEquals(listOf("b.txt", "C.mp3", "a.pdf"), order(SORT_SIZE_DESC))
		assertEquals(listOf("C.mp3", "a.pdf", "b.txt"), order(6))
		assertEquals(listOf("b.txt", "a.pdf", "C.mp3"), order(SORT_TYPE_DESC))
		assertEquals(listOf("b.txt", "a.pdf", "C.mp3"), input.map { it.name })
		assertEquals(listOf("C.mp3"), filterAndSortFiles(input, " c.MP", SORT_NAME_ASC).map { it.name })
		assertEquals(3, filterAndSortFiles(input, "", SORT_NAME_ASC).size)
	}

	@Test
	fun normalizePickOptionsFloorsAndClamps() {
		val low = normalizePickOptions(LyPickOptions(maxCount = 0.5, browseMode = 0.9, sortType = 3.7))
		assertEquals(1.0, low.maxCount!!.toDouble(), 0.0)
		assertEquals(0.0, low.browseMode!!.toDouble(), 0.0)
		assertEquals(3.0, low.sortType!!.toDouble(), 0.0)
		assertEquals(999.0, normalizePickOptions(LyPickOptions(maxCount = 1500)).maxCount!!.toDouble(), 0.0)
		assertEquals(2.0, normalizePickOptions(LyPickOptions(maxCount = 2.7)).maxCount!!.toDouble(), 0.0)
		assertNull(normalizePickOptions(LyPickOptions()).maxCount)
	}

	@Test
	fun addUniqueKeepsTheFirstFileUnderItsKey() {
		val map = Map<String, LyPickedFile>()
		addUnique(map, file("first.txt", path = "/x/same"))
		addUnique(map, file("second.txt", path = "/x/same"))
		addUnique(map, file("album.jpg", path = "", uri = "content://media/1"))
		addUnique(map, file("nothing.txt", path = ""))
		assertEquals(listOf("first.txt", "album.jpg"), mapValuesToList(map).map { it.name })
	}

	@Test
	fun calcSampleSizeHalvesUntilWithinTwiceTheRequest() {
		assertEquals(16, calcSampleSize(4000, 3000, 200, 200))
		assertEquals(2, calcSampleSize(400, 10, 100, 100))
		assertEquals(1, calcSampleSize(300, 300, 200, 200))
		assertEquals(1, calcSampleSize(-1, -1, 200, 200))
	}

	@Test
	fun folderListingsCountEntriesAndSkipHiddenOnes() {
		val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
		val docs = File(downloads, "docs")
		make(docs, "a.txt")
		make(docs, "b.png")
		make(docs, ".h.txt")
		File(docs, "inner").mkdirs()
		make(downloads, "top.txt")
		make(downloads, "skip.pdf")
		make(downloads, ".secret.txt")
		File(downloads, ".cache").mkdirs()
		val entries = listFolderEntries(downloads.absolutePath, parseExtensions("txt")).sortedBy { it.name }
		assertEquals(listOf("docs", "top.txt"), entries.map { it.name })
		assertEquals(listOf(2, 1), listOf(entries[0].childFileCount.toInt(), entries[0].childDirCount.toInt()))
		assertEquals(1, entries[1].fileSize.toInt())
		val root = getStorageRoots().single { it.name == "downloads" }
		assertEquals(listOf(2, 1), listOf(root.childFileCount.toInt(), root.childDirCount.toInt()))
	}

	@Test
	fun scanMediaFilesFindsDownloadAndDocumentFilesOutsideHiddenFolders() {
		ShadowEnvironment.addExternalDir("phone")
		val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
		make(downloads, "a.txt")
		make(downloads, "c.pdf")
		make(File(downloads, ".thumbs"), "b.txt")
		make(File(downloads, "one/two"), "deep.txt")
		make(File(downloads, "one/two/three"), "too-deep.txt")
		make(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "d.txt")
		assertEquals(setOf("a.txt", "deep.txt", "d.txt"), scanMediaFiles(parseExtensions("txt")).map { it.name }.toSet())
	}
}
