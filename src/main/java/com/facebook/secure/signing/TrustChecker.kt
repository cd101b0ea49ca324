package com.facebook.secure.signing

import com.facebook.secure.signing.hash.CertificateHash
import com.facebook.secure.trust.AppSigningIdentity

/**
 * A null hash is never trusted, since matches needs a non-null hash.
 */
object TrustChecker {
  /** Trusted when the certificate belongs to one of the known signing identities. */
  @JvmStatic
  fun isTrusted(hash: CertificateHash?): Boolean = AppSigningIdentity.values().any { it.matches(hash) }
}
