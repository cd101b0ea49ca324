// Stands in for the AirShield security library's public key: a JCA EC P-256 public key.
package com.facebook.wearable.airshield.security

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec

/** Public key compared by its encoding, so it works as a map key. */
class PublicKey(val jcaKey: java.security.PublicKey) {
  /** X.509 encoding, as sent over the binder and kept in the stores. */
  fun toByteArray(): ByteArray = jcaKey.encoded

  override fun equals(other: Any?): Boolean =
      other is PublicKey && other.toByteArray().contentEquals(toByteArray())

  override fun hashCode(): Int = toByteArray().contentHashCode()

  companion object {
    const val ALGORITHM = "EC"

    /** Throws IllegalArgumentException when [bytes] are not an encoded key. */
    @JvmStatic
    fun fromBytes(bytes: ByteArray): PublicKey =
        try {
          PublicKey(KeyFactory.getInstance(ALGORITHM).generatePublic(X509EncodedKeySpec(bytes)))
        } catch (e: java.security.GeneralSecurityException) {
          throw IllegalArgumentException("Not an encoded public key", e)
        }
  }
}
