/*
 * Declares the callbacks through which lease creation and release events reach the host.
 */
package com.meta.wearable.acdc.sdk.analytics.api

/** Lets the host app take the SDK's events into its own metrics. */
interface ACDCEventLogger {
  fun logLinkLeaseCreated(event: ACDCLinkConnectionEvent)

  fun logLinkLeaseReleased(event: ACDCLinkConnectionEvent)
}
