/*
 * Names each way attestation can fail as a DatError constant that carries no extra data.
 */
package com.meta.wearable.dat.core.internal.attestation

import com.meta.wearable.dat.core.types.DatError

/** Why no attestation could be produced. */
internal enum class AttestationError : DatError {
  TOKEN_NOT_CONFIGURED,
  NETWORK_ERROR,
  UNEXPECTED_ERROR,
  HTTP_REQUEST_FAILED,
  EMPTY_RESPONSE_BODY,
  CHALLENGE_NOT_FOUND,
  ATTESTATION_CERTIFICATE_NOT_GENERATED,
}
