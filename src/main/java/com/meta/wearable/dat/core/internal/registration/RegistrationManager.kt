/*
 * Contract for the registration flow: state as a StateFlow, errors as a separate stream,
 * askRegistration to start a flow from an activity, and setRegistration to record a new state with
 * an optional error.
 */
package com.meta.wearable.dat.core.internal.registration

import android.app.Activity
import com.meta.wearable.dat.core.types.RegistrationError
import com.meta.wearable.dat.core.types.RegistrationState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Registration of this app with the companion app, as WearablesImpl drives it. */
internal interface RegistrationManager {
  /**
   * The current registration state, readable at once and observable.
   */
  val registrationState: StateFlow<RegistrationState>

  val registrationErrorStream: Flow<RegistrationError>

  fun isDevMode(): Boolean

  /** Starts registration when [register] is true, unregistration otherwise. */
  fun askRegistration(activity: Activity, register: Boolean)

  /** Ends the manager's watching; the SDK's reset calls it. */
  fun stop()

  // The default lives here because an override cannot declare one.
  fun setRegistration(registrationState: RegistrationState, error: RegistrationError? = null)
}
