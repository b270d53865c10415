/*
 * STAND-IN for the remote chat-completions translation service: a small local HTTPS server (JDK
 * HttpsServer, certificate from stubs/test/translation-server.p12 for "localhost") that follows
 * TranslationApi's request and reply format. It cannot translate: each text comes back marked
 * with the target language named in the system prompt, e.g. "[English] text". A request without
 * the expected Bearer key gets HTTP 401. trustingSocketFactory() gives clients an SSL factory that
 * trusts this certificate.
 */
package com.example.comiclab.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class TranslationServer(private val key: String) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base address to put into the translation settings. */
    val address: String get() = "https://localhost:${server.address.port}/v1"

    init {
        server.httpsConfigurator = HttpsConfigurator(context(keyManagers = true))
        server.createContext("/v1/chat/completions") { exchange ->
            val reply = if (exchange.requestMethod != "POST" ||
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $key"
            ) {
                401 to "{\"error\":\"unauthorized\"}"
            } else {
                val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val messages = request.getJSONArray("messages")
                val language = Regex("Translate manga dialogue to (.+?)\\. ")
                    .find(messages.getJSONObject(0).getString("content"))?.groupValues?.get(1) ?: "?"
                val input = JSONArray(messages.getJSONObject(1).getString("content"))
                val output = JSONArray()
                for (index in 0 until input.length()) {
                    val item = input.getJSONObject(index)
                    output.put(JSONObject().put("id", item.getInt("id")).put("text", "[$language] ${item.getString("text")}"))
                }
                200 to JSONObject().put(
                    "choices",
                    JSONArray().put(
                        JSONObject().put("finish_reason", "stop")
                            .put("message", JSONObject().put("role", "assistant").put("content", output.toString())),
                    ),
                ).toString()
            }
            val bytes = reply.second.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        private const val PASSWORD = "stubpass"

        private fun context(keyManagers: Boolean): SSLContext {
            val store = KeyStore.getInstance("PKCS12")
            File("stubs/test/translation-server.p12").inputStream().use { store.load(it, PASSWORD.toCharArray()) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(store, PASSWORD.toCharArray()) }
            return SSLContext.getInstance("TLS").apply {
                init(if (keyManagers) keys.keyManagers else null, trust.trustManagers, null)
            }
        }

        /** An SSL socket factory that trusts the server's certificate. */
        fun trustingSocketFactory(): SSLSocketFactory = context(keyManagers = false).socketFactory
    }
}
