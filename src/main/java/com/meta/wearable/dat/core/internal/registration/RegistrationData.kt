/*
 * Sealed result of building a registration intent: an intent to start, or a singleton meaning
 * nothing is left to do.
 */
package com.meta.wearable.dat.core.internal.registration

import android.content.Intent

/** What the intent launcher decided: an intent to launch, or nothing left to do. */
internal sealed class RegistrationData {
  data class LaunchIntent(val intent: Intent) : RegistrationData()

  object AlreadyHandled : RegistrationData()
}
