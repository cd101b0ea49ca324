/*
 * Wraps createLinkLease and records, per device stable id, the name of the latest caller in a
 * concurrent map. Each new lease overwrites the previous caller, and evict drops the entry.
 */
package com.meta.wearable.dat.core.internal.device

import com.facebook.debug.log.BLog
import com.meta.wearable.acdc.sdk.api.LeaseState
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.dat.core.types.DeviceIdentifier
import java.util.concurrent.ConcurrentHashMap

/**
 * Takes link leases on behalf of named callers and remembers, per device, which caller took the
 * last one, so a link error can be traced to it.
 */
internal object LeaseAuditTracker {
  private const val TAG = "DAT:CORE:LeaseAuditTracker"
  private val latestCallers = ConcurrentHashMap<DeviceIdentifier, String>()

  fun trackedCreateLinkLease(
      device: LinkedDevice,
      targetState: Int,
      attribution: Int,
      caller: String,
      leaseStateCallback: (LeaseState) -> Unit,
  ): Subscription {
    val identifier = DeviceIdentifier(device.metadata.deviceStableId)
    // Recorded before the lease is requested, so the caller is known even if createLinkLease
    // throws.
    latestCallers[identifier] = caller
    BLog.d(TAG, "$caller leases link $targetState of $identifier")
    return device.createLinkLease(targetState, attribution, leaseStateCallback)
  }

  fun latestCallerFor(identifier: DeviceIdentifier): String? = latestCallers[identifier]

  /**
   * After eviction, latestCallerFor returns null for this device until its next lease.
   */
  fun evict(identifier: DeviceIdentifier) {
    latestCallers.remove(identifier)
  }
}
