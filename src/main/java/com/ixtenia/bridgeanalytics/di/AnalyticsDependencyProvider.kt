/*
 * Builds the Retrofit client for one server domain, with JSON converted by Gson.
 */
package com.ixtenia.bridgeanalytics.di

import com.ixtenia.bridgeanalytics.bemetrics.BemetricsApi
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// зависимости платформ аналитики для сервера domain
class AnalyticsDependencyProvider(private val domain: String) {
    /**
     * lazy builds the client on first use and reuses it after that; Retrofit rejects a domain
     * whose URL path does not end in a slash.
     */
    val bemetricsApi: BemetricsApi by lazy {
        Retrofit.Builder()
            .baseUrl(domain)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BemetricsApi::class.java)
    }
}
