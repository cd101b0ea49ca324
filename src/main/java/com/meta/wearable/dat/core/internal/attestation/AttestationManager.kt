package com.meta.wearable.dat.core.internal.attestation

import android.content.Context
import com.facebook.debug.log.BLog
import com.meta.wearable.dat.core.internal.configuration.DatConfiguration
import com.meta.wearable.dat.core.types.DatResult

/**
 * Manager for retrieving an attestation: it requests a challenge from the attestation endpoint
 * through the AttestationClient and generates an attested key pair for it, returning the key's
 * certificate chain.
 */
internal class AttestationManager(
    context: Context,
    datConfiguration: DatConfiguration,
    private val keyStore: KeyStoreUtils,
    private val client: AttestationClient,
    private val preferences: AttestationPreferences,
) {
  /**
   * Default wiring reads the configuration from the context unless one is passed in.
   */
  constructor(
      context: Context,
      datConfiguration: DatConfiguration = DatConfiguration.fromContext(context),
  ) : this(
      context,
      datConfiguration,
      KeyStoreUtils(context),
      HttpAttestationClient(datConfiguration),
      AttestationPreferences(context),
  )

  /**
   * Sends the stored session id, which is null before the first save, and attests a new key with
   * the returned challenge. A failed challenge request is returned unchanged.
   */
  suspend fun generateAttestation(): DatResult<AttestationResult, AttestationError> {
    val sessionId = preferences.getSessionId()
    return client.requestChallenge(AttestationSession(attestationSessionId = sessionId)).fold(
        ::handleChallenge,
        DatResult.Companion::failure,
    )
  }

  /**
   * The session id is saved before key generation, so it persists even when generating the key
   * fails.
   */
  private fun handleChallenge(
      data: AttestationChallenge
  ): DatResult<AttestationResult, AttestationError> {
    // Save the attestation session id for the next session
    preferences.saveSessionId(data.attestationSessionId)

    try {
      // Generate the attestation
      val certificateChain = keyStore.generateAttestationKey(data.challenge)
      return DatResult.success(AttestationResult(data.attestationSessionId, certificateChain))
    } catch (e: Exception) {
      // The exception is logged here and also attached to the returned failure.
      BLog.e(TAG, "Failed to generate the certificate chain", e)
      return DatResult.failure(AttestationError.ATTESTATION_CERTIFICATE_NOT_GENERATED, e)
    }
  }
  private companion object {
    private const val TAG: String = "AttestationManager"
  }
}
