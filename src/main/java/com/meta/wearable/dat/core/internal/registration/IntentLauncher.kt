/*
 * Contract for building, not launching, the companion app's registration or unregistration intent.
 */
package com.meta.wearable.dat.core.internal.registration

import android.app.Activity
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.RegistrationError

/** Builds the intent that asks the companion app to register or unregister this app. */
internal interface IntentLauncher {
  /**
   * The nullable details may be missing; the result is either RegistrationData or a
   * RegistrationError, such as a missing companion app.
   */
  fun buildRegistrationIntent(
      activity: Activity,
      register: Boolean,
      packageName: String,
      applicationName: String,
      metaAppId: String?,
      publicKeySha: String?,
      attestationSessionId: String?,
      attestationCertChain: String?,
      linkingFlowId: String?,
      usesTools: Boolean,
  ): DatResult<RegistrationData, RegistrationError>
}
