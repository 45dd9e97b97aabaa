package com.ixtenia.bridgeanalytics.domain

// конфиг модуля: платформы аналитики, в которые рассылаются события
data class Config(
    val platforms: List<Platform>
) {
    // name выбирает платформу ("bemetrics", "amplitude", "mixpanel"), key - её ключ,
    // domain - адрес сервера, куда она отправляет события
    data class Platform(
        val name: String,
        val key: String,
        val domain: String
    )
}
