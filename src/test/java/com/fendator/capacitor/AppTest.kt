/*
 * Robolectric tests that drive the app through the Capacitor bridge as the page would, with
 * postCall and waitFor from AppStart, against a local TestServer that answers every GET with a
 * tiny PNG and keeps POST bodies. Each test gets its own server and set-up MainActivity from the
 * field initializers, and stopServer closes the server afterwards. Viewer checks read the latest
 * dialog's ViewPager, and timed work is run by advancing the main looper.
 */
package com.fendator.capacitor

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Looper
import android.os.Parcel
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import android.widget.VideoView
import androidx.viewpager.widget.ViewPager
import coil.Coil
import coil.memory.MemoryCache
import com.fendator.capacitor.app.AppConfig
import com.fendator.capacitor.app.RemoteLogger
import com.fendator.capacitor.app.UploadLogsTask
import com.fendator.capacitor.plugin.ImageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.ImageGallery.GalleryItem
import com.fendator.capacitor.plugin.ImageGallery.GalleryMediaController
import com.fendator.capacitor.plugin.ImageGallery.ImageGalleryActivity
import com.fendator.capacitor.plugin.Parse.FendatorParseConfig
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.util.ReflectionHelpers

/** A local HTTP server: GETs get a small PNG, POST bodies are kept, every path is recorded. */
class TestServer : AutoCloseable {
  /**
   * Appended from the server's handler thread while tests read it, hence the thread-safe list.
   */
  val paths = CopyOnWriteArrayList<String>()
  /**
   * A queue so a test can poll() inside waitFor and get null until a POST has arrived.
   */
  val bodies = LinkedBlockingQueue<String>()
  /**
   * A 4x4 black RGB image encoded as PNG once per server; the body of every non-POST answer.
   */
  private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
  /**
   * Port 0 lets the system pick a free port, read back in url(); backlog 0 means the system
   * default.
   */
  private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
    createContext("/") { exchange ->
      paths += exchange.requestURI.path
      val answer = if (exchange.requestMethod == "POST") "ok".toByteArray().also { bodies += String(exchange.requestBody.readBytes()) } else png
      // The length is sent up front, so the body written next must be exactly answer.size bytes.
      exchange.sendResponseHeaders(200, answer.size.toLong())
      exchange.responseBody.use { it.write(answer) }
    }
    start()
  }

  fun url(path: String) = "http://localhost:${server.address.port}$path"

  /**
   * Delay 0 stops at once without waiting for exchanges still in progress.
   */
  override fun close() = server.stop(0)
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * Field initializers run for each test, so every test has a fresh server and a fresh, fully
   * set-up MainActivity.
   */
  private val server = TestServer()
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @After
  fun stopServer() = server.close()

  /**
   * One item's JSON: url is /name and thumbnailUrl /thumb-name on the server, and names ending in
   * .mp4 become videos; item("v.mp4") gives url .../v.mp4, thumbnailUrl .../thumb-v.mp4, type
   * video.
   */
  private fun item(name: String) = """{"url":"${server.url("/$name")}","width":4,"height":4,"thumbnailUrl":"${server.url("/thumb-$name")}",""" +
    """"type":"${if (name.endsWith(".mp4")) "video" else "image"}"}"""

  /**
   * The callbackId is the method name, which postCall looks for in the JavaScript the bridge
   * evaluates to find the reply.
   */
  private fun call(method: String, options: String) =
    postCall(main, """{"callbackId":"$method","pluginId":"FendatorImageGallery","methodName":"$method","options":$options}""")

  private fun viewer() = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewPager

  /**
   * Among the pages the pager has created, the video page is the one whose first child, a
   * VideoView, was given a path; first throws if none was.
   */
  private fun videoPage() = viewer().let { pager -> (0 until pager.childCount).map { pager.getChildAt(it) as ViewGroup } }
    .first { shadowOf(it.getChildAt(0) as VideoView).videoPath != null }

  /**
   * Advances the main looper's clock by the given time, so posted and delayed work such as fades
   * completes.
   */
  private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  @Test
  fun startRegistersTheGalleryAndTheBridgeReplies() {
    assertNotNull(main.bridge.getPlugin("FendatorImageGallery"))
    assertTrue(call("preloadImages", "{\"images\":[${item("a.png")}]}")!!.contains("\"success\":true"))
  }

  @Test
  fun inlineViewerOpensAtDisplayIndexAndClosingRestoresTheActivity() {
    // Set before opening so the test can check that the viewer changes both and that closing gives
    // back exactly these values.
    main.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    main.window.statusBarColor = Color.RED
    val reply = call("openGallery", "{\"displayIndex\":1,\"images\":[${item("a.png")},${item("v.mp4")}]}")
    assertTrue(reply!!.contains("\"success\":true"))
    assertEquals(1, viewer().currentItem)
    assertEquals(Color.BLACK, main.window.statusBarColor)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.requestedOrientation)

    val video = videoPage().getChildAt(0) as VideoView
    assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
    ShadowDialog.getLatestDialog().dismiss()
    // Lets the work done on close, including the hide animation, run before the video is checked.
    idle(100)
    assertEquals(listOf(ShadowVideoView.STOP, GONE), listOf(shadowOf(video).currentVideoState, video.visibility))
    assertEquals(Color.RED, main.window.statusBarColor)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
  }

  @Test
  fun videoPageTurnsFromThumbnailToVideoOnTheFirstFrameAndBackWhenLeft() {
    call("openGallery", "{\"images\":[${item("v.mp4")},${item("a.png")}]}")
    val page = videoPage()
    val video = page.getChildAt(0) as VideoView
    val thumbnail = page.getChildAt(1)
    val spinner = page.getChildAt(2)
    assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
    assertEquals(listOf(VISIBLE, VISIBLE, 0f), listOf(thumbnail.visibility, spinner.visibility, video.alpha))

    // On a device VideoView holds the prepared player; Robolectric's VideoView has none.
    val player = MediaPlayer().also { ReflectionHelpers.setField(video, "mMediaPlayer", it) }
    // Calling the prepared listener by hand, as the platform would, makes the page add a
    // GalleryMediaController as its fourth child.
    shadowOf(video).onPreparedListener.onPrepared(player)
    assertTrue(page.getChildAt(3) is GalleryMediaController)
    // Rendering start switches the page from thumbnail and spinner to the visible, opaque video;
    // idle(1000) lets the fades finish.
    shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
    idle(1000)
    assertEquals(listOf(GONE, GONE, VISIBLE, 1f), listOf(thumbnail.visibility, spinner.visibility, video.visibility, video.alpha))

    // Leaving the video page must stop the video and bring back the thumbnail and spinner.
    viewer().currentItem = 1
    idle()
    assertEquals(listOf(VISIBLE, VISIBLE, GONE), listOf(thumbnail.visibility, spinner.visibility, video.visibility))
    assertEquals(ShadowVideoView.STOP, shadowOf(video).currentVideoState)
  }

  @Test
  fun galleryScreenShowsTheItemsSwitchesLayoutAndOpensTheViewerOnTap() {
    // showGalleryView sends the items to ImageGalleryActivity instead of opening a dialog; the
    // options give no backgroundColor, galleryLayout or displayIndex.
    call("openGallery", "{\"showGalleryView\":true,\"title\":\"Trip\",\"textColor\":\"#FF0000\",\"images\":[${item("a.png")},${item("b.png")},${item("v.mp4")}]}")
    val intent = shadowOf(main).peekNextStartedActivity()
    assertEquals(ImageGalleryActivity::class.java.name, intent.component!!.className)
    // The defaults the screen receives: backgroundColor #0000FF, galleryLayout auto and
    // displayIndex -1, while "#FF0000" arrives as the int Color.RED.
    assertEquals(listOf("Trip", "#0000FF", "auto"), listOf("title", "backgroundColor", "galleryLayout").map { intent.getStringExtra(it) })
    assertEquals(listOf(-1, Color.RED), listOf("displayIndex", "textColor").map { intent.getIntExtra(it, 0) })
    assertEquals(3, intent.getParcelableArrayExtra("galleryItems")!!.size)

    // Started by hand, since Robolectric only records the intent; no dialog follows because
    // displayIndex is -1.
    val screen = launchStarted(main)!!
    assertNull(ShadowDialog.getLatestDialog())
    val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val bar = root.getChildAt(0) as ViewGroup
    val grid = root.getChildAt(1) as GridView
    assertEquals("Trip", (bar.getChildAt(1) as TextView).text)
    assertEquals(3, grid.childCount)
    assertTrue(grid.numColumns > 1)
    // Child 2 of the bar is the layout switch, because the Back button is child 0 with
    // showBackButton left at its default.
    bar.getChildAt(2).performClick()
    idle()
    assertEquals(1, grid.numColumns)

    // A tap on the third cell opens the viewer at that item.
    grid.performItemClick(grid.getChildAt(2), 2, 2)
    assertEquals(2, viewer().currentItem)
  }

  @Test
  fun preloadFetchesEachPhotoUrlAndKeepsTheFirstThreeInMemory() {
    // An empty list still replies success.
    assertTrue(call("preloadImages", "{\"images\":[]}")!!.contains("\"success\":true"))
    call("preloadImages", listOf("a.png", "b.png", "v.mp4", "d.png").joinToString(",", "{\"images\":[", "]}") { item(it) })
    // Waits for four requests; their order is not fixed, so the paths are compared as a set.
    waitFor { server.paths.takeIf { it.size == 4 } }
    // For the video the thumbnailUrl is fetched, not its url.
    assertEquals(setOf("/a.png", "/b.png", "/thumb-v.mp4", "/d.png"), server.paths.toSet())
    val cache = Coil.imageLoader(main).memoryCache
    // The memory cache key for that URL with no transformations, no size and no parameters.
    fun key(path: String) = MemoryCache.Key.Complex(server.url(path), emptyList(), null, emptyMap())
    // The third item ends up in the memory cache; the fourth is fetched but not kept there.
    assertNotNull(waitFor { cache[key("/thumb-v.mp4")] })
    assertNull(cache[key("/d.png")])
  }

  @Test
  fun openGalleryShowsNothingForNoImagesAndThrowsOnAMalformedTextColor() {
    // Called directly rather than through postCall, so the exception thrown by openGallery reaches
    // assertThrows.
    val plugin = main.bridge.getPlugin("FendatorImageGallery").instance as FendatorImageGallery
    fun pluginCall(options: String) = PluginCall(null, "FendatorImageGallery", "c", "openGallery", JSObject(options))
    assertTrue(call("openGallery", "{\"images\":[]}")!!.contains("\"success\":false"))
    assertThrows(IllegalArgumentException::class.java) {
      plugin.openGallery(pluginCall("{\"textColor\":\"red-ish\",\"images\":[${item("a.png")}]}"))
    }
    idle()
    // Neither failed call left a dialog or a started activity behind.
    assertNull(ShadowDialog.getLatestDialog())
    assertNull(shadowOf(main).nextStartedActivity)
  }

  @Test
  fun galleryItemReadsJsonAndGoesThroughAParcel() {
    // With no url key, url reads as empty, and photoUrl is the thumbnailUrl because the type is
    // video.
    val item = GalleryItem(JSONObject("{\"width\":1,\"height\":2,\"type\":\"video\",\"thumbnailUrl\":\"t.jpg\"}"))
    assertEquals(listOf("", "t.jpg", true), listOf(item.url, item.photoUrl, item.isVideo))
    // The JSON lacks width, so the constructor throws JSONException.
    assertThrows(JSONException::class.java) { GalleryItem(JSONObject("{\"url\":\"u\",\"height\":2,\"type\":\"image\"}")) }
    val parcel = Parcel.obtain()
    item.writeToParcel(parcel, 0)
    // Rewinds the parcel so createFromParcel reads from the start what writeToParcel wrote.
    parcel.setDataPosition(0)
    assertEquals(item, GalleryItem.createFromParcel(parcel))
  }

  @Test
  fun appConfigReadsTheLogsApiUrlFromTheShippedConfig() {
    assertEquals("http://localhost:8085/logs", AppConfig(main.assets).migrationLogsApiUrl)
  }

  @Test
  fun remoteLoggerUploadsItsLinesAndFilesInOneBody() {
    // A real file, since the logger sends both its absolute path and its contents.
    val file = File.createTempFile("migration", ".log").apply { writeText("moved 3 files") }
    RemoteLogger("Migration", server.url("/logs")).apply {
      logMessage("start")
      logMessage("done")
      logFile(file)
      uploadLogs()
    }
    // Waits until the server holds a body: os, msg with the logger's name, and a payload with the
    // logs and the files.
    val body = JSONObject(waitFor { server.bodies.poll() }!!)
    assertEquals(listOf("android", "Migration"), listOf(body.getString("os"), body.getString("msg")))
    assertEquals("[\"start\",\"done\"]", body.getJSONObject("payload").getJSONArray("logs").toString())
    val logged = body.getJSONObject("payload").getJSONArray("files").getJSONObject(0)
    assertEquals(listOf(file.absolutePath, "moved 3 files"), listOf(logged.getString("path"), logged.getString("content")))
  }

  @Test
  fun uploadTaskHandsTheAnswerOrNullOnFailureToTheListener() {
    val answers = LinkedBlockingQueue<String>()
    // The listener turns null into the text "null" because LinkedBlockingQueue does not accept
    // nulls.
    fun upload(url: String) = UploadLogsTask(url).apply { setListener { answers += it ?: "null" } }.execute("{}")
    upload(server.url("/logs"))
    assertEquals("ok", waitFor { answers.poll() })
    // The server is closed right after giving its URL, so nothing listens on that port, the POST
    // fails and the listener gets null.
    upload(TestServer().run { url("/logs").also { close() } })
    assertEquals("null", waitFor { answers.poll() })
  }

  @Test
  fun parseConfigLookupsFallBackToTheirDefaults() {
    // Before load, a lookup gives its default.
    assertEquals("none", FendatorParseConfig.getString("serverUrl", "none"))
    FendatorParseConfig.load(main.assets)
    assertEquals("http://localhost:1337/parse", FendatorParseConfig.getString("serverUrl"))
    assertEquals(listOf("none", "none"), listOf("appId", "no.such.key").map { FendatorParseConfig.getString(it, "none") })
    // localDatastore.enabled resolves through the nested object to true, while
    // localDatastore.pinned and the string serverUrl give the default false.
    assertEquals(listOf(true, false, false), listOf("localDatastore.enabled", "localDatastore.pinned", "serverUrl").map { FendatorParseConfig.getBoolean(it, false) })
    assertTrue(FendatorParseConfig.getBoolean("pinned"))
    // has only finds top-level keys, while the getters follow dotted paths.
    assertTrue(FendatorParseConfig.has("localDatastore") && !FendatorParseConfig.has("localDatastore.enabled"))
    assertNotNull(FendatorParseConfig.getObject("localDatastore"))
  }
}
