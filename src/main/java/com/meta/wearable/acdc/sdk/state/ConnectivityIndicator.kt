/*
 * Keeps the latest Bluetooth reading in a StateFlow that collectors observe, and
 * onBluetoothEnabled is its only writer.
 */
package com.meta.wearable.acdc.sdk.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The phone's Bluetooth reachability as a transport event, which the manager feeds into every
 * device's LOW and MEDIUM link jobs. Unknown until the adapter is first read.
 */
class ConnectivityIndicator {
  private val _bluetooth = MutableStateFlow(TransportEvent.UNCERTAIN_CONNECTION)
  val bluetooth: StateFlow<TransportEvent> = _bluetooth.asStateFlow()

  /**
   * A wired device is reached over TCP whatever the radio does, so an adapter that is off or
   * missing leaves the links uncertain rather than impossible.
   */
  fun onBluetoothEnabled(enabled: Boolean?) {
    // Both false and null give UNCERTAIN_CONNECTION, so this never yields CONNECTION_IMPOSSIBLE.
    // Setting the same value again does not notify collectors, because StateFlow skips equal
    // values.
    _bluetooth.value =
        if (enabled == true) TransportEvent.CONNECTION_POSSIBLE
        else TransportEvent.UNCERTAIN_CONNECTION
  }
}
