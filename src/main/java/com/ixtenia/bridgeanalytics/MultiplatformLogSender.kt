/*
 * Sends each logged event to every analytics platform built from the config. create turns each
 * config entry into a platform through that platform's builder. logEvent then starts one coroutine
 * per platform on an IO-dispatcher scope, so the caller returns without waiting on any platform.
 * The platform list is fixed when the sender is built.
 */
package com.ixtenia.bridgeanalytics

import android.content.Context
import android.util.Log
import com.ixtenia.bridgeanalytics.amplitude.AmplitudePlatform
import com.ixtenia.bridgeanalytics.bemetrics.BemetricsPlatform
import com.ixtenia.bridgeanalytics.domain.Config
import com.ixtenia.bridgeanalytics.mixpanel.MixPanelPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// реализуем паттерн мост для рассылки событий
// на множество платформ аналитики, которые нам интересны
class MultiplatformLogSender private constructor(private val platforms: List<AnalyticsPlatform>): BridgeAnalyticsClient {
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    companion object {
        private const val TAG = "BridgeAnalytics-MultiplatformLogSender"

        fun create(
            context: Context,
            config: Config,
        ): MultiplatformLogSender {
            // Platforms are added in config order, and duplicate names give duplicate platforms,
            // each of which receives every event.
            val platforms = mutableListOf<AnalyticsPlatform>()

            // Entries named "bemetrics", "amplitude" or "mixpanel" produce a platform; any other
            // name is silently skipped, and an empty list gives a sender that sends nothing.
            config.platforms.forEach { platform ->
                when(platform.name) {
                    "bemetrics" -> platforms +=
                        BemetricsPlatform.Builder(context, platform)
                            .build()
                    "amplitude" -> platforms +=
                        AmplitudePlatform.Builder(context, platform)
                            .build()
                    "mixpanel" -> platforms +=
                        MixPanelPlatform.Builder(context, platform)
                            .build()
                }
            }

            return MultiplatformLogSender(platforms)
        }
    }

    override fun logEvent(event: String, params: Map<String, String> ) {
        Log.d(TAG, "рассылка ивента = $event с параметрами = $params")
        // With three platforms, one logEvent call starts three coroutines, all given the same
        // event and params map; they run on IO threads, so finish order is not fixed.
        platforms.forEach { platform ->
            coroutineScope.launch {
                platform.sendLog(event, params)
            }
        }
    }
}
