/*
 * Chooses a device by reading the SDK's current device list and metadata at call time.
 */
package com.meta.wearable.dat.core.selectors

import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState

/**
 * Picks the first paired device whose link is up, at the moment of the call; none when no paired
 * device is connected.
 */
class AutoDeviceSelector : DeviceSelector {
  override fun activeDevice(): DeviceIdentifier? {
    val metadata = Wearables.devicesMetadata
    // List order decides ties, and a device without a metadata entry is skipped.
    return Wearables.devices.value.firstOrNull { metadata[it]?.value?.linkState == LinkState.CONNECTED }
  }
}
