package com.ixtenia.bridgeanalytics.domain

// состояние модуля: Starting до успешной инициализации, затем Ready или Failed
enum class BridgeAnalyticsStatus {
    Starting,
    Ready,
    Failed
}
