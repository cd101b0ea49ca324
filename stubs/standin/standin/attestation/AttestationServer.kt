// Stands for the attestation server: a loopback HTTP server (okhttp MockWebServer) that answers
// each authorized POST with a fresh challenge and the caller's session id, issuing a new id to a
// caller that sends none or one it never issued.
package standin.attestation

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class AttestationServer(private val clientToken: String) : Closeable {
  /** The last challenge issued to each session id. */
  val challenges = ConcurrentHashMap<String, String>()
  private val server = MockWebServer()

  init {
    server.dispatcher =
        object : Dispatcher() {
          override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
    server.start(InetAddress.getLoopbackAddress(), 0)
  }

  /** What the app's attestation endpoint setting is to point at. */
  val url: String
    get() = server.url(PATH).toString()

  private fun answer(request: RecordedRequest): MockResponse {
    if (request.method != "POST" || request.path != PATH) return MockResponse().setResponseCode(404)
    if (request.getHeader("Authorization") != "Bearer $clientToken") {
      return MockResponse().setResponseCode(401)
    }
    val body =
        try {
          JsonParser.parseString(request.body.readUtf8()).asJsonObject
        } catch (e: Exception) {
          return MockResponse().setResponseCode(400)
        }
    val sent = body.get("attestation_session_id")?.takeUnless { it.isJsonNull }?.asString
    val sessionId = sent?.takeIf { challenges.containsKey(it) } ?: UUID.randomUUID().toString()
    val challenge =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
    challenges[sessionId] = challenge
    val reply =
        JsonObject().apply {
          addProperty("challenge", challenge)
          addProperty("attestation_session_id", sessionId)
        }
    return MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
  }

  override fun close() = server.shutdown()

  private companion object {
    private const val PATH = "/attestation/challenge"
  }
}
