/*
 * Initializes BridgeAnalytics with amplitude, mixpanel and an unknown platform, and checks that it
 * still becomes Ready. A logged event must then turn up in files under the app's data directory
 * whose paths name each SDK.
 */
package com.ixtenia.bridgeanalytics

import com.ixtenia.bridgeanalytics.domain.BridgeAnalyticsStatus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class BridgeAnalyticsSdksTest : BemetricsReceiver() {
    // файлы приложения, в которых SDK сохранили строку text
    private fun filesHolding(text: String): List<String> {
        val data = RuntimeEnvironment.getApplication().dataDir
        // ISO_8859_1 maps each byte to one char, so binary files such as databases can be searched
        // for the text without decoding errors.
        return data.walk().filter { it.isFile && String(it.readBytes(), Charsets.ISO_8859_1).contains(text) }
            .map { it.relativeTo(data).path }.toList()
    }

    @Test
    fun amplitudeAndMixpanelStoreTheEventsTheyTrack() {
        BridgeAnalytics.init(RuntimeEnvironment.getApplication(), config("amplitude", "mixpanel", "unknown"))
        assertEquals(BridgeAnalyticsStatus.Ready, BridgeAnalytics.status.value)
        BridgeAnalytics.getInstance().logEvent("tracked_by_sdks", mapOf("level" to "5"))

        var stored = emptyList<String>()
        // The files are checked up to 100 times, 100 ms apart, so the SDKs get about 10 seconds to
        // write them.
        for (attempt in 1..100) {
            stored = filesHolding("tracked_by_sdks")
            if (stored.any { "amplitude" in it } && stored.any { "mixpanel" in it }) break
            Thread.sleep(100)
        }
        assertEquals(listOf(true, true), listOf(stored.any { "amplitude" in it }, stored.any { "mixpanel" in it }))
    }
}
