/*
 * Declares a linked device: its metadata, datax connection and current link state, plus monitoring
 * of state changes and leases that hold a link level up until the returned subscription is
 * disposed.
 */
package com.meta.wearable.acdc.sdk.api

import com.facebook.wearable.datax.Connection

/** A device listed in the manifest, with its datax connection and link state. */
interface LinkedDevice {
  val metadata: LinkedDeviceMetadata

  val connection: Connection

  val state: LinkState

  /** The callback gets the current state at once, then every change. */
  fun monitorState(linkStateCallback: (LinkState, ACDCReason) -> Unit): Subscription

  /**
   * Asks for a link of at least [targetState] (0 = LOW, 1 = MEDIUM, 2 = HIGH) while the returned
   * subscription lives.
   */
  fun createLinkLease(
      targetState: Int,
      attribution: Int,
      leaseStateCallback: (LeaseState) -> Unit,
  ): Subscription
}
