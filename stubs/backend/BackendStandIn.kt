// Stand-in for the maker's backend servers, which can't be had here: api.dialer.example,
// api.callcheck.example, api.voip-dialer.example and api.dialer-backend.example. One small HTTP
// server on 127.0.0.1 with only the endpoints the app calls, answering from state those calls
// share in memory. Tests and the start point the app's https URLs at it with [redirectHttps].
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object BackendStandIn {
    /** The hosts whose https URLs [redirectHttps] sends here. */
    val HOSTS = setOf("api.dialer.example", "api.callcheck.example", "api.voip-dialer.example", "api.dialer-backend.example")

    data class Event(val number: String, val at: Long, val code: String)

    /** Whitelist / blacklist entries: number (last 10 digits) to type, e.g. AW or DB. */
    val lists = ConcurrentHashMap<String, String>()
    /** Ring timeouts (R) and blocked checks (B), served by /call_status_since. */
    val events = CopyOnWriteArrayList<Event>()
    /** Bodies received on /log_upload. */
    val uploads = CopyOnWriteArrayList<String>()
    /** The last in-call state reported on /in_call, null before any report. */
    @Volatile var inCall: Boolean? = null
    /** What /user_settings and /dnd_exempt_list answer. */
    @Volatile var userSettings = JSONObject()
    @Volatile var exemptList = JSONArray()

    private var server: HttpServer? = null
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Starts the server once and returns its port. */
    @Synchronized
    fun start(): Int {
        server?.let { return it.address.port }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, it.toString()) } }
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        System.setProperty("backend.port", s.address.port.toString())
        return s.address.port
    }

    fun reset() {
        lists.clear(); events.clear(); uploads.clear(); inCall = null
        userSettings = JSONObject(); exemptList = JSONArray()
    }

    private fun key(number: String) = number.filter { it.isDigit() }.takeLast(10)

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) return reply(ex, 401, "no token")
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val number = key(q["number"] ?: "")
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /number_status" -> reply(ex, 200, JSONObject().put("exists", lists.containsKey(number)).put("type", lists[number] ?: "").toString())
            "POST /add" -> { lists[number] = q["type"] ?: "AW"; reply(ex, 200, "ok") }
            "DELETE /remove" -> { lists.remove(number); reply(ex, 200, "ok") }
            "GET /check" -> {
                val type = lists[number]
                val status = when (type) { null -> "Unknown"; "DB", "B" -> "B"; else -> type }
                if (status == "B") events += Event(number, System.currentTimeMillis(), "B")
                reply(ex, 200, status)
            }
            "POST /ring_timeout" -> { events += Event(number, System.currentTimeMillis(), "R"); reply(ex, 200, "ok") }
            "POST /in_call" -> { inCall = q["in_call"] == "true"; reply(ex, 200, "ok") }
            "GET /call_status_since" -> {
                val since = q["since"]?.let { synchronized(utc) { utc.parse(it)?.time } } ?: 0L
                val arr = JSONArray()
                events.filter { it.at >= since }.forEach {
                    arr.put(JSONObject().put("number", it.number).put("timestamp", synchronized(utc) { utc.format(Date(it.at)) }).put("code", it.code))
                }
                reply(ex, 200, JSONObject().put("entries", arr).toString())
            }
            "GET /user_settings" -> reply(ex, 200, userSettings.toString())
            "GET /dnd_exempt_list" -> reply(ex, 200, exemptList.toString())
            "POST /log_upload" -> { uploads += ex.requestBody.readBytes().toString(Charsets.UTF_8); reply(ex, 200, "ok") }
            else -> reply(ex, 404, "not found")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /**
     * Sends https://<one of HOSTS>/<path> to this server on 127.0.0.1, once per JVM; other https
     * hosts get an IOException, as there is no network here.
     */
    fun redirectHttps() {
        if (System.getProperty("backend.redirect") != null) return
        System.setProperty("backend.redirect", "on")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    val port = System.getProperty("backend.port")
                    if (u.host !in HOSTS || port == null) throw IOException("no network to ${u.host}")
                    return URL("http", "127.0.0.1", port.toInt(), u.file).openConnection()
                }
            }
        }
    }
}
