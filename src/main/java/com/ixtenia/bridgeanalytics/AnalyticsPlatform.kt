package com.ixtenia.bridgeanalytics

// интерфейс для платформ аналитки
interface AnalyticsPlatform {

    // метод для логирования инцидентов на сторону аналитики
    suspend fun sendLog(event: String, params: Map<String, String>)

    // билдер платформ аналитики
    abstract class AnalyticsBuilder {
        // Each platform supplies its own builder, and MultiplatformLogSender.create calls build()
        // once for each matching config entry.
        abstract fun build(): AnalyticsPlatform
    }
}
