// Stand-in for the store's catalogue server (https://apps.acme.example), which can't be had here:
// a small HTTPS server from the JDK on 127.0.0.1 that serves a folder under the paths the app asks
// for (/v1/catalog.json, /v1/catalog.sig, /v1/apk/<package>/<versionCode>/<sha256>.apk,
// /v1/listing/<sha256>.<ext>). Runs point apps.acme.example at it with JVM settings (a hosts file
// and a trust store holding its certificate); see the README.
package catalogserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class CatalogServer(
    /** The folder whose files are served: a request for /v1/x is answered with root/v1/x. */
    val root: File,
    port: Int = 443,
    keystore: File = File(System.getProperty("catalog.tls.keystore", "target/tls/server.p12")),
    password: CharArray = System.getProperty("catalog.tls.password", "changeit").toCharArray(),
) : AutoCloseable {
    private val server: HttpsServer

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val file = File(root, exchange.requestURI.path)
        if (exchange.requestMethod != "GET" || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val body = file.readBytes()
        // Only the open-ended form "bytes=N-" is asked for by the app's resumed downloads.
        val from = exchange.requestHeaders.getFirst("Range")
            ?.let { Regex("^bytes=(\\d+)-$").matchEntire(it.trim()) }?.groupValues?.get(1)?.toLongOrNull()
        when {
            from == null -> send(exchange, 200, body)
            from >= body.size -> {
                exchange.responseHeaders.add("Content-Range", "bytes */${body.size}")
                exchange.sendResponseHeaders(416, -1)
            }
            else -> {
                exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                send(exchange, 206, body.copyOfRange(from.toInt(), body.size))
            }
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
