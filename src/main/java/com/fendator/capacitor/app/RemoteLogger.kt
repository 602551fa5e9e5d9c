/*
 * Collects log messages and file contents in memory. It then passes them, together with device and
 * app details, as one JSON string to UploadLogsTask.
 */
package com.fendator.capacitor.app

import android.os.Build
import com.fendator.capacitor.BuildConfig
import java.io.File
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class RemoteLogger(
  val title: String,
  val apiUrl: String
) {
  private var logLines = JSONArray()
  private var logFiles = JSONArray()

  fun logMessage(message: String) {
    logLines.put(message)
  }

  fun logFile(file: File) {
    val fileObject = JSONObject()
    fileObject.put("path", file.absolutePath)
    // The whole file is read into memory as text. An unreadable file throws here, and no entry is
    // added.
    fileObject.put("content", file.readText())
    fileObject.put("creationDate", Date(file.lastModified()).toString())
    logFiles.put(fileObject)
  }

  /**
   * The request is built from everything gathered so far. logLines and logFiles are not cleared,
   * so a second call sends the earlier entries again.
   */
  fun uploadLogs() {
    val jsonRequest = JSONObject()
    jsonRequest.put("os", "android")
    jsonRequest.put("version", "${Build.VERSION.SDK_INT} - (Android ${Build.VERSION.RELEASE})")
    jsonRequest.put("model", "${Build.MANUFACTURER} - (${Build.MODEL})")
    jsonRequest.put("appVersion", BuildConfig.VERSION_CODE.toString())
    jsonRequest.put("msg", title)

    val payloadObject = JSONObject()
    payloadObject.put("logs", logLines)
    payloadObject.put("files", logFiles)
    jsonRequest.put("payload", payloadObject)

    val uploadLogsTask = UploadLogsTask(apiUrl)
    // The completion listener is given an empty block.
    uploadLogsTask.setListener(onTaskCompleted { })
    uploadLogsTask.execute(jsonRequest.toString())
  }
}
