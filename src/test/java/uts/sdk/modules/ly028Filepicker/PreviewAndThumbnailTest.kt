package uts.sdk.modules.ly028Filepicker

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewAndThumbnailTest : PickerTestSupport() {

	private fun makePng(name: String): File {
		downloads.mkdirs()
		val f = File(downloads, name)
		val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
		bmp.eraseColor(Color.RED)
		f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
		return f
	}

	@Test
	fun aPngRowGetsItsThumbnailDecodedAndCached() {
		val png = makePng("shot.png")
		val picker = openPicker()
		waitFor { names(picker).size == 1 && list(picker).childCount == 1 }
		val thumb = views(list(picker).getChildAt(0)).filterIsInstance<ImageView>().single()
		waitFor { thumb.drawable != null }
		val cached = cacheGet(png.absolutePath)
		assertNotNull(cached)
		// Decoded with a sample size for the 44dp row, not at the full 400x300.
		assertEquals(true, cached!!.width < 400)
		val again = ImageView(picker)
		loadThumbnail(again, buildPickedFile("shot.png", png.absolutePath, null, 1, 1), 10)
		assertSame(cached, (again.drawable as android.graphics.drawable.BitmapDrawable).bitmap)
	}

	private fun openPreview(picker: Ly028FilePickerActivity, name: String): android.content.Intent {
		val list = list(picker)
		val row = list.adapter.getView(names(picker).indexOf(name), null, list) as LinearLayout
		views(row).first { it is android.widget.TextView && it.text == "预览" }.performClick()
		val intent = shadowOf(picker).nextStartedActivity
		assertEquals(File(downloads, name).absolutePath, intent.getStringExtra("path"))
		assertEquals(name, intent.getStringExtra("name"))
		return intent
	}

	@Test
	fun eachPreviewOpensItsFile() {
		makePng("pic.png")
		makeFile(downloads, "clip.mp4", 100)
		val song = makeFile(downloads, "tune.mp3", 100)
		makeFile(downloads, "notes.txt", 1)
		makeFile(downloads, "unplayable.mp3", 100)
		val picker = openPicker()
		waitFor { names(picker).size == 5 }
		val txtRow = list(picker).adapter.getView(names(picker).indexOf("notes.txt"), null, list(picker))
		assertEquals(android.view.View.GONE, (txtRow as LinearLayout).getChildAt(2).visibility)

		val image = Robolectric.buildActivity(Ly028ImagePreviewActivity::class.java, openPreview(picker, "pic.png")).setup().get()
		assertEquals(400, (views(image.window.decorView).filterIsInstance<ImageView>().single().drawable).intrinsicWidth)

		val video = Robolectric.buildActivity(Ly028VideoPreviewActivity::class.java, openPreview(picker, "clip.mp4")).setup().get()
		val videoView = views(video.window.decorView).filterIsInstance<VideoView>().single()
		assertEquals(File(downloads, "clip.mp4").absolutePath, shadowOf(videoView).videoURIString)

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.absolutePath), ShadowMediaPlayer.MediaInfo(200_000, 0))
		val audio = Robolectric.buildActivity(Ly028AudioPreviewActivity::class.java, openPreview(picker, "tune.mp3")).setup().get()
		shadowOf(Looper.getMainLooper()).idle()
		assertNotNull(shown(audio, "tune.mp3"))
		assertNotNull(shown(audio, "03:20"))
		tap(audio, "⏸")
		assertNotNull(shown(audio, "▶"))
		tap(audio, "▶")
		val seekBar = views(audio.window.decorView).filterIsInstance<SeekBar>().single()
		shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 50, true)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
		assertNotNull(shown(audio, "01:41"))
		assertEquals(50, seekBar.progress)

		// A file the player cannot open: play stays ▶ instead of starting an unprepared player.
		val unplayable = Robolectric.buildActivity(Ly028AudioPreviewActivity::class.java, openPreview(picker, "unplayable.mp3")).setup().get()
		tap(unplayable, "▶")
		assertNotNull(shown(unplayable, "▶"))
	}
}
