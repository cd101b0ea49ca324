/*
 * Value types that describe a paired device to the app: its id, name, link state, model, firmware
 * text, compatibility and thermal health. fromDeviceLinkState folds the lower layer's finer link
 * levels into the three-state LinkState that Device carries. A Device built from a name alone is
 * DISCONNECTED, of UNKNOWN type, with no firmware text and UNDEFINED compatibility.
 */
package com.meta.wearable.dat.core.types

import com.meta.wearable.acdc.sdk.api.LinkState as AcdcLinkState

/** Identifies one paired device across the SDK; it is the device's stable id. */
data class DeviceIdentifier(val identifier: String) {
  /**
   * Returns the bare id, so string templates and logs show the id itself rather than the
   * data-class form.
   */
  override fun toString(): String = identifier
}

/** What the SDK knows of a paired device. */
data class Device(
    val deviceName: String,
    val linkState: LinkState = LinkState.DISCONNECTED,
    val deviceType: DeviceType = DeviceType.UNKNOWN,
    val firmwareInfo: String? = null,
    val compatibility: DeviceCompatibility = DeviceCompatibility.UNDEFINED,
)

enum class DeviceType {
  UNKNOWN,
  RAYBAN_META,
  RAYBAN_META_GEN2,
  RAYBAN_META_OPTICS,
  META_RAYBAN_DISPLAY,
  META_GLASSES,
  OAKLEY_META_HSTN,
  OAKLEY_META_VANGUARD,
}

enum class DeviceCompatibility {
  UNDEFINED,
  COMPATIBLE,
  DEVICE_UPDATE_REQUIRED,
}

enum class LinkState {
  DISCONNECTED,
  CONNECTING,
  CONNECTED,
}

/** Any link level that is up counts as connected; a removed device counts as disconnected. */
fun fromDeviceLinkState(linkState: AcdcLinkState): LinkState =
    when (linkState) {
      // The when has no else branch and must cover every constant of the lower layer's enum, so a
      // constant added there stops compilation until it is mapped here.
      AcdcLinkState.LOW,
      AcdcLinkState.MEDIUM,
      AcdcLinkState.HIGH -> LinkState.CONNECTED
      AcdcLinkState.CONNECTING,
      AcdcLinkState.CONNECTING_UNSURE -> LinkState.CONNECTING
      AcdcLinkState.DISCONNECTED,
      AcdcLinkState.REMOVED -> LinkState.DISCONNECTED
    }

/**
 * Thermal level of a device, in rising order of severity. UNKNOWN comes first, so that a level not
 * yet reported never compares at or above CRITICAL.
 */
enum class ThermalLevel {
  UNKNOWN,
  NONE,
  LIGHT,
  MODERATE,
  SEVERE,
  CRITICAL,
  EMERGENCY,
  SHUTDOWN,
}

/** The health state of a device as the app sees it. */
data class DeviceState(val thermalLevel: ThermalLevel = ThermalLevel.UNKNOWN)
