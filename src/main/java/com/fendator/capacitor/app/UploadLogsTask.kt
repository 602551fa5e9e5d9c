package com.fendator.capacitor.app

import android.os.AsyncTask
import com.getcapacitor.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Called on the main thread with the server's answer, or null when the upload failed.
 */
fun interface onTaskCompleted {
  fun onTaskCompleted(response: String?)
}

/**
 * POSTs one JSON string to apiUrl in the background.
 */
class UploadLogsTask(private val apiUrl: String) : AsyncTask<String, Void, String?>() {
  private var listener: onTaskCompleted? = null

  fun setListener(listener: onTaskCompleted) {
    this.listener = listener
  }

  override fun doInBackground(vararg params: String): String? {
    return try {
      val connection = URL(apiUrl).openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      connection.outputStream.use { it.write(params[0].toByteArray()) }
      connection.inputStream.bufferedReader().use { it.readText() }
    } catch (e: IOException) {
      Logger.error("Unable to upload logs to $apiUrl.", e)
      null
    }
  }

  override fun onPostExecute(result: String?) {
    listener?.onTaskCompleted(result)
  }
}
