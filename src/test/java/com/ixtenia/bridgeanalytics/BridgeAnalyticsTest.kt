/*
 * Checks init. A malformed config leaves it Failed, and getInstance throws. A bemetrics config
 * makes it Ready and sends app_start_sys with the platform key and the screen size in dp. A logged
 * event then arrives alone, with its params as key/value pairs.
 */
package com.ixtenia.bridgeanalytics

import com.ixtenia.bridgeanalytics.domain.BridgeAnalyticsStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// плотность 2.0: размеры экрана в dp не должны делиться на неё ещё раз
@Config(qualifiers = "xhdpi")
class BridgeAnalyticsTest : BemetricsReceiver() {
    @Test
    fun validConfigMakesItReadyAndEventsReachTheReceiver() {
        val context = RuntimeEnvironment.getApplication()
        // Failing first shows that a later valid init in the same process can still succeed.
        BridgeAnalytics.init(context, "{not a config")
        assertEquals(BridgeAnalyticsStatus.Failed, BridgeAnalytics.status.value)
        assertThrows(IllegalStateException::class.java) { BridgeAnalytics.getInstance() }

        BridgeAnalytics.init(context, config("bemetrics"))
        assertEquals(BridgeAnalyticsStatus.Ready, BridgeAnalytics.status.value)
        val (path, start) = nextPost()
        assertEquals("/receiver/api/v2/events", path)
        assertEquals("app_start_sys", start[0].asJsonObject["event"].asString)
        assertEquals("bemetrics-key", start[0].asJsonObject["key"].asString)
        val screen = context.resources.configuration
        // At density 2.0, a second division would be easy to see: a screen of 640 dp would arrive
        // as 320.
        assertEquals(2.0f, context.resources.displayMetrics.density)
        assertEquals(screen.screenHeightDp, start[0].asJsonObject["deviceDpHeight"].asInt)
        assertEquals(screen.screenWidthDp, start[0].asJsonObject["deviceDpWeight"].asInt)

        BridgeAnalytics.getInstance().logEvent("level_up", mapOf("level" to "5"))
        val event = nextPost().second
        assertEquals(1, event.size())
        assertEquals("level_up", event[0].asJsonObject["event"].asString)
        val params = event[0].asJsonObject["defaultMetaInfo"].asJsonArray
        // The params are compared as JSON text, so the order "value" then "key" is part of what is
        // expected.
        assertEquals("""[{"value":"5","key":"level"}]""", params.toString())
    }
}
