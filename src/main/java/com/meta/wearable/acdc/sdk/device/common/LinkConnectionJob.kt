/*
 * Runs one coroutine per link level that turns lease and permission changes into connect attempts.
 * Each attempt gets a socket and link from TcpSocketFactory, runs the StreamSecurer handshake,
 * attaches the link to the shared pipeline and stores it in setupResultFlow. That flow and the
 * level's mutex are the state shared with the device: whichever path clears the flow by
 * compareAndSet closes the socket and unlocks. LinkTypes supplies the setup holder and the
 * tolerant unlock these paths rely on.
 */
package com.meta.wearable.acdc.sdk.device.common

import com.facebook.wearable.airshield.securer.StreamSecurer
import com.facebook.wearable.connectivity.iolinks.IOStreamSecurer
import com.facebook.wearable.connectivity.iolinks.attachStreamSecurer
import com.facebook.wearable.connectivity.iolinks.securepipeline.StreamSecureIOLinkPipeline
import com.meta.wearable.acdc.sdk.analytics.api.ACDCEventLogger
import com.meta.wearable.acdc.sdk.api.ACDCReason
import com.meta.wearable.acdc.sdk.api.ACDCReasonType
import com.meta.wearable.acdc.sdk.api.ACDCSecureRegistrar
import com.meta.wearable.acdc.sdk.api.LinkState
import com.meta.wearable.acdc.sdk.api.LinkedDeviceMetadata
import com.meta.wearable.acdc.sdk.api.internal.ILinkSecurerForStreamFactory
import com.meta.wearable.acdc.sdk.log.ACDCLog
import com.meta.wearable.acdc.sdk.log.linkstate.LinkStateLogger
import com.meta.wearable.acdc.sdk.socketfactory.tcp.TcpSocketFactory
import com.meta.wearable.acdc.sdk.state.AllowedToConnectEvent
import com.meta.wearable.acdc.sdk.state.TransportEvent
import com.meta.wearable.acdc.sdk.store.ACDCStore
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Keeps one link level up while it is leased and allowed: connects, secures the stream with the
 * device's key, attaches the link to the pipeline and publishes it in [setupResultFlow]. The link
 * level's [mutex] is held from connecting until the link is torn down (by this job when the lease
 * ends or the link drops while not main, or by the device when it fails as the main link), so a
 * new attempt never overlaps the old link. Failed attempts are retried after [retryDelayMs].
 */
