// Stand-in for the identification server, for tests and tries on this machine: it listens on
// 127.0.0.1 and judges each POST /verify from the request alone. A client with three failures in
// a row is blocked for 600 s (122 with the seconds left); no photo: 21; a mean luma under 40: 20;
// the device lying flat (|z| > |y|): 3; else 1 with a fresh one-time code.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

class VerificationServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val failures = mutableMapOf<String, Int>()
    private val blockedUntil = mutableMapOf<String, Long>()
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/verify") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().readText())
            val answer = synchronized(this) { verify(request) }
            val body = JSONObject().put("code", answer.first).put("details", answer.second).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun verify(request: JSONObject): Pair<Int, String> {
        val client = request.optString("client_id")
        val left = (blockedUntil[client] ?: 0L) - System.currentTimeMillis()
        if (left > 0) return 122 to ((left + 999) / 1000).toString()
        val photo = android.util.Base64.decode(request.optString("photo"), android.util.Base64.DEFAULT)
        val pixels = minOf(photo.size, request.optInt("width") * request.optInt("height"))
        val sensor = request.optJSONArray("sensor")
        val code = when {
            pixels <= 0 -> 21
            (0 until pixels).sumOf { photo[it].toLong() and 0xFF } < 40L * pixels -> 20
            sensor != null && Math.abs(sensor.optDouble(2)) > Math.abs(sensor.optDouble(1)) -> 3
            else -> 1
        }
        if (code == 1) {
            failures.remove(client)
            return code to UUID.randomUUID().toString()
        }
        val count = (failures[client] ?: 0) + 1
        failures[client] = count
        if (count >= 3) {
            failures.remove(client)
            blockedUntil[client] = System.currentTimeMillis() + 600_000
        }
        return code to ""
    }
}
