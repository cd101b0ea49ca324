/*
 * Contract for fetching an attestation challenge for a session, reporting failures as
 * AttestationError.
 */
package com.meta.wearable.dat.core.internal.attestation

import com.meta.wearable.dat.core.types.DatResult

internal interface AttestationClient {
  suspend fun requestChallenge(
      request: AttestationSession
  ): DatResult<AttestationChallenge, AttestationError>
}
