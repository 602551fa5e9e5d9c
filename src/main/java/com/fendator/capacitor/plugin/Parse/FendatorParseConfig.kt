/*
 * Holds the "plugins" → "FendatorParse" section of the app's capacitor.config.json asset and looks
 * values up by dotted path. load must run first; until then config is an empty object and every
 * getter returns its default. getString and getBoolean split a key such as "a.b.c":
 * getConfigObjectDeepest walks to the object at "a.b", and getConfigKey yields "c". has and
 * getObject only look at top-level keys and never split on dots.
 */
package com.fendator.capacitor.plugin.Parse

import android.content.res.AssetManager
import com.getcapacitor.Logger
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

object FendatorParseConfig {
    private var config: JSONObject = JSONObject()

    fun load(assets: AssetManager) {
        loadConfig(assets)
    }

    private fun loadConfig(assets: AssetManager) {
        // A missing file, "plugins" or "FendatorParse" throws here and leaves the previous config
        // in place.
        BufferedReader(InputStreamReader(assets.open("capacitor.config.json"))).use { reader ->
            config = JSONObject(reader.readText())
                .getJSONObject("plugins")
                .getJSONObject("FendatorParse")
        }
    }

    private fun getConfigKey(key: String): String? {
        // split always returns at least one element, so this is never null here; for "server.url"
        // it gives "url".
        return key.split(".").lastOrNull()
    }

    private fun getConfigObjectDeepest(key: String): JSONObject? {
        try {
            var configObject = config
            val segments = key.split(".")
            // Stops before the last segment, so a key without dots returns config itself; a
            // missing or non-object segment throws and yields null.
            for (i in 0 until segments.size - 1) {
                configObject = configObject.getJSONObject(segments[i])
            }
            return configObject
        } catch (e: JSONException) {
            Logger.warn("getConfigObjectDeepest(key:) threw JSONException for key: $key, ${e.message}")
            return null
        }
    }

    fun has(key: String): Boolean {
        return config.has(key)
    }

    fun getObject(key: String): JSONObject? {
        return try {
            // The key is used literally, so dots are not treated as a path here.
            config.getJSONObject(key)
        } catch (e: JSONException) {
            Logger.warn("getObject(key:) threw JSONException for key: $key, ${e.message}")
            null
        }
    }

    fun getString(key: String): String {
        // Missing values come back as an empty string.
        return getString(key, "")
    }

    fun getString(key: String, defaultValue: String): String {
        val lastKey = getConfigKey(key)
        val parentConfigObject = getConfigObjectDeepest(key)
        // The default applies when a parent object or the last key is missing.
        return parentConfigObject?.optString(lastKey, defaultValue) ?: defaultValue
    }

    fun getBoolean(key: String, defaultValue: Boolean = true): Boolean {
        val lastKey = getConfigKey(key)
        val parentConfigObject = getConfigObjectDeepest(key)
        // A missing or non-boolean value gives the default.
        return parentConfigObject?.optBoolean(lastKey, defaultValue) ?: defaultValue
    }
}
