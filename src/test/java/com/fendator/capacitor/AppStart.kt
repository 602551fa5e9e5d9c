package com.fendator.capacitor

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.fendator.capacitor.app.AppConfig
import com.fendator.capacitor.app.RemoteLogger
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric: launches MainActivity, posts each line of the calls file
 * (-Dcalls, one plugin call a line) to the bridge as the page's JavaScript does, launches what the
 * plugin starts and prints Capacitor's replies and what is showing.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("started: ${main.javaClass.name}")
    File(System.getProperty("calls", "samples/calls.jsonl")).readLines().filter { it.isNotBlank() }.forEach { line ->
      println("call: $line")
      println("reply: ${postCall(main, line)}")
      launchStarted(main)?.let { println("showing activity: ${it.javaClass.name}") }
      ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
        val pager = it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewPager
        println("showing dialog: image viewer at item ${pager.currentItem} of ${pager.adapter!!.count}")
      }
    }
  }

  /** RemoteLogger uploads two lines and a file to AppConfig's URL (start stubs/logs_api.py first). */
  @Test
  fun uploadLogs() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val url = AppConfig(main.assets).migrationLogsApiUrl!!
    RemoteLogger("Storage migration", url).apply {
      logMessage("migration started")
      logMessage("migration done")
      logFile(File("samples/calls.jsonl"))
      uploadLogs()
    }
    Thread.sleep(2000)
    shadowOf(Looper.getMainLooper()).idle()
    println("uploaded to $url")
  }
}

/** Posts a plugin call to the WebView's androidBridge and waits for Capacitor's reply to the page. */
fun postCall(activity: BridgeActivity, json: String): String? {
  val webView = shadowOf(activity.bridge.webView)
  val callbackId = "\"callbackId\":\"${JSONObject(json).getString("callbackId")}\""
  (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(json)
  return waitFor { webView.lastEvaluatedJavascript?.takeIf { it.contains(callbackId) } }
}

/** Runs the main looper until [get] gives a value, for ten seconds at most (then null). */
fun <T> waitFor(get: () -> T?): T? {
  val deadline = System.currentTimeMillis() + 10_000
  while (System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    get()?.let { return it }
    Thread.sleep(10)
  }
  return null
}

/** Launches the activity that [activity] last started, as Android would. */
@Suppress("UNCHECKED_CAST")
fun launchStarted(activity: Activity): Activity? {
  val intent = shadowOf(activity).nextStartedActivity ?: return null
  val cls = Class.forName(intent.component!!.className) as Class<Activity>
  return Robolectric.buildActivity(cls, intent).setup().get()
}
