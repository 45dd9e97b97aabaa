/*
 * Forwards analytics events to Mixpanel by wrapping a MixpanelAPI instance obtained in Builder.
 * sendLog copies the string parameters into a JSONObject and passes it to track on the caller's
 * coroutine, without launching its own.
 */
package com.ixtenia.bridgeanalytics.mixpanel

import android.content.Context
import android.util.Log
import com.ixtenia.bridgeanalytics.AnalyticsPlatform
import com.ixtenia.bridgeanalytics.domain.Config
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

class MixPanelPlatform private constructor(
    private val instance: MixpanelAPI
) : AnalyticsPlatform {

    override suspend fun sendLog(event: String, params: Map<String, String>) {
        Log.d(TAG, "отправка ивента = $event с параметрами = $params")
        val properties = JSONObject()
        // Each entry becomes one string property, and an empty map sends the event with no
        // properties.
        params.entries.forEach {
            properties.put(it.key, it.value)
        }
        instance.track(event, properties)
    }

    init {
        Log.d(TAG, "инициализирован")
    }

    class Builder(
        private val context: Context,
        private val config: Config.Platform
    ) : AnalyticsPlatform.AnalyticsBuilder() {

        override fun build(): AnalyticsPlatform {
            // config.key is passed to Mixpanel as the project token.
            val instance = MixpanelAPI.getInstance(context, config.key, false)
            return MixPanelPlatform(instance)
        }
    }

    companion object {
        private const val TAG = "BridgeAnalytics-MixPanel"
    }
}
