/*
 * Sends analytics events to the Bemetrics backend through BemetricsApi, as one AnalyticsPlatform
 * implementation. Device and app details are gathered once at construction into a template
 * BemetricsEvent. Each sendLog call copies that template with the event name, its parameters and a
 * fresh timestamp. Sending runs on an IO coroutine scope owned by the instance, so sendLog returns
 * before the request is made. Instances come only from Builder, which takes the API from a
 * dependency provider built on the configured domain.
 */
package com.ixtenia.bridgeanalytics.bemetrics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.ixtenia.bridgeanalytics.AnalyticsPlatform
import com.ixtenia.bridgeanalytics.bemetrics.BemetricsEvent.EventProperties
import com.ixtenia.bridgeanalytics.di.AnalyticsDependencyProvider
import com.ixtenia.bridgeanalytics.domain.Config
import com.ixtenia.bridgeanalytics.utils.getDetectedCountry
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BemetricsPlatform private constructor(
    context: Context,
    private val config: Config.Platform,
    private val api: BemetricsApi
) : AnalyticsPlatform {

    /**
     * Lives as long as the platform, and sendLog launches every send here rather than in the
     * caller's scope, so cancelling the caller does not stop a send that is already launched.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * The template is built once, so the values read here stay fixed for the instance's lifetime;
     * for example, rotating the screen later does not update deviceDpHeight or deviceDpWeight.
     */
    private val eventsHolder = run {
        val key: String = config.key
        val appPackage: String = context.packageName
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val appVersion = try {
            // API 33 and later use the PackageInfoFlags overload, and older devices use the
            // int-flags one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                ).versionName
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }
        } catch (e: Exception) {
            Log.d(TAG, "ошибка в получении versionName проекта")
            ""
        }
        val metaInfoBlank = listOf<EventProperties>()
        val country = getDetectedCountry(context, "").uppercase()
        val deviceLocale = context.resources.configuration.locales[0].language
        val deviceDpHeight = context.resources.configuration.screenHeightDp
        val deviceDpWeight = context.resources.configuration.screenWidthDp
        // Epoch milliseconds do not depend on the zone, so this is the current instant at
        // construction. The per-event time goes in timestamp in sendLog.
        val stamp = ZonedDateTime.now(
            ZoneId.of("US/Pacific")
        ).toInstant().toEpochMilli()

        return@run BemetricsEvent(
            key = key,
            appPackage = appPackage,
            androidId = androidId,
            appVersion = appVersion,
            defaultMetaInfo = metaInfoBlank,
            timeGMT = stamp,
            country = country,
            deviceLocale = deviceLocale,
            deviceDpHeight = deviceDpHeight,
            deviceDpWeight = deviceDpWeight,
        )
    }.also {
        Log.d(TAG, "проинициализирован")
    }

    class Builder(
        private val context: Context,
        private val config: Config.Platform
    ) : AnalyticsPlatform.AnalyticsBuilder() {

        override fun build(): AnalyticsPlatform {
            val dependencyProvider = AnalyticsDependencyProvider(config.domain)
            return BemetricsPlatform(
                context = context,
                config = config,
                api = dependencyProvider.bemetricsApi
            )
        }
    }

    override suspend fun sendLog(event: String, params: Map<String, String>) {
        // Each map entry becomes one EventProperties, and an empty map gives an empty list.
        val paramsDecor = params.map {
            EventProperties(
                value = it.value,
                key = it.key
            )
        }
        val allEvents = listOf(
            eventsHolder.copy(
                event = event,
                defaultMetaInfo = paramsDecor,
                timestamp = System.currentTimeMillis()
            )
        )
        // Not awaited, so sendLog returns as soon as the job is launched.
        coroutineScope.launch {
            Log.d(TAG, "отправка ивента = $event с параметрами = $params")
            api.sendEvents(allEvents)
        }
    }

    companion object {
        internal const val EVENT_END_POINT: String = "/receiver/api/v2/events"
        internal const val TAG = "BridgeAnalytics-Bemetrics"
    }
}
