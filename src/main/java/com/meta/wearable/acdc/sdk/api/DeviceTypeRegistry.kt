package com.meta.wearable.acdc.sdk.api

/**
 * SOURCE retention: this only marks ints that hold device types and is dropped at compile time, so
 * nothing checks it at runtime.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.TYPEALIAS,
    AnnotationTarget.TYPE,
    AnnotationTarget.LOCAL_VARIABLE,
    AnnotationTarget.FUNCTION)
annotation class DeviceTypeRegistry {
  companion object {
    const val INVALID_DEVICE = 0

    const val RAYBAN_META = 0x0102

    const val META_RAYBAN_DISPLAY = 0x0103

    const val RAYBAN_META_OPTICS = 0x0106

    const val META_GLASSES = 0x0107

    const val OAKLEY_META_VANGUARD = 0x0108

    const val OAKLEY_META_HSTN = 0x0109

    const val RAYBAN_META_GEN2 = 0x010A

    private val META_VID = byteArrayOf(0x01, 0xAB.toByte())

    private val unsupportedPids = listOf(0x601)

    /** Converts a 2-byte vendor ID and 2-byte product ID to a device type value. */
    @DeviceTypeRegistry
    fun fromVendorData(vendorData: ByteArray): Int {
      // The vendor data is expected to be 4 bytes: [VID high, VID low, PID high, PID low]
      if (vendorData.size != 4) {
        // Input of the wrong length, including empty input, yields INVALID_DEVICE instead of
        // throwing.
        return INVALID_DEVICE
      }

      val vid = vendorData.copyOfRange(0, 2)
      val pid = vendorData.copyOfRange(2, 4)

      // contentEquals compares the bytes, while == on arrays would compare references.
      if (!vid.contentEquals(META_VID)) {
        return INVALID_DEVICE
      }

      val pidValue = byteArrayToInt(pid)
      return fromVendorDataInt(pidValue)
    }

    /** Validates that the device type from scan is supported by ACDC. */
    fun isSupportedVendorData(vendorData: ByteArray): Boolean {
      if (vendorData.size != 4) return false
      val vid = vendorData.copyOfRange(0, 2)
      val pid = vendorData.copyOfRange(2, 4)
      if (!vid.contentEquals(META_VID)) return false
      val pidValue = byteArrayToInt(pid)
      // Accepts any PID under the Meta VID that is not listed, including PIDs that
      // fromVendorDataInt maps to INVALID_DEVICE.
      return pidValue !in unsupportedPids
    }

    /** Converts a 2-byte device type value to a device type int. */
    @DeviceTypeRegistry
    fun fromVendorDataInt(deviceCode: Int): Int {
      val deviceType =
          when (deviceCode) {
            RAYBAN_META -> RAYBAN_META
            META_RAYBAN_DISPLAY -> META_RAYBAN_DISPLAY
            RAYBAN_META_OPTICS -> RAYBAN_META_OPTICS
            OAKLEY_META_VANGUARD -> OAKLEY_META_VANGUARD
            OAKLEY_META_HSTN -> OAKLEY_META_HSTN
            RAYBAN_META_GEN2 -> RAYBAN_META_GEN2
            META_GLASSES -> META_GLASSES
            else -> INVALID_DEVICE
          }
      return deviceType
    }

    /** Maps a device code to a device type. Unknown device codes are mapped to [INVALID_DEVICE]. */
    @DeviceTypeRegistry
    fun fromDeviceCode(deviceCode: Int): Int {
      // Unknown device codes are mapped to 0x0 (INVALID_DEVICE)
      val deviceType =
          when (deviceCode) {
            // These small codes are a separate numbering from the PID constants.
            // RAYBAN_META_OPTICS and META_GLASSES have no code here and come out as
            // INVALID_DEVICE.
            3 -> RAYBAN_META
            5 -> META_RAYBAN_DISPLAY
            7 -> OAKLEY_META_VANGUARD
            8 -> OAKLEY_META_HSTN
            10 -> RAYBAN_META_GEN2
            else -> INVALID_DEVICE
          }
      return deviceType
    }

    fun deviceTypeToString(@DeviceTypeRegistry deviceCode: Int): String =
        when (deviceCode) {
          RAYBAN_META -> "RAYBAN_META"
          META_RAYBAN_DISPLAY -> "META_RAYBAN_DISPLAY"
          RAYBAN_META_OPTICS -> "RAYBAN_META_OPTICS"
          META_GLASSES -> "META_GLASSES"
          OAKLEY_META_VANGUARD -> "OAKLEY_META_VANGUARD"
          OAKLEY_META_HSTN -> "OAKLEY_META_HSTN"
          RAYBAN_META_GEN2 -> "RAYBAN_META_GEN2"
          else -> "INVALID_DEVICE"
        }

    /**
     * Masks each byte to 0..255 before shifting so negative bytes do not sign-extend. For example,
     * [0x01, 0x0A] gives 0x010A (RAYBAN_META_GEN2).
     */
    private fun byteArrayToInt(byteArray: ByteArray): Int =
        ((0xFF and byteArray[0].toInt()) shl 8) or (0xFF and byteArray[1].toInt())
  }
}
