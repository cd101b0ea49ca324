package com.meta.wearable.dat.core.internal.version

import com.meta.wearable.dat.core.types.DeviceType

/** The versions this SDK needs from the devices it works with. */
object VersionData {
  /** Oldest version of the app on the glasses that a session accepts, compared part by part. */
  const val MIN_DWA_VERSION: String = "1.0.0"

  /**
   * Oldest firmware build per device type, compared as a number with the build in the device's
   * build string. A type that is not listed takes any build.
   */
  val FIRMWARE_VERSIONS: Map<DeviceType, String> =
      mapOf(
          DeviceType.RAYBAN_META to "1000",
          DeviceType.RAYBAN_META_GEN2 to "1000",
          DeviceType.RAYBAN_META_OPTICS to "1000",
          DeviceType.META_RAYBAN_DISPLAY to "1000",
          DeviceType.META_GLASSES to "1000",
          DeviceType.OAKLEY_META_HSTN to "1000",
          DeviceType.OAKLEY_META_VANGUARD to "1000",
      )
}
