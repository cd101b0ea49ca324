/*
 * Contract for presence detection: start and stop bracket watching, the stream carries
 * availability, and checkForTargetDevices answers synchronously at any time.
 */
package com.meta.wearable.dat.core.internal.registration

import kotlinx.coroutines.flow.Flow

/** Tells whether glasses that the app could register for are around. */
internal interface DeviceDetectionProvider {
  val isStarted: Boolean

  /** Emits whenever the availability of target devices may have changed. */
  val deviceAvailabilityStream: Flow<Boolean>

  fun start()

  fun stop()

  /** Looks for target devices now, without waiting for the stream. */
  fun checkForTargetDevices(): Boolean
}
