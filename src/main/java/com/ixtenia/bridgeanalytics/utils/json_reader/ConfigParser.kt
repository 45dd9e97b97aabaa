/*
 * Turns the bridge_analytics_config.json asset, or a given JSON string, into a Config with Gson.
 * Both methods return a pair: on failure the config is null and the caught exception is in the
 * second half, so callers check the pair instead of catching.
 */
package com.ixtenia.bridgeanalytics.utils.json_reader

import android.content.Context
import android.util.Log
import com.ixtenia.bridgeanalytics.domain.Config
import com.google.gson.Gson

internal object ConfigParser {
    private const val TAG = "BridgeAnalyticsConfig"

    fun parse(context: Context): Pair<Config?, Exception?> {
        try {
            val inputStream = context.assets.open("bridge_analytics_config.json")
            // use closes the reader, and with it the asset stream, even when reading throws.
            val parsedJson = inputStream.bufferedReader().use { it.readText() }
            val jsonObject = Gson().fromJson(parsedJson, Config::class.java)
            Log.d(TAG, "парсинг конфига прошел успешно")
            return Pair(jsonObject, null)
        } catch (e: Exception) {
            Log.d(TAG, "парсинг кофнига завершился с ошибками")
            e.printStackTrace()
            return Pair(null, e)
        }
    }

    fun parseJson(json: String): Pair<Config?, Exception?> {
        try {
            // Gson returns null for empty input without throwing, so both halves of the pair can
            // be null here.
            val jsonObject = Gson().fromJson(json, Config::class.java)
            Log.d(TAG, "парсинг конфига прошел успешно")
            return Pair(jsonObject, null)
        } catch (e: Exception) {
            Log.d(TAG, "парсинг кофнига завершился с ошибками")
            e.printStackTrace()
            return Pair(null, e)
        }
    }
}
