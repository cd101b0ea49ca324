/*
 * This three-way input is what AllowedToConnectEvent.fromTransportEvent maps one to one.
 */
package com.meta.wearable.acdc.sdk.state

/** What the phone knows about whether a transport can reach the device now. */
enum class TransportEvent {
  CONNECTION_POSSIBLE,
  UNCERTAIN_CONNECTION,
  CONNECTION_IMPOSSIBLE,
}
