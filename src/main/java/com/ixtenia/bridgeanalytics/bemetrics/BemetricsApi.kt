package com.ixtenia.bridgeanalytics.bemetrics

import retrofit2.http.Body
import retrofit2.http.POST

// api сервера bemetrics: события уходят одним POST-запросом в формате JSON
interface BemetricsApi {
    /**
     * All events go in one request body as a JSON array. This must be called from a coroutine.
     */
    @POST(BemetricsPlatform.EVENT_END_POINT)
    suspend fun sendEvents(@Body events: List<BemetricsEvent>)
}
