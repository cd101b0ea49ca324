/*
 * Contract for choosing which device a new session targets.
 */
package com.meta.wearable.dat.core.selectors

import com.meta.wearable.dat.core.types.DeviceIdentifier

/** Picks the device a new session talks to; null when there is none to pick. */
interface DeviceSelector {
  fun activeDevice(): DeviceIdentifier?
}
