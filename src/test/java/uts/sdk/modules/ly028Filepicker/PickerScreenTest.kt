package uts.sdk.modules.ly028Filepicker

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PickerScreenTest : PickerTestSupport() {

	private val minute = 60_000L

	@Test
	fun listModePicksTwoFilesNewestFirstAndConfirms() {
		makeFile(downloads, "old.txt", 10, 1_700_000_000_000L)
		makeFile(downloads, "mid.pdf", 2048, 1_700_000_000_000L + minute)
		makeFile(downloads, "new.md", 5, 1_700_000_000_000L + 2 * minute)
		val picker = openPicker()
		waitFor { names(picker).size == 3 }
		assertEquals(listOf("new.md", "mid.pdf", "old.txt"), names(picker))
		tapRow(picker, "mid.pdf")
		tapRow(picker, "old.txt")
		assertNotNull(shown(picker, "已选 2 / 999"))
		tap(picker, "完成")
		val result = results.single()
		assertTrue(result.ok)
		val data = result.data!!
		assertEquals(listOf("mid.pdf", "old.txt"), data.map { it.name })
		assertEquals(File(downloads, "mid.pdf").absolutePath, data[0].path)
		assertEquals(2048.0, data[0].size.toDouble(), 0.0)
		assertEquals("2.00KB", data[0].sizeText)
		assertEquals("application/pdf", data[0].mimeType)
		assertTrue(picker.isFinishing)
	}

	@Test
	fun searchSortAndGroupChipChangeWhatIsListed() {
		makeFile(downloads, "b.txt", 30)
		makeFile(downloads, "a.pdf", 10)
		makeFile(downloads, "C.mp3", 20)
		val picker = openPicker()
		waitFor { names(picker).size == 3 }
		val search = views(picker.window.decorView).filterIsInstance<android.widget.EditText>().single()
		search.setText(" A")
		assertEquals(listOf("a.pdf"), names(picker))
		search.setText("")
		tap(picker, "请选择")
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
		assertEquals(listOf("a.pdf", "C.mp3", "b.txt"), names(picker))
		tap(picker, "请选择")
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6)
		assertEquals(listOf("C.mp3", "a.pdf", "b.txt"), names(picker))
		tap(picker, "文档")
		assertEquals(listOf("a.pdf", "b.txt"), names(picker))
		tap(picker, "图片")
		assertEquals(emptyList<String>(), names(picker))
		assertNotNull(shown(picker, "暂无文件"))
		tap(picker, "图片")
		assertEquals(3, names(picker).size)
	}

	@Test
	fun maxCountStopsAThirdPickAndTheSheetUnpicks() {
		for (name in listOf("1.txt", "2.txt", "3.txt")) makeFile(downloads, name, 1)
		val picker = openPicker(LyPickOptions(maxCount = 2, sortType = SORT_NAME_ASC))
		waitFor { names(picker).size == 3 }
		tapRow(picker, "1.txt")
		tapRow(picker, "2.txt")
		tapRow(picker, "3.txt")
		assertNotNull(shown(picker, "已选 2 / 2"))
		tap(picker, "已选 2 / 2")
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
		tapRow(picker, "3.txt")
		tap(picker, "完成")
		assertEquals(listOf("2.txt", "3.txt"), results.single().data!!.map { it.name })
	}

	@Test
	fun directoryModeOpensFoldersGoesBackAndPicks() {
		makeFile(File(downloads, "sub"), "deep.txt", 3)
		makeFile(downloads, "top.txt", 4)
		makeFile(downloads, ".hidden.txt", 4)
		val picker = openPicker(LyPickOptions(browseMode = 0))
		assertEquals(listOf("internal", "downloads", "documents", "dcim"), names(picker))
		assertNotNull(shown(picker, "内部存储"))
		tapRow(picker, "downloads")
		assertEquals(setOf("sub", "top.txt"), names(picker).toSet())
		assertNotNull(shown(picker, "文件 1  ·  文件夹 0"))
		tapRow(picker, "sub")
		assertEquals(listOf("deep.txt"), names(picker))
		picker.onBackPressed()
		tapRow(picker, "top.txt")
		picker.onBackPressed()
		assertEquals(4, names(picker).size)
		tap(picker, "完成")
		assertEquals(File(downloads, "top.txt").absolutePath, results.single().data!!.single().absolutePath)
	}

	@Test
	fun directoryModeWithoutAllFilesAccessOpensSettingsAndReportsCode6() {
		val appOps = host.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
		shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), host.packageName, AppOpsManager.MODE_ERRORED)
		pickFiles(LyPickOptions(browseMode = 0)) { results.add(it) }
		val result = results.single()
		assertFalse(result.ok)
		assertEquals(6, result.errorCode!!.toInt())
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(host).nextStartedActivity.action)
		assertNull(PickerHolder.callback)
	}

	@Test
	fun cancelButtonBackAndClosingEachReportCancelledOnce() {
		for (way in listOf("button", "back", "closed")) {
			results.clear()
			val picker = openPicker()
			when (way) {
				"button" -> tap(picker, "取消")
				"back" -> picker.onBackPressed()
				else -> controller.pause().stop().destroy()
			}
			if (way != "closed") controller.pause().stop().destroy()
			val result = results.single()
			assertFalse(way, result.ok)
			assertEquals(way, true, result.cancelled)
		}
	}

	@Test
	fun aSecondPickWhileOneIsOpenGetsAnErrorAtOnce() {
		val picker = openPicker()
		val second = ArrayList<LyPickResult>()
		pickFiles(LyPickOptions()) { second.add(it) }
		assertEquals(6, second.single().errorCode!!.toInt())
		assertTrue(results.isEmpty())
		tap(picker, "取消")
		assertEquals(true, results.single().cancelled)
	}

	@Test
	fun storagePermissionIsAskedAndItsAnswerRoutedBack() {
		shadowOf(host.application).denyPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_AUDIO)
		makeFile(downloads, "a.txt", 1)
		for (granted in listOf(false, true)) {
			PickerHolder.reset()
			val picker = openPicker()
			val request = shadowOf(picker).lastRequestedPermission
			assertEquals(PermissionAwareActivity.PERMISSION_REQUEST_CODE, request.requestCode)
			val answer = if (granted) 0 else -1
			picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
			if (granted) {
				waitFor { names(picker) == listOf("a.txt") }
			} else {
				assertNotNull(shown(picker, "暂无文件"))
				assertNotNull(shown(picker, "相册"))
			}
		}
	}

	@Test
	fun anAlbumResultIsCopiedIntoTheCacheAndPicked() {
		val uri = Uri.parse("content://media/external/images/media/7")
		shadowOf(host.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
		val picker = openPicker(LyPickOptions(extensions = "jpg,txt"))
		tap(picker, "相册")
		val request = shadowOf(picker).nextStartedActivityForResult
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
		assertEquals("image/*", request.intent.type)
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
		waitFor { shown(picker, "已选 1 / 999") != null }
		tap(picker, "完成")
		val file = results.single().data!!.single()
		assertEquals(uri.toString(), file.path)
		assertEquals(uri.toString(), file.contentUri)
		assertTrue(file.absolutePath.startsWith(picker.cacheDir.absolutePath))
		assertEquals(listOf<Byte>(1, 2, 3), File(file.absolutePath).readBytes().toList())
	}

	@Test
	fun moreRowsAppearWhenScrollingPastTheFirstHundred() {
		for (i in 0 until 190) makeFile(downloads, "f$i.txt", 1)
		val picker = openPicker()
		waitFor { names(picker).size == INITIAL_RENDER_LIMIT }
		val list = list(picker)
		list.setSelection(99)
		waitFor { names(picker).size == INITIAL_RENDER_LIMIT + PAGE_SIZE }
		list.setSelection(179)
		waitFor { names(picker).size == 190 }
	}
}
