package com.ixtenia.bridgeanalytics.amplitude

import android.content.Context
import android.util.Log
import com.amplitude.android.Amplitude
import com.amplitude.android.Configuration
import com.ixtenia.bridgeanalytics.AnalyticsPlatform
import com.ixtenia.bridgeanalytics.domain.Config

// реализация AnalyticsPlatform -> AmplitudePlatform
class AmplitudePlatform private constructor(amplitude: Amplitude) : AnalyticsPlatform {
    private val amplitude: Amplitude

    init {
        this.amplitude = amplitude
        Log.d(TAG, "инициализирован")
    }

    override suspend fun sendLog(event: String, params: Map<String, String>) {
        Log.d(TAG, "отправка ивента = $event с параметрами = $params")
        // The map is passed to Amplitude as the event properties, and all values are strings.
        amplitude.track(event, params)
    }

    // билдер реализует паттерн строитель
    // для того что бы сложносоставную логику создания платформы вынести на сторону самой платформы
    class Builder(context: Context, config: Config.Platform) : AnalyticsPlatform.AnalyticsBuilder() {
        private val configuration: Configuration

        init {
            // The key comes from the matching config entry.
            configuration = Configuration(
                apiKey = config.key,
                context = context
            )
        }

        /**
         * Each call creates a new Amplitude instance from the same configuration.
         */
        override fun build(): AnalyticsPlatform =
            AmplitudePlatform(
                Amplitude(configuration)
            )
    }

    companion object {
        private const val TAG = "BridgeAnalytics-Amplitude"
    }
}
