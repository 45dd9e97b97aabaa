/*
 * Keeps one analytics client built from a JSON config and publishes whether the module is ready as
 * a state flow. init parses the config, builds a MultiplatformLogSender from it, sets status to
 * Ready or Failed, and then sends an "app_start_sys" event when a client exists. getInstance and
 * enableSystemEvents need an earlier successful init, or they throw IllegalStateException.
 */
package com.ixtenia.bridgeanalytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.ixtenia.bridgeanalytics.domain.BridgeAnalyticsStatus
import com.ixtenia.bridgeanalytics.utils.json_reader.ConfigParser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.reflect.KClass

// точка входа в модуль
// реализуется синглтоном
object BridgeAnalytics {

    private const val TAG = "BridgeAnalytics"

    /**
     * Stays null until an init succeeds; a later failing init does not clear a client built
     * earlier.
     */
    private var _instance: BridgeAnalyticsClient? = null

    /**
     * Starts as Starting, and only init moves it to Ready or Failed, so collectors see the result
     * of the latest init.
     */
    private val _status = MutableStateFlow<BridgeAnalyticsStatus>(BridgeAnalyticsStatus.Starting)
    public val status = _status.asStateFlow()

    // получаем инстанс для взаимодействия с модулем
    fun getInstance(): BridgeAnalyticsClient {
        return _instance
            ?: throw IllegalStateException("модуль не проинициализирован")
    }

    // инициализируем модуль
    fun init(context: Context, stringJson: String) {
        Log.d(TAG, "инициализация модуля (парсинг конфига)")
        // A null config logs, sets status Failed and returns; no start event is sent.
        ConfigParser.parseJson(stringJson).let { (parsedConfig, error) ->
            if (parsedConfig == null) {
                Log.d(TAG, "инициализация модуля (ошибка при получении конфига: ${error?.localizedMessage})")
                _status.value = BridgeAnalyticsStatus.Failed
                return
            }

            try {
                _instance = MultiplatformLogSender.create(context, parsedConfig)
                _status.value = BridgeAnalyticsStatus.Ready
            } catch (e: Exception) {
                _status.value = BridgeAnalyticsStatus.Failed
                Log.d(TAG, "инициализация модуля")
                e.printStackTrace()
            }
        }
        // This also runs after create has thrown, so if an earlier init succeeded, the start event
        // goes to that earlier client.
        _instance?.logEvent("app_start_sys")
    }

    // подключаем отслеживание системных событий жизненного цикла
    fun enableSystemEvents(application: Application, singleActivity: KClass<out Activity>) {
        val sharedPreferences = application.getSharedPreferences("system_events", Context.MODE_PRIVATE)
        // Because getInstance is called while the arguments are built, calling this before init
        // throws before any callback is registered.
        application.registerActivityLifecycleCallbacks(
            SystemEventsHandler(sharedPreferences, getInstance(), singleActivity)
        )
    }
}
