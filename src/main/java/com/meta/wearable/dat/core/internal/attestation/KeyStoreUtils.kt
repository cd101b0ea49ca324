/*
 * Creates a fresh EC signing key in the Android Keystore whose attestation certificate carries the
 * server challenge. It returns that key's certificate chain as Base64 lines, with the key's own
 * certificate first.
 */
package com.meta.wearable.dat.core.internal.attestation

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.debug.log.BLog
import java.security.KeyPairGenerator
import java.security.KeyStore
import kotlin.text.Charsets

internal class KeyStoreUtils(context: Context) {
  /**
   * The Android Keystore must be loaded with a null parameter before any alias lookup.
   */
  private val keyStore: KeyStore =
      KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  fun generateAttestationKey(challenge: String): String {
    try {
      // Only one key is kept under the alias; the old one is removed so that the new chain is
      // bound to this challenge.
      if (keyStore.containsAlias(ATTESTATION_KEY_ALIAS)) {
        keyStore.deleteEntry(ATTESTATION_KEY_ALIAS)
      }

      val keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
      val parameterSpec =
          KeyGenParameterSpec.Builder(
                  ATTESTATION_KEY_ALIAS,
                  KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
              )
              .apply {
                setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                // The challenge's UTF-8 bytes are embedded in the attestation certificate.
                setAttestationChallenge(challenge.toByteArray(Charsets.UTF_8))
              }
              .build()

      keyPairGenerator.initialize(parameterSpec)
      // The returned pair goes unused; the key is stored under the alias and its chain is read
      // back below.
      keyPairGenerator.generateKeyPair()

      // One Base64-encoded certificate per line
      return keyStore
          .getCertificateChain(ATTESTATION_KEY_ALIAS)
          .joinToString(separator = "\n") { certificate ->
            Base64.encodeToString(certificate.encoded, Base64.NO_WRAP)
          }
    } catch (e: Exception) {
      BLog.e(TAG, "Failed to generate attestation key", e)
      // Rethrown after logging; AttestationManager turns it into
      // ATTESTATION_CERTIFICATE_NOT_GENERATED.
      throw e
    }
  }

  private companion object {
    private const val ATTESTATION_KEY_ALIAS: String = "attestation_key"
    private const val TAG: String = "KeyStoreUtils"
  }
}
