/*
 * Posts the stored attestation session id as JSON, with a bearer token, to the configured endpoint
 * and turns the reply into an AttestationChallenge or an AttestationError. requestChallenge builds
 * the call and runs it on the injected dispatcher, because execute blocks. It then hands the
 * response to parseResponse, which checks the status, then the body, then the challenge.
 * Exceptions come back as NETWORK_ERROR or UNEXPECTED_ERROR rather than being thrown.
 */
package com.meta.wearable.dat.core.internal.attestation

import com.facebook.wearable.common.concurrency.coroutines.WearableDispatchers
import com.meta.wearable.dat.core.internal.configuration.DatConfiguration
import com.meta.wearable.dat.core.types.DatResult
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Client for the attestation challenge endpoint using OkHttp. */
internal class HttpAttestationClient(
    private val configuration: DatConfiguration,
    private val coroutineDispatcher: CoroutineDispatcher = WearableDispatchers.io()
) : AttestationClient {
  private val client: OkHttpClient = createHttpClient()

  override suspend fun requestChallenge(
      request: AttestationSession
  ): DatResult<AttestationChallenge, AttestationError> =
      withContext(coroutineDispatcher) {
        try {
          val token = configuration.thirdPartyWdcClientToken
          // A blank token fails at once, before any network call.
          if (token.isBlank()) {
              return@withContext DatResult.failure(AttestationError.TOKEN_NOT_CONFIGURED)
          }

          val jsonMediaType = "application/json; charset=utf-8".toMediaType()
          val json = JSONObject().apply {
            // org.json removes a key whose value is null, so when no id is stored the body is just
            // {}.
            put("attestation_session_id", request.attestationSessionId)
          }
          val requestBody = json.toString().toRequestBody(jsonMediaType)

          val httpRequest =
              Request.Builder()
                  .url(configuration.attestationEndpointUrl)
                  .post(requestBody)
                  .addHeader("Content-Type", "application/json")
                  .addHeader("Authorization", "Bearer ${configuration.thirdPartyWdcClientToken}")
                  .build()

          // use closes the response once parseResponse has read it.
          client.newCall(httpRequest).execute().use { response -> parseResponse(response) }
        } catch (exception: IOException) {
          DatResult.failure(AttestationError.NETWORK_ERROR, exception)
        } catch (exception: Exception) {
          // This also catches JSONException from a body that is not a valid JSON object.
          DatResult.failure(AttestationError.UNEXPECTED_ERROR, exception)
        }
      }

  private fun parseResponse(response: Response): DatResult<AttestationChallenge, AttestationError> {
    if (!response.isSuccessful) {
      return DatResult.failure(
          AttestationError.HTTP_REQUEST_FAILED,
          IllegalStateException("HTTP status code: ${response.code}"),
      )
    }

    // A body can be read only once; here it is consumed and closed.
    val body = response.body?.use { it.string() }
    if (body.isNullOrBlank()) {
      return DatResult.failure(AttestationError.EMPTY_RESPONSE_BODY)
    }

    val jsonObject = JSONObject(body)
    // optString gives an empty string for a missing key, so only a missing or blank challenge
    // fails; an absent session id becomes "" and is still returned.
    val challenge = jsonObject.optString("challenge")
    val attestationSessionId = jsonObject.optString("attestation_session_id")
    return if (challenge.isNotBlank()) {
      DatResult.success(
          AttestationChallenge(
              challenge = challenge,
              attestationSessionId = attestationSessionId,
          )
      )
    } else {
      DatResult.failure(AttestationError.CHALLENGE_NOT_FOUND)
    }
  }

  companion object {
    /**
     * A connect may take up to 5 s and each read or write up to 3 s; failed connections are
     * retried.
     */
    fun createHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
  }
}
