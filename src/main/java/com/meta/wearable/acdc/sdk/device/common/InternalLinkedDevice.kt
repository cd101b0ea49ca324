/*
 * Adds to LinkedDevice what only the manager uses: the manifest key, forced transport drops, final
 * disposal and a diagnostic dump.
 */
package com.meta.wearable.acdc.sdk.device.common

import com.facebook.wearable.airshield.security.PublicKey
import com.meta.wearable.acdc.sdk.api.ACDCReason
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import java.io.PrintWriter

/** What the manager needs of a device beyond the public [LinkedDevice]. */
internal interface InternalLinkedDevice : LinkedDevice {
  /** The device's key from the manifest; links are secured against it. */
  val devicePublicKey: PublicKey

  /** Releases every lease on [transportType] (0/1/2), dropping that link; false if none. */
  fun forceDropTransport(transportType: Int): Boolean

  /** Tears the device down for good (state REMOVED); false if it already was. */
  fun dispose(reason: ACDCReason): Boolean

  /**
   * Writes this device's diagnostic text to writer.
   */
  fun dump(writer: PrintWriter)
}
