// Stand-in for the Torvenor backend, which can't be had here: an HTTP server on 127.0.0.1 at a free port that
// knows its clients, checks the bearer token ("client_id:client_secret" in Base64) and the KYC type, and answers
// the requester's details as JSON, or a refusal with its status and message. Compiled with the tests. Calls made
// before start() wait in the socket's queue, as on a backend that is slow to answer.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

class TorvenorBackendStub(private val clients: List<Client>) : AutoCloseable {
    /** A client of the backend; one with no requester on file gets an empty answer. */
    class Client(val id: String, val secret: String, val requesterName: String?, val kycTypes: Set<String>)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/requester-details") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val (status, body) = answer(exchange.requestHeaders.getFirst("Authorization"), query["kyc_type"])
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    private fun answer(authorization: String?, kycType: String?): Pair<Int, String> {
        val credentials = authorization?.removePrefix("Bearer ")
            ?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }
        val client = clients.find { "${it.id}:${it.secret}" == credentials }
            ?: return 401 to refusal("Invalid client credentials")
        if (kycType !in client.kycTypes) return 403 to refusal("KYC type $kycType is not allowed for ${client.id}")
        val requester = client.requesterName ?: return 204 to ""
        return 200 to JSONObject().put("client_id", client.id).put("requester_name", requester)
            .put("kyc_type", kycType).toString()
    }

    private fun refusal(message: String) = JSONObject().put("message", message).toString()

    override fun close() = server.stop(0)
}
