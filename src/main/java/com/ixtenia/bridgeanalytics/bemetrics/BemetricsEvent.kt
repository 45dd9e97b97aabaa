package com.ixtenia.bridgeanalytics.bemetrics

// одно событие в формате, который принимает сервер bemetrics
data class BemetricsEvent(
    val key: String,
    val appPackage: String,
    val androidId: String?,
    val appVersion: String?,
    val defaultMetaInfo: List<EventProperties>,
    val timeGMT: Long,
    val country: String,
    val deviceLocale: String,
    val deviceDpHeight: Int,
    val deviceDpWeight: Int,
    val event: String = "",
    val timestamp: Long = 0
) {
    // параметр события
    data class EventProperties(
        val value: String,
        val key: String
    )
}
