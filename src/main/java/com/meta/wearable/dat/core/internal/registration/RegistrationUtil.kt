/*
 * Derives a hex SHA-256 fingerprint of the registrar's app public key, returning null when either
 * is absent or when reading it throws.
 */
package com.meta.wearable.dat.core.internal.registration

import com.facebook.debug.log.BLog
import com.meta.wearable.acdc.sdk.api.ACDCSecureRegistrar
import java.security.MessageDigest

internal object RegistrationUtil {
  private const val TAG = "DAT:CORE:RegistrationUtil"

  /**
   * SHA-256 of the app's link-layer public key, in lowercase hex, so the companion app can tell
   * which key it is asked to trust. Null without a registrar or a key.
   */
  fun computePublicKeySha(registrar: ACDCSecureRegistrar?): String? =
      try {
        // Each byte becomes two hex digits, so a byte of -1 gives ff and a 32-byte digest gives a
        // 64-character string.
        registrar?.appPublicKey?.toByteArray()?.let { key ->
          MessageDigest.getInstance("SHA-256").digest(key).joinToString("") { "%02x".format(it) }
        }
      } catch (e: Exception) {
        // The key comes from the app's key store; without it registration goes on unkeyed.
        BLog.w(TAG, "No app public key: ${e.message}")
        null
      }
}
