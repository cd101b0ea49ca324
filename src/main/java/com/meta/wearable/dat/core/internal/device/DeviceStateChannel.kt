/*
 * Implemented by DeviceStateChannelImpl: subscribe starts the pushes and close stops them.
 */
package com.meta.wearable.dat.core.internal.device

/** A subscription to the device state the glasses push (battery, charging, don, hinge). */
internal interface DeviceStateChannel {
  fun subscribe()

  fun close()
}
