// Stand-in for the web app's backend at https://webapp.example/api/… , a server that can't be had here.
// It serves HTTPS on 127.0.0.1:443 with the certificate in stubs/webapp.p12; stubs/hosts points
// webapp.example at this machine. Tests and the start run it in-process.
package stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Backend {
    /** The JSON answered at GET /api/splash: stubs/splash.json unless the caller sets other data. */
    @Volatile
    var splash: String = File("stubs/splash.json").readText()

    /** Push tokens recorded at POST /api/fcm-token, by the bearer token they came with. */
    val fcmTokens = ConcurrentHashMap<String, String>()

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "webapp".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(KeyStore.getInstance(File("stubs/webapp.p12"), password), password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val (status, body) = when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /api/splash" -> 200 to splash
            "POST /api/fcm-token" -> recordFcmToken(exchange)
            else -> 404 to """{"error":"not found"}"""
        }
        println("Backend stand-in: ${exchange.requestMethod} ${exchange.requestURI.path} -> $status")
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun recordFcmToken(exchange: HttpExchange): Pair<Int, String> {
        val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!authorization.startsWith("Bearer ") || authorization.length == "Bearer ".length) {
            return 401 to """{"error":"unauthorized"}"""
        }
        val body = exchange.requestBody.readBytes().decodeToString()
        val fcmToken = runCatching { JsonParser.parseString(body).asJsonObject.get("fcm_token").asString }.getOrNull()
            ?: return 400 to """{"error":"fcm_token is required"}"""
        fcmTokens[authorization.removePrefix("Bearer ")] = fcmToken
        return 200 to """{"status":"ok"}"""
    }
}
