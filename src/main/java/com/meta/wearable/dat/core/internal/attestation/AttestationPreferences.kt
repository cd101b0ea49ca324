/*
 * Keeps the attestation session id in a private shared-preferences file, so each challenge request
 * can send the id that the previous response returned.
 */
package com.meta.wearable.dat.core.internal.attestation

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** Manages the persistent storage of the attestation session id. */
internal class AttestationPreferences(private val context: Context) {

  /**
   * The file is opened on first access, and NONE mode does not synchronize concurrent first
   * accesses.
   */
  private val sharedPreferences: SharedPreferences by lazy(LazyThreadSafetyMode.NONE) {
    context.getSharedPreferences("attestation_preferences", Context.MODE_PRIVATE)
  }

  /**
   * Returns null until a session id has been saved.
   */
  fun getSessionId(): String? {
    return sharedPreferences.getString(ATTESTATION_SESSION_KEY, null)
  }

  fun saveSessionId(attestationSessionId: String) {
    sharedPreferences.edit { putString(ATTESTATION_SESSION_KEY, attestationSessionId) }
  }

  companion object {
    private const val ATTESTATION_SESSION_KEY: String = "attestation_session_id"
  }
}
