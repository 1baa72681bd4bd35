/*
 * STAND-IN FOR THE LICENCE SERVER. This is not the licence server: it grants nothing. It answers
 * every request of com.example.license.LicenseManager's protocol with a refusal in that protocol
 * (no trial, no activation, no update), so the app's own refusal paths can run on this machine.
 * Tests start it in-process on a free port of 127.0.0.1 and point the JVM system property
 * `license.server.url` at it; README.md ("Licence-server stand-in") says how to start it by hand.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class LicenseServerStub(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/license.php"

    init {
        server.createContext("/") { exchange ->
            val request = exchange.requestBody.bufferedReader().use { it.readText() }
            val reply = answer(field(request, "action"), field(request, "app_version")).toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
    }

    fun start(): LicenseServerStub = apply { server.start() }
    fun stop() = server.stop(0)

    companion object {
        const val TRIAL_REFUSED = "Trial refused: this stand-in licence server starts no trials."
        const val ACTIVATION_REFUSED = "License key refused: this stand-in licence server activates no keys."
        const val VERIFY_REFUSED = "No activation is bound to this device on the stand-in licence server."

        private fun field(json: String, name: String) =
            Regex("\"$name\"\\s*:\\s*\"([^\"\\\\]*)\"").find(json)?.groupValues?.get(1)

        // "No update" is the version the client already runs.
        private fun answer(action: String?, version: String?) = when (action) {
            "trial" -> """{"success":false,"trial_active":false,"days_left":0,"message":"$TRIAL_REFUSED"}"""
            "activate" -> """{"success":false,"status":"UNBOUND","message":"$ACTIVATION_REFUSED"}"""
            "verify" -> """{"success":false,"status":"UNBOUND","message":"$VERIFY_REFUSED"}"""
            "deactivate" -> """{"success":false,"message":"$VERIFY_REFUSED"}"""
            "check_update" -> """{"success":true,"latest_version":"${version ?: ""}","message":"No update available."}"""
            else -> """{"success":false,"message":"Unknown action."}"""
        }
    }
}

fun main(args: Array<String>) {
    val stub = LicenseServerStub(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Licence-server stand-in listening on ${stub.url}")
}
