/*
 * Reads capacitor.config.json from the app assets once, when constructed, and keeps the baseApiUrl
 * found under plugins.extra.StorageMigrationAnalytics.
 */
package com.fendator.capacitor.app

import android.content.res.AssetManager
import com.getcapacitor.Logger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

class AppConfig(assets: AssetManager) {
  var migrationLogsApiUrl: String? = null

  init {
    try {
      // If the file or any nested key is missing, the error is only logged and migrationLogsApiUrl
      // stays null.
      BufferedReader(InputStreamReader(assets.open("capacitor.config.json"))).use { reader ->
        migrationLogsApiUrl = JSONObject(reader.readText()).getJSONObject("plugins").getJSONObject("extra").getJSONObject("StorageMigrationAnalytics").getString("baseApiUrl")
      }
    } catch (e: IOException) {
      Logger.error("Unable to load capacitor.config.json.", e)
    } catch (e: JSONException) {
      Logger.error("Unable to parse capacitor.config.json.", e)
    }
  }
}
