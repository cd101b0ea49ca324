/*
 * Identifies a certificate by the SHA-256 of its encoded bytes; it is compared by content and
 * shown as lowercase hex, as AppSigningIdentity expects.
 */
package com.facebook.secure.signing.hash

import java.security.MessageDigest

/** SHA-256 of an encoded signing certificate, compared by value. */
class CertificateHash private constructor(private val hash: ByteArray) {
  /**
   * Two lowercase digits per byte, unsigned: 0x0a gives "0a" and -1 gives "ff".
   */
  fun toHex(): String = hash.joinToString("") { "%02x".format(it) }

  /**
   * Arrays are compared by content, not by identity, so two hashes of the same certificate are
   * equal.
   */
  override fun equals(other: Any?): Boolean = other is CertificateHash && other.hash.contentEquals(hash)

  override fun hashCode(): Int = hash.contentHashCode()

  override fun toString(): String = "CertificateHash(${toHex()})"

  companion object {
    @JvmStatic
    fun fromBytes(encodedCertificate: ByteArray): CertificateHash =
        CertificateHash(MessageDigest.getInstance("SHA-256").digest(encodedCertificate))
  }
}
