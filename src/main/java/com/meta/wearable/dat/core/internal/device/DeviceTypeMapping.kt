/*
 * Translates ACDC's integer device type into the SDK's DeviceType, one case per known model. Any
 * value not listed gives UNKNOWN instead of failing.
 */
package com.meta.wearable.dat.core.internal.device

import com.meta.wearable.acdc.sdk.api.DeviceTypeRegistry
import com.meta.wearable.dat.core.types.DeviceType

/** The SDK's device type for an ACDC [DeviceTypeRegistry] value. */
internal fun @receiver:DeviceTypeRegistry Int.mapAcdcDeviceTypeToInternal(): DeviceType =
    when (this) {
      DeviceTypeRegistry.RAYBAN_META -> DeviceType.RAYBAN_META
      DeviceTypeRegistry.RAYBAN_META_GEN2 -> DeviceType.RAYBAN_META_GEN2
      DeviceTypeRegistry.RAYBAN_META_OPTICS -> DeviceType.RAYBAN_META_OPTICS
      DeviceTypeRegistry.META_RAYBAN_DISPLAY -> DeviceType.META_RAYBAN_DISPLAY
      DeviceTypeRegistry.META_GLASSES -> DeviceType.META_GLASSES
      DeviceTypeRegistry.OAKLEY_META_HSTN -> DeviceType.OAKLEY_META_HSTN
      DeviceTypeRegistry.OAKLEY_META_VANGUARD -> DeviceType.OAKLEY_META_VANGUARD
      else -> DeviceType.UNKNOWN
    }
