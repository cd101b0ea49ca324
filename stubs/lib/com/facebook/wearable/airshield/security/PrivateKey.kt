// Stands in for the AirShield security library's private key: a JCA EC P-256 key pair.
package com.facebook.wearable.airshield.security

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec

/** JCA cannot derive an EC public key from the private one, so the pair is kept together. */
class PrivateKey(val keyPair: KeyPair) {
  fun recoverPublicKey(): PublicKey = PublicKey(keyPair.public)

  /** Length-prefixed PKCS#8 private part followed by the X.509 public part. */
  fun toByteArray(): ByteArray {
    val priv = keyPair.private.encoded
    val pub = keyPair.public.encoded
    return ByteBuffer.allocate(4 + priv.size + pub.size).putInt(priv.size).put(priv).put(pub).array()
  }

  companion object {
    @JvmStatic
    fun generate(): PrivateKey =
        PrivateKey(
            KeyPairGenerator.getInstance(PublicKey.ALGORITHM)
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair())

    /** Throws IllegalArgumentException when [bytes] were not made by [toByteArray]. */
    @JvmStatic
    fun fromBytes(bytes: ByteArray): PrivateKey =
        try {
          val buffer = ByteBuffer.wrap(bytes)
          val priv = ByteArray(buffer.int).also { buffer.get(it) }
          val pub = ByteArray(buffer.remaining()).also { buffer.get(it) }
          val factory = KeyFactory.getInstance(PublicKey.ALGORITHM)
          PrivateKey(
              KeyPair(PublicKey.fromBytes(pub).jcaKey, factory.generatePrivate(PKCS8EncodedKeySpec(priv))))
        } catch (e: Exception) {
          throw IllegalArgumentException("Not an encoded private key", e)
        }
  }
}