internal class LinkConnectionJob(
    private val tag: String,
    private val metadata: LinkedDeviceMetadata,
    private val linkState: LinkState,
    private val index: Int,
    eventFlow: Flow<TransportEvent>,
    activeLeaseFlow: Flow<Boolean>,
    scope: CoroutineScope,
    private val store: ACDCStore,
    private val streamSecurer: StreamSecurer,
    registrar: ACDCSecureRegistrar,
    private val mutex: Mutex,
    mainLink: AtomicReference<LinkState>,
    private val pipeline: StreamSecureIOLinkPipeline,
    onConnectionFailure: AtomicReference<(ACDCReason) -> Unit>,
    private val setupResultFlow: MutableStateFlow<LinkSetupResult?>,
    private val onLinkStateChanged: (LinkStateWithReason) -> LinkStateWithReason,
    private val socketFactory: TcpSocketFactory,
    private val retryDelayMs: ((attempt: Int) -> Long)?,
    allowedToConnect:
        (LinkState, Flow<TransportEvent>, Flow<Boolean>) -> Flow<
                Triple<AllowedToConnectEvent, Boolean, ACDCReason>>,
    linkStateLogger: LinkStateLogger,
    eventLogger: ACDCEventLogger,
    linkSecurerForStreamFactory: ILinkSecurerForStreamFactory?,
) {
  /**
   * Log tag combining the device tag and this level, for example "dev-LOW".
   */
  private val tagged = "$tag-$linkState"

  /**
   * set replaces whatever handler the shared reference held, so the newest job's handler is the
   * one invoked.
   */
  init {
    // The device calls this when this level failed as the main link, before it closes the socket.
    onConnectionFailure.set { reason -> ACDCLog.w(tagged, "Main link failed: $reason") }
  }

  /**
   * Started at construction. Example: a lease with permission gives connect true and starts
   * keepLinkUp. If permission turns NOT_ALLOWED, connect turns false, collectLatest cancels
   * keepLinkUp, and nothing starts again until connect is true once more.
   */
  private val job =
      scope.launch {
        // collectLatest cancels the running attempt whenever the lease, permission or endpoint
        // changes; the cancelled attempt tears its link down.
        // Only a change of whether to connect, or of the reason (which names the endpoint),
        // restarts the link; a change from unsure to sure alone does not.
        allowedToConnect(linkState, eventFlow, activeLeaseFlow)
            .map { (allowed, hasLease, reason) ->
              Triple(hasLease && allowed != AllowedToConnectEvent.NOT_ALLOWED, allowed, reason)
            }
            .distinctUntilChangedBy { (connect, _, reason) -> connect to reason }
            .collectLatest { (connect, allowed, reason) -> if (connect) keepLinkUp(allowed, reason) }
      }

  /**
   * Cancelling the collector cancels keepLinkUp, whose finally block closes a link this job still
   * owns.
   */
  fun dispose() {
    job.cancel()
  }

  /**
   * Loops forever; only cancellation, from collectLatest or dispose(), ends it.
   */
  private suspend fun keepLinkUp(allowed: AllowedToConnectEvent, reason: ACDCReason) {
    // Counts consecutive failures for the backoff; reset to 0 once a link is up.
    var attempt = 0
    while (true) {
      // Suspends while an earlier link at this level is still held; the lock stays held for the
      // whole life of a successful link.
      mutex.lock()
      // pending is set as soon as the socket exists, so the failure and cancellation paths can
      // close it. published records whether setupResultFlow holds the setup, which decides who
      // tears it down.
      var pending: LinkSetupResult? = null
      var published = false
      try {
        onLinkStateChanged(
            LinkStateWithReason(
                if (allowed == AllowedToConnectEvent.ALLOWED) LinkState.CONNECTING
                else LinkState.CONNECTING_UNSURE,
                reason,
            ))
        // Connect, handshake and stream setup all block, so they run on the IO dispatcher.
        withContext(Dispatchers.IO) {
          val setup = socketFactory.connect().also { pending = it }
          // A 5 s read timeout bounds the handshake, so a silent peer fails this attempt; setting
          // it back to 0 afterwards lets an idle link wait indefinitely.
          setup.socket.soTimeout = HANDSHAKE_TIMEOUT_MS
          streamSecurer.handshake(setup.link.inputStream, setup.link.outputStream)
          setup.socket.soTimeout = 0
          setup.link.attachStreamSecurer(securerFor(streamSecurer))
        }
        // Not null: withContext returned, so the also call above ran.
        val setup = pending!!
        // The pipeline reports an IOException on this link through dropped().
        pipeline.attach(setup.link) { dropped(setup, it) }
        // From here, teardown belongs to whichever path clears the flow first.
        setupResultFlow.value = setup
        published = true
        attempt = 0
        ACDCLog.i(tagged, "Link up to ${metadata.deviceName}")
        // Up until it is torn down: by dropped() below or by the device's main-link failure path.
        setupResultFlow.first { it !== setup }
        // After a drop, the reconnect waits one step: min(500 × 1, 5000) = 500 ms.
        attempt = 1
      } catch (e: CancellationException) {
        // Rethrown so cancellation reaches collectLatest; the finally block still runs first.
        throw e
      } catch (e: Exception) {
        // Refused keys and broken handshakes end this attempt like a failed connect.
        pending?.socket?.close()
        // Released before the backoff delay, so a failed attempt does not hold the level.
        mutex.unlockSafely()
        // Example: a third failure in a row makes attempt 3 and a 1500 ms delay. index selects
        // this level's code from FAILURE_CODES, so it must be 0, 1 or 2.
        attempt++
        onLinkStateChanged(
            LinkStateWithReason(
                LinkState.DISCONNECTED,
                ACDCReason(FAILURE_CODES[index], "$linkState link failed: ${e.message}", ACDCReasonType.UNSURE),
            ))
      } finally {
        // Cancelled (lease gone, device disposed): this job tears its own link down.
        val setup = pending
        // No socket was made, so only the lock needs releasing.
        if (setup == null) {
          mutex.unlockSafely()
        } else if (!published || setupResultFlow.compareAndSet(setup, null)) {
          pipeline.detach(setup.link)
          setup.socket.close()
          mutex.unlockSafely()
        }
      }
      // retryDelayMs, when given, replaces the linear backoff of 500 ms per attempt, which reaches
      // its 5000 ms cap at the tenth attempt.
      delay(retryDelayMs?.invoke(attempt) ?: minOf(RETRY_STEP_MS * attempt, RETRY_MAX_MS))
    }
  }

  /** A link that dies while it is not the main link only ends this level. */
  private fun dropped(setup: LinkSetupResult, cause: IOException) {
    // Only the path whose compareAndSet clears this setup closes the socket and unlocks, so each
    // link is torn down once.
    if (setupResultFlow.compareAndSet(setup, null)) {
      ACDCLog.i(tagged, "Secondary link dropped: ${cause.message}")
      setup.socket.close()
      mutex.unlockSafely()
    }
  }

  /**
   * Adapts StreamSecurer's frame calls to the IOStreamSecurer interface the link expects.
   */
  private fun securerFor(securer: StreamSecurer) =
      object : IOStreamSecurer {
        override fun write(output: OutputStream, frame: ByteBuffer) =
            securer.writeFrame(output, frame)

        override fun read(input: InputStream): ByteBuffer? = securer.readFrame(input)
      }

  private companion object {
    /** The IOException reason codes of the LOW, MEDIUM and HIGH links. */
    val FAILURE_CODES = intArrayOf(1008, 1004, 1024)
    /**
     * Milliseconds; used as the socket read timeout during the handshake only.
     */
    const val HANDSHAKE_TIMEOUT_MS = 5_000
    /**
     * Backoff step and cap, in milliseconds.
     */
    const val RETRY_STEP_MS = 500L
    const val RETRY_MAX_MS = 5_000L
  }
}
