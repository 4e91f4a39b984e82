// Stand-in for the storm-feed.example alerts feed, which can't be reached from here: an HTTPS
// server on 127.0.0.1:443 that answers GET /api/alerts with the JSON document in the alerts file
// it is given, read anew on each request, and 503 while that file is missing. Its certificate for
// storm-feed.example is in storm-feed.p12 beside it, which the JVM also trusts, and the hosts file
// beside it points storm-feed.example here (see the README).
package stormfeed

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StormFeed {
    private val password = "changeit".toCharArray()

    fun start(alerts: File): HttpsServer {
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/storm-feed/storm-feed.p12").inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/api/alerts") { exchange ->
                val body = alerts.takeIf { it.isFile }?.readBytes()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(if (body == null) 503 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
    }
}
