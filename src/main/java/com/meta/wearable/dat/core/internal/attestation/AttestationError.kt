package com.meta.wearable.dat.core.internal.attestation

/** Why no attestation could be produced. */
internal enum class AttestationError {
  TOKEN_NOT_CONFIGURED,
  NETWORK_ERROR,
  UNEXPECTED_ERROR,
  HTTP_REQUEST_FAILED,
  EMPTY_RESPONSE_BODY,
  CHALLENGE_NOT_FOUND,
  ATTESTATION_CERTIFICATE_NOT_GENERATED,
}
