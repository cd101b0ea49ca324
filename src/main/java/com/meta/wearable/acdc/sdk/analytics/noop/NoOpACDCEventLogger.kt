/*
 * Implements the event logger with empty bodies, so every lease event passed to it is dropped and
 * nothing is recorded.
 */
package com.meta.wearable.acdc.sdk.analytics.noop

import com.meta.wearable.acdc.sdk.analytics.api.ACDCEventLogger
import com.meta.wearable.acdc.sdk.analytics.api.ACDCLinkConnectionEvent

/** For hosts that keep no metrics of link leases. */
class NoOpACDCEventLogger : ACDCEventLogger {
  override fun logLinkLeaseCreated(event: ACDCLinkConnectionEvent) {}

  override fun logLinkLeaseReleased(event: ACDCLinkConnectionEvent) {}
}
