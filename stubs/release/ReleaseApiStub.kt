/*
 * Stand-in for the remote release feed that GitHubReleaseApi reads: a local HTTPS server on port
 * 443 of this machine answering GET /repos/<owner>/<repo>/releases/latest with a JSON release
 * whose tag_name the caller chooses. Runs resolve the feed's host name to this machine through
 * stubs/hosts (-Djdk.net.hosts.file) and trust stubs/tls/stub-server.p12 (-Djavax.net.ssl.trustStore).
 */
package com.example.comiclab.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ReleaseApiStub(tag: String, port: Int = 443) : AutoCloseable {
    @Volatile var tag: String = tag
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(serverTlsContext())
        createContext("/repos/") { exchange ->
            val found = exchange.requestMethod == "GET" && exchange.requestURI.path.endsWith("/releases/latest")
            val body = if (found) """{"tag_name":"${this@ReleaseApiStub.tag}"}""" else """{"message":"Not Found"}"""
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (found) 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** The TLS identity every HTTPS stand-in in stubs/ serves. */
        fun serverTlsContext(): SSLContext {
            val keyStore = KeyStore.getInstance("PKCS12")
            File("stubs/tls/stub-server.p12").inputStream().use { keyStore.load(it, "changeit".toCharArray()) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, "changeit".toCharArray())
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}
