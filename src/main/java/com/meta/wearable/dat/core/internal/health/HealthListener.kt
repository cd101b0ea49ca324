/*
 * Callback contract for device health: implementers must handle critical thermal and peak-power
 * readings, while the forced-shutdown hook is optional.
 */
package com.meta.wearable.dat.core.internal.health

import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.ThermalLevel
import com.meta.wearable.dat.dwa.protos.SessionEndReason

/** Told by DeviceHealthManager when a device becomes critical or ends sessions itself. */
internal interface HealthListener {
  fun onHealthCritical(
      deviceId: DeviceIdentifier,
      thermalLevel: ThermalLevel,
      peakPowerLevel: PeakPowerLevel,
  )

  /**
   * The empty default body lets listeners ignore shutdowns.
   */
  fun onForcedShutdown(deviceId: DeviceIdentifier, reason: SessionEndReason) {}
}
