/*
 * Tests AraGo's request helpers against local HTTPS echo servers that reply with a description of
 * each request they receive. Before any test runs, a class-level setup starts one server per base
 * address and stores the addresses in AraGo.host and AraGo.host1. Each test calls a helper, takes
 * the first element of the returned flow, and compares the decoded Echo with what the server
 * should have seen.
 */
package com.norsavik.e

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.ktor.client.features.ClientRequestException
import io.ktor.client.request.parameter
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AraGoTest {
    /**
     * The echoed request body is nested as body, so a POSTed Echo comes back inside the reply, or
     * null when nothing was sent.
     */
    data class Echo(val server: String, val method: String, val uri: String, val body: Echo?)

    companion object {
        fun echo(server: String) = HttpHandler { x ->
            val body = x.requestBody.readBytes().decodeToString().ifEmpty { "null" }
            val answer = "{server:'$server',method:'${x.requestMethod}',uri:'${x.requestURI}',body:$body}".toByteArray()
            x.responseHeaders.add("Content-Type", "text/html")
            // Only the exact path /404 answers with status 404, which is what notFound relies on.
            x.sendResponseHeaders(if (x.requestURI.path == "/404") 404 else 200, answer.size.toLong())
            x.responseBody.use { it.write(answer) }
        }

        /**
         * Port 0 lets the system pick a free port, so the result looks like localhost:51234.
         */
        fun serve(server: String, port: Int = 0) = "localhost:" + HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault()); createContext("/", echo(server)); start()
        }.address.port

        @BeforeClass @JvmStatic fun start() {
            AraGo.host = serve("main")
            AraGo.host1 = serve("data")
        }
    }

    @Test fun get() = runBlocking {
        assertEquals(Echo("main", "GET", "/a?x=1", null), AraGo.get<Echo>("/a") { parameter("x", 1) }.first())
        assertTrue(ShadowLog.getLogsForTag("AraGo").any { it.msg.contains("/a?x=1") })
    }

    @Test fun post() = runBlocking {
        val sent = Echo("app", "PUT", "/b", null)
        assertEquals(Echo("main", "POST", "/p", sent), AraGo.post<Echo>("/p") {
            contentType(ContentType.Application.Json)
            body = sent
        }.first())
        // The POSTed field value app must never appear in the logs.
        assertTrue(ShadowLog.getLogsForTag("AraGo").none { "app" in it.msg })
    }

    @Test fun getGG() = runBlocking {
        assertEquals("data", AraGo.getGG<Echo>("/g").first().server)
    }

    @Test fun notFound() {
        assertThrows(ClientRequestException::class.java) { runBlocking { AraGo.get<Echo>("/404").first() } }
    }

    @Test fun chekUuid() = runBlocking {
        // Binds the fixed port 443 and discards the returned address; the assertion expects
        // ChekUuid to reach this server.
        serve("sign-in", 443)
        assertEquals(Echo("sign-in", "GET", "/check?uuid=u7", null), AraGo.ChekUuid<Echo>("/check") { parameter("uuid", "u7") }.first())
    }
}
