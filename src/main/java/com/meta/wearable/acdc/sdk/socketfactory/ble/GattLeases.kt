/*
 * Wraps a linked device so that a LOW lease also starts a GATT PSM read alongside the lease. The
 * read runs in the scope the caller passes, and its outcome reaches only the state logger. The
 * lease itself always comes from the wrapped device, whatever happens to the read.
 */
package com.meta.wearable.acdc.sdk.socketfactory.ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.meta.wearable.acdc.sdk.api.LeaseState
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.device.common.InternalLinkedDevice
import com.meta.wearable.acdc.sdk.log.state.ACDCStateLogger
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The LOW level is a device's Bluetooth LE link (BleL2Cap): a LOW lease connects to the device's
 * GATT from the adapter the manager has at that moment and reads the L2CAP PSM the link is served
 * on. The wired device carries its LOW link over TCP, so the PSM is only logged and the gatt
 * closed; a read that fails is logged with its reason and leaves the lease as it is.
 */
internal class GattLeases(
    private val context: Context,
    private val adapter: () -> BluetoothAdapter?,
    private val stateLogger: ACDCStateLogger,
) {
  /**
   * Delegation forwards every member to device except createLinkLease and toString, so the wrapper
   * reports the same metadata, state and teardown as the device.
   */
  fun wrap(device: InternalLinkedDevice, bleAddress: String, scope: CoroutineScope): InternalLinkedDevice =
      object : InternalLinkedDevice by device {
        override fun createLinkLease(
            targetState: Int,
            attribution: Int,
            leaseStateCallback: (LeaseState) -> Unit,
        ): Subscription {
          // Target 0 is LOW; MEDIUM and HIGH leases go straight to the device with no GATT work.
          if (targetState == 0) {
            scope.launch {
              // The adapter is fetched at lease time, so a changed adapter is picked up; each read
              // is given a fresh random UUID.
              GattHandler(context, this, adapter(), bleAddress)
                  .readPsm(UUID.randomUUID())
                  .fold(
                      { (psm, gatt) ->
                        gatt.close()
                        stateLogger.logState("LOW: PSM $psm read over GATT from $bleAddress")
                      },
                      { stateLogger.logState("LOW: no PSM over GATT from $bleAddress: $it") })
            }
          }
          // Returned without waiting for the read, so the lease callback and the GATT read proceed
          // independently.
          return device.createLinkLease(targetState, attribution, leaseStateCallback)
        }

        // Lets logs name the wrapped device rather than the anonymous wrapper.
        override fun toString() = device.toString()
      }
}
