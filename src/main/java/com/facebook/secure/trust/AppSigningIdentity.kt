/*
 * Lists trusted signing identities, each with a set of lowercase hex SHA-256 certificate hashes.
 */
package com.facebook.secure.trust

import com.facebook.secure.signing.hash.CertificateHash

/**
 * Signing certificates this code trusts, by SHA-256 of the encoded certificate. COMPANION_APP is
 * the hash the companion stand-in in stubs/standin is signed to match; the real one is not here.
 */
enum class AppSigningIdentity(vararg hexHashes: String) {
  COMPANION_APP("21f617b82c4c9921d617404765fff927309bdf324bf22aad1dd4552cd296afc1");

  /**
   * Held as a set, so an identity may list several certificates.
   */
  val hashes: Set<String> = hexHashes.toSet()

  /**
   * Comparison is exact on the hex text, so listed hashes must be lowercase, as toHex produces.
   */
  fun matches(hash: CertificateHash?): Boolean = hash != null && hash.toHex() in hashes
}
