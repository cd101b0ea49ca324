/*
 * Holds the small types shared by link setup, and the tolerant unlock that several teardown paths
 * call on one level's mutex.
 */
package com.meta.wearable.acdc.sdk.device.common

import com.facebook.wearable.connectivity.iolinks.IOLink
import com.meta.wearable.acdc.sdk.api.ACDCReason
import com.meta.wearable.acdc.sdk.api.LinkState
import java.net.Socket
import kotlinx.coroutines.sync.Mutex

/** A link that is up and secured: its socket and the link carrying frames over it. */
internal class LinkSetupResult(val socket: Socket, val link: IOLink)

/**
 * The value onLinkStateChanged receives and returns.
 */
data class LinkStateWithReason(val state: LinkState, val reason: ACDCReason)

/** Unlocks a mutex that may already be free, as teardown paths cannot know who released it. */
fun Mutex.unlockSafely() {
  try {
    // isLocked and unlock can race with another path's unlock, so the resulting
    // IllegalStateException is swallowed.
    if (isLocked) unlock()
  } catch (e: IllegalStateException) {
    // Released by another path in between.
  }
}
