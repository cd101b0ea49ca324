/*
 * Lists link states; the LOW, MEDIUM and HIGH order matches lease targets 0, 1 and 2.
 */
package com.meta.wearable.acdc.sdk.api

/** State of the link to a device; LOW, MEDIUM and HIGH name the best link that is up. */
enum class LinkState {
  DISCONNECTED,
  CONNECTING,
  CONNECTING_UNSURE,
  LOW,
  MEDIUM,
  HIGH,
  REMOVED,
}
