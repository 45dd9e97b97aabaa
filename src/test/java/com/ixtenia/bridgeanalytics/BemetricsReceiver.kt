package com.ixtenia.bridgeanalytics

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// loopback-сервер bemetrics: принимает POST с событиями; у каждого класса тестов свой процесс,
// так как BridgeAnalytics - синглтон
@RunWith(RobolectricTestRunner::class)
abstract class BemetricsReceiver {
    private val posts = LinkedBlockingQueue<Pair<String, JsonArray>>()
    /**
     * Port 0 takes a free port, so test processes running side by side don't clash; domain reads
     * the one chosen.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every path lands here, so tests check it. A body that is not a JSON array throws before
        // add and is never queued.
        createContext("/") { exchange ->
            posts.add(exchange.requestURI.path to
                JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonArray)
            // Length -1 sends an empty reply body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }

    val domain = "http://127.0.0.1:${server.address.port}"

    fun config(vararg platforms: String) = """{"platforms":[${platforms.joinToString(",") {
        """{"name":"$it","key":"$it-key","domain":"$domain"}"""
    }}]}"""

    // следующий POST: путь и события
    fun nextPost(): Pair<String, JsonArray> = posts.poll(10, TimeUnit.SECONDS) ?: error("no events came")

    // имена событий следующих count запросов, по алфавиту: платформы шлют их параллельно
    fun nextEvents(count: Int) = (1..count).map { nextPost().second[0].asJsonObject["event"].asString }.sorted()

    // пришло ли что-то ещё за полсекунды
    fun nothingMore() = posts.poll(500, TimeUnit.MILLISECONDS) == null

    /**
     * Runs after each test and frees the port.
     */
    @After
    fun stopServer() = server.stop(0)
}
