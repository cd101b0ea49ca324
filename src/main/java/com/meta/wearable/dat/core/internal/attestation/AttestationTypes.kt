package com.meta.wearable.dat.core.internal.attestation

/** The session id sent with a challenge request; null before the server has issued one. */
internal data class AttestationSession(val attestationSessionId: String?)

/** The server's challenge and the session id to send next time. */
internal data class AttestationChallenge(val challenge: String, val attestationSessionId: String)

/** The session id and the attested key's certificate chain (Base64 DER, one per line). */
internal data class AttestationResult(val sessionId: String, val certChain: String)
