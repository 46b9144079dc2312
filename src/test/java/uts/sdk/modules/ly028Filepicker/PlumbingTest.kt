package uts.sdk.modules.ly028Filepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.daltarel.sIndustry.wxapi.WXEntryActivity
import com.daltarel.sIndustry.wxapi.WXPayEntryActivity
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlumbingTest : PickerTestSupport() {

	@Test
	fun pickerHolderDeliversOnceAndLetsTheCallbackPickAgain() {
		val got = ArrayList<Boolean>()
		PickerHolder.beginPick(LyPickOptions()) { r ->
			got.add(r.ok)
			assertTrue(PickerHolder.beginPick(LyPickOptions()) { got.add(it.ok) })
		}
		PickerHolder.deliver(LyPickResult(ok = true))
		PickerHolder.deliver(LyPickResult(ok = false))
		PickerHolder.deliver(LyPickResult(ok = false))
		assertEquals(listOf(true, false), got)
	}

	@Test
	fun contentUriCopierCopiesUnderASanitisedNameAndDropsAnEmptyCopy() {
		val uri = Uri.parse("content://media/external/file/1")
		shadowOf(host.contentResolver).registerInputStream(uri, ByteArrayInputStream("abc".toByteArray()))
		val path = ContentUriCopier.copyToCache(host, uri, " a/b\u0001c.txt ")!!
		assertEquals("a_b_c.txt", File(path).name)
		assertEquals("abc", File(path).readText())
		val empty = Uri.parse("content://media/external/file/2")
		shadowOf(host.contentResolver).registerInputStream(empty, ByteArrayInputStream(ByteArray(0)))
		assertNull(ContentUriCopier.copyToCache(host, empty, "e.txt"))
		assertTrue(File(host.cacheDir, "ly028-filepicker").walk().none { it.name == "e.txt" })
	}

	@Test
	fun permissionAwareActivityRoutesEachResultToItsCallbackOnce() {
		val activity = Robolectric.buildActivity(PermissionAwareActivity::class.java).setup().get()
		val answers = ArrayList<Boolean>()
		PermissionHelper.permissionCallback = { answers.add(it) }
		activity.onRequestPermissionsResult(7, arrayOf("p"), intArrayOf(0))
		activity.onRequestPermissionsResult(PermissionAwareActivity.PERMISSION_REQUEST_CODE, arrayOf("p", "q"), intArrayOf(0, -1))
		activity.onRequestPermissionsResult(PermissionAwareActivity.PERMISSION_REQUEST_CODE, arrayOf("p"), intArrayOf(0))
		PermissionHelper.permissionCallback = { answers.add(it) }
		activity.onRequestPermissionsResult(PermissionAwareActivity.PERMISSION_REQUEST_CODE, arrayOf(), intArrayOf())
		assertEquals(listOf(false, false), answers)

		val results = ArrayList<Int>()
		PermissionHelper.activityResultCallback = { code, _, _ -> results.add(code) }
		for (code in listOf(5, PermissionAwareActivity.ALBUM_REQUEST_CODE, PermissionAwareActivity.ALBUM_REQUEST_CODE)) {
			val request = Intent("pick$code")
			activity.startActivityForResult(request, code)
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
		}
		assertEquals(listOf(PermissionAwareActivity.ALBUM_REQUEST_CODE), results)
	}

	@Test
	fun theHostsCallsStartThePickerWithTheirOptions() {
		makeFile(downloads, "a.txt", 1)
		makeFile(downloads, "b.pdf", 1)
		val got = ArrayList<Any?>()
		val callback = object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? = got.add(args[0])
		}
		for (round in 1..2) {
			pickFilesByJs(LyPickOptionsJSONObject().apply { maxCount = 3.7; extensions = "TXT" }, callback)
			val picker = Robolectric.buildActivity(Ly028FilePickerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
			waitFor { names(picker) == listOf("a.txt") }
			assertNotNull(shown(picker, "已选 0 / 3"))
			tap(picker, "取消")
			assertEquals(round, got.size)
			assertEquals(true, (got.last() as LyPickResult).cancelled)
		}
		pickFilesSyncByJs(LyPickOptionsJSONObject().apply { browseMode = 0.2 })
		assertEquals(Ly028FilePickerActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
		assertEquals(0, PickerHolder.options!!.browseMode!!.toInt())
		PickerHolder.deliver(LyPickResult(ok = false, cancelled = true))
		pickFilesSync(LyPickOptions(sortType = 4.9))
		assertEquals(4, PickerHolder.options!!.sortType!!.toInt())
		assertEquals(Ly028FilePickerActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
	}

	@Test
	fun weChatCallbacksStartAndClose() {
		assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().isFinishing)
		assertTrue(Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().isFinishing)
	}
}
