package com.ixtenia.bridgeanalytics

// интерфейс для взаимодействия с модулем аналитики
interface BridgeAnalyticsClient {

    // метод для логирования собитий на сторону аналитики
    fun logEvent(event: String, params: Map<String, String> = emptyMap())
}
