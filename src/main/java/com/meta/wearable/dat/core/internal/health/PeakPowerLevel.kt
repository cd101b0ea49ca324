/*
 * Peak power states, with UNKNOWN first as the value before any report.
 */
package com.meta.wearable.dat.core.internal.health

/** Peak power budget state reported by the glasses; UNKNOWN until they report one. */
internal enum class PeakPowerLevel {
  UNKNOWN,
  NORMAL,
  CRITICAL,
  SHUTDOWN,
}
