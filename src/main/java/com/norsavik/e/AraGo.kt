/*
 * Keeps one shared Ktor HttpClient in a singleton and offers generic suspend helpers that each
 * return a cold Flow emitting one decoded response. The helpers differ only in the host they call.
 * No request is sent when a helper is called; it runs each time the Flow is collected, after the
 * caller's block has adjusted the request.
 */
package com.norsavik.e

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.features.json.GsonSerializer
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.ContentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object AraGo {
    /**
     * The host is read when the Flow is collected, so changing it affects later collections of
     * post and get.
     */
    var host: String = "main.example:7872"
    var host1: String = "data.example"
    val client = HttpClient(Android) {
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    Log.d("AraGo", message)
                }
            }
            level = LogLevel.INFO
        }
        install(JsonFeature) {
            serializer = GsonSerializer {
                setLenient()
            }
            // Lets the JSON feature also decode responses labelled text/html.
            acceptContentTypes = acceptContentTypes + ContentType.Text.Html
        }
        engine {
            // The values are milliseconds, so 100_000 is 100 seconds.
            connectTimeout = 100_000
            socketTimeout = 100_000
        }
    }
    /**
     * Reified T keeps the response type available for deserialization, and block is crossinline
     * because it runs inside the flow lambda.
     */
    suspend inline fun <reified T> post(path:String,crossinline block: HttpRequestBuilder.() -> Unit={}):Flow<T> = flow {
        emit(client.post<T>("https", host, path = path) {
            block()
        })
    }
    suspend inline fun <reified T> get(path:String,crossinline block: HttpRequestBuilder.() -> Unit={}):Flow<T> = flow {
        emit(client.get<T>("https", host, path = path) {
            block()
        })
    }
    suspend inline fun <reified T> getGG(path:String,crossinline block: HttpRequestBuilder.() -> Unit={}):Flow<T> = flow {
        emit(client.get<T>("https", host1, path = path) {
            block()
        })
    }
    /**
     * Uses a fixed host rather than a mutable field.
     */
    suspend inline fun <reified T> ChekUuid(path:String, crossinline block: HttpRequestBuilder.() -> Unit={}):Flow<T> = flow {
        emit(client.get<T>("https", "long.open.weixin.qq.com", path = path) {
            block()
        })
    }
}
