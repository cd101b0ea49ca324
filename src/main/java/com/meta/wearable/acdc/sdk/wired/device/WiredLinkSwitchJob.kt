/*
 * Merges each level's setup result and lease flag into one choice of main link and applies it
 * under a lock. A coroutine started at construction collects the merged flow and passes each
 * choice to select. select switches the pipeline, updates the shared mainLink and reports through
 * onLinkStateChanged. quitLinkManager forces the next choice to be applied again, and dispose
 * stops collecting.
 */
package com.meta.wearable.acdc.sdk.wired.device

import com.facebook.wearable.connectivity.iolinks.securepipeline.StreamSecureIOLinkPipeline
import com.facebook.wearable.datax.Connection
import com.meta.wearable.acdc.sdk.analytics.api.ACDCEventLogger
import com.meta.wearable.acdc.sdk.api.ACDCReason
import com.meta.wearable.acdc.sdk.api.ACDCReasonType
import com.meta.wearable.acdc.sdk.api.LinkState
import com.meta.wearable.acdc.sdk.api.LinkedDeviceMetadata
import com.meta.wearable.acdc.sdk.device.common.LinkSetupResult
import com.meta.wearable.acdc.sdk.device.common.LinkStateWithReason
import com.meta.wearable.acdc.sdk.log.ACDCLog
import com.meta.wearable.acdc.sdk.log.linkstate.LinkStateLogger
import com.meta.wearable.acdc.sdk.state.TransportEvent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Picks the main link of a wired device: the highest level whose link is up and still leased.
 * It switches the pipeline's output to it, sets [mainLink] and publishes the level. With no link
 * left it publishes DISCONNECTED and resets the connection, as its channels went with the links.
 * A lease that ends moves the output down before its job closes the link.
 */
internal class WiredLinkSwitchJob(
    private val tag: String,
    private val metadata: LinkedDeviceMetadata,
    lowSetupResultFlow: StateFlow<LinkSetupResult?>,
    lowEventFlow: Flow<TransportEvent>,
    lowActiveLeaseFlow: StateFlow<Boolean>,
    lowMutex: Mutex,
    mediumSetupResultFlow: StateFlow<LinkSetupResult?>,
    mediumEventFlow: Flow<TransportEvent>,
    mediumActiveLeaseFlow: StateFlow<Boolean>,
    mediumMutex: Mutex,
    highSetupResultFlow: StateFlow<LinkSetupResult?>,
    highEventFlow: Flow<TransportEvent>,
    highActiveLeaseFlow: StateFlow<Boolean>,
    highMutex: Mutex,
    private val mainLink: AtomicReference<LinkState>,
    private val pipeline: StreamSecureIOLinkPipeline,
    private val connection: Connection,
    scope: CoroutineScope,
    private val onLinkStateChanged: (LinkStateWithReason) -> LinkStateWithReason,
    linkStateLogger: LinkStateLogger,
    eventLogger: ACDCEventLogger,
    onFailure: (ACDCReason) -> Unit,
) {
  /**
   * lock and current are declared before job, so they are initialized before the collector can
   * call select.
   */
  private val lock = Any()
  /** The link now main; null after the link manager quit, so the next pick starts over. */
  private var current: LinkSetupResult? = null

  /**
   * A result counts only while its lease is active. An ended lease turns the level to null even
   * though the link is still set up.
   */
  private fun leased(results: StateFlow<LinkSetupResult?>, lease: StateFlow<Boolean>) =
      combine(results, lease) { result, active -> result.takeIf { active } }

  private val job =
      scope.launch {
        combine(
                leased(lowSetupResultFlow, lowActiveLeaseFlow),
                leased(mediumSetupResultFlow, mediumActiveLeaseFlow),
                leased(highSetupResultFlow, highActiveLeaseFlow),
            ) { low, medium, high ->
              when {
                // Levels are checked from highest to lowest. With LOW and MEDIUM up and leased and
                // HIGH null, MEDIUM is picked, and when MEDIUM's lease ends the next emission
                // picks LOW.
                high != null -> LinkState.HIGH to high
                medium != null -> LinkState.MEDIUM to medium
                low != null -> LinkState.LOW to low
                else -> null
              }
            }
            .collect { select(it) }
      }

  private fun select(best: Pair<LinkState, LinkSetupResult>?) {
    synchronized(lock) {
      if (best == null) {
        current = null
        // getAndSet makes the reset and the DISCONNECTED report happen once per loss. Further null
        // choices while already disconnected do nothing.
        if (mainLink.getAndSet(LinkState.DISCONNECTED) != LinkState.DISCONNECTED) {
          connection.reset()
          onLinkStateChanged(
              LinkStateWithReason(
                  LinkState.DISCONNECTED,
                  ACDCReason(1000, "$tag: no link is leased any more", ACDCReasonType.NORMAL),
              ))
        }
        return
      }
      val (level, result) = best
      // This is an identity check: a re-emission that carries the same result object, such as a
      // change on a lower level, neither switches the pipeline again nor reports a duplicate
      // state.
      if (current === result) return
      current = result
      // The pipeline is switched before mainLink and the listeners learn the new level.
      pipeline.switchTo(result.link)
      mainLink.set(level)
      ACDCLog.i(tag, "Main link of ${metadata.deviceName} is now $level")
      onLinkStateChanged(
          LinkStateWithReason(level, ACDCReason(1000, "$tag: main link is $level", ACDCReasonType.NORMAL)))
    }
  }

  /** The main link failed: forget it, so the next link that is up is picked afresh. */
  fun quitLinkManager() {
    // Clearing current defeats the identity check in select, so the next emission switches again
    // even to the same result.
    synchronized(lock) { current = null }
  }

  fun dispose() {
    // Cancelling stops further choices, and the pipeline and mainLink keep their last values.
    job.cancel()
  }
}
