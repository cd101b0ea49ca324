/*
 * Session lifecycle states from IDLE to STOPPED, with SessionState as an alias.
 */
package com.meta.wearable.dat.core.session

enum class DeviceSessionState {
  IDLE,
  STARTING,
  STARTED,
  PAUSED,
  STOPPING,
  STOPPED,
}

/** The state a session handle reports: the same states as [DeviceSessionState]. */
typealias SessionState = DeviceSessionState
