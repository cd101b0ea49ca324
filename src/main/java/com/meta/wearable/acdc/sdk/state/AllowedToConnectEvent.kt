/*
 * Maps each transport event one to one onto a connect permission for link jobs.
 */
package com.meta.wearable.acdc.sdk.state

/** Whether a link job may try to connect; UNSURE attempts are reported as CONNECTING_UNSURE. */
enum class AllowedToConnectEvent {
  ALLOWED,
  ALLOWED_UNSURE,
  NOT_ALLOWED;

  companion object {
    /**
     * The when is exhaustive over the enum, so a new TransportEvent will not compile until it is
     * mapped here.
     */
    fun fromTransportEvent(event: TransportEvent): AllowedToConnectEvent =
        when (event) {
          TransportEvent.CONNECTION_POSSIBLE -> ALLOWED
          TransportEvent.UNCERTAIN_CONNECTION -> ALLOWED_UNSURE
          TransportEvent.CONNECTION_IMPOSSIBLE -> NOT_ALLOWED
        }
  }
}
