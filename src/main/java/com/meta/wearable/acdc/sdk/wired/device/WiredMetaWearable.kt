/*
 * Builds one wearable reached over local-host TCP sockets on three link tiers: LOW, MEDIUM and
 * HIGH. Each tier has a LinkConnectionJob, a lease flag, a setup-result flow and a mutex.
 * WiredLinkSwitchJob is given all of them plus the shared pipeline and `mainLink`. Callers open a
 * tier by taking link leases. The first lease on a tier sets its flag to true, and releasing the
 * last one sets it back to false. Reported link states pass through `setLatestLinkState`, which
 * filters them before they reach `linkStateFlow` and its monitors. Pipeline IO failures close the
 * current main tier's socket, reset the connection and unlock that tier's mutex.
 */
package com.meta.wearable.acdc.sdk.wired.device

import android.content.Context
import com.facebook.wearable.airshield.securer.StreamSecurer
import com.facebook.wearable.airshield.security.PublicKey
import com.facebook.wearable.connectivity.iolinks.api.TransportType
import com.facebook.wearable.connectivity.iolinks.securepipeline.StreamSecureIOLinkClosedRemotely
import com.facebook.wearable.connectivity.iolinks.securepipeline.StreamSecureIOLinkPipeline
import com.facebook.wearable.datax.Connection
import com.facebook.wearable.datax.util.IOScheduler
import com.meta.wearable.acdc.sdk.analytics.api.ACDCEventLogger
import com.meta.wearable.acdc.sdk.analytics.api.ACDCLinkConnectionEvent
import com.meta.wearable.acdc.sdk.api.ACDCReason
import com.meta.wearable.acdc.sdk.api.ACDCReasonType
import com.meta.wearable.acdc.sdk.api.ACDCSecureRegistrar
import com.meta.wearable.acdc.sdk.api.DeviceTypeRegistry
import com.meta.wearable.acdc.sdk.api.LeaseState
import com.meta.wearable.acdc.sdk.api.LinkState
import com.meta.wearable.acdc.sdk.api.LinkedDeviceMetadata
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.api.internal.ILinkSecurerForStreamFactory
import com.meta.wearable.acdc.sdk.api.internal.ISocketFactory
import com.meta.wearable.acdc.sdk.device.common.InternalLinkedDevice
import com.meta.wearable.acdc.sdk.device.common.LinkConnectionJob
import com.meta.wearable.acdc.sdk.device.common.LinkSetupResult
import com.meta.wearable.acdc.sdk.device.common.LinkStateWithReason
import com.meta.wearable.acdc.sdk.device.common.unlockSafely
import com.meta.wearable.acdc.sdk.log.ACDCLog
import com.meta.wearable.acdc.sdk.log.lease.LeaseLogger
import com.meta.wearable.acdc.sdk.log.linkstate.LinkStateLogger
import com.meta.wearable.acdc.sdk.socketfactory.tcp.TcpSocketFactory
import com.meta.wearable.acdc.sdk.state.AllowedToConnectEvent
import com.meta.wearable.acdc.sdk.state.TransportEvent
import com.meta.wearable.acdc.sdk.store.ACDCStore
import com.meta.wearable.acdc.sdk.subscription.ConcreteSubscription
import com.meta.wearable.acdc.sdk.subscription.LinkLease
import java.io.IOException
import java.io.PrintWriter
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Implements InternalLinkedDevice. `lowEventFlow` and `mediumEventFlow` come from the caller,
 * while the HIGH tier's event flow is created here. `addressPortFlow` supplies the local host
 * endpoint to all three socket factories and to the connection filters.
 */
internal class WiredMetaWearable(
    private val context: Context,
    private val deviceBleAddress: String,
    override val devicePublicKey: PublicKey,
    override val metadata: LinkedDeviceMetadata,
    lowEventFlow: MutableSharedFlow<TransportEvent>,
    mediumEventFlow: MutableSharedFlow<TransportEvent>,
    private val coroutineScope: CoroutineScope,
    store: ACDCStore,
    private val registrar: ACDCSecureRegistrar,
    socketFactory: ISocketFactory,
    private val leaseLogger: LeaseLogger,
    private val linkStateLogger: LinkStateLogger,
    private val eventLogger: ACDCEventLogger,
    private val addressPortFlow: MutableStateFlow<Pair<InetAddress, Int>>,
    private val streamSecurerFactory: () -> StreamSecurer,
    private val linkSecurerForStreamFactory: ILinkSecurerForStreamFactory? = null,
) : InternalLinkedDevice {
  companion object {
    private const val TAG_PREFIX = "WiredMetaWearable"
  }

  /**
   * Per-device log tag built from the BLE address, so logs from several devices can be told apart;
   * it is also the prefix of the pipeline name.
   */
  private val TAG = "$TAG_PREFIX-$deviceBleAddress"

  /**
   * Flips from false to true once, in `dispose`. After that, `createLinkLease`, `monitorState` and
   * `forceDropTransport` become no-ops.
   */
  private val disposed = AtomicBoolean(false)
  /**
   * Guards reads and writes of `latestLinkState` inside `setLatestLinkState`, so the check and the
   * emit happen as one step.
   */
  private val linkStateLock = Object()
  /**
   * Guards `stateMonitors`, which is changed both when a monitor starts and when its subscription
   * is disposed.
   */
  private val stateMonitorsLock = Object()
  /**
   * Guards `linkLeases` and the three lease flags. It also serializes `dispose`, lease creation
   * and release, and `forceDropTransport`.
   */
  private val linkLeaseLock = Object()

  /**
   * Starts as DISCONNECTED with reason code 1000. It is only replaced by a state different from
   * the current one, and never after REMOVED.
   */
  private var latestLinkState =
      LinkStateWithReason(
          LinkState.DISCONNECTED,
          ACDCReason(
              1000,
              "The initial link state upon MetaWearable creation in ACDC.",
              ACDCReasonType.NORMAL,
          ),
      )
  /**
   * Keeps a replay of 1, so each new monitor gets the current state at once. DROP_OLDEST means
   * `tryEmit` never has to wait for a slow collector.
   */
  private val linkStateFlow =
      MutableSharedFlow<LinkStateWithReason>(1, 1, BufferOverflow.DROP_OLDEST).apply {
        tryEmit(latestLinkState)
        linkStateLogger.logMainLinkState(latestLinkState.state, latestLinkState.reason)
      }

  /**
   * Collector jobs started by `monitorState`; each one is removed when its subscription is
   * disposed.
   */
  private val stateMonitors = mutableListOf<Job>()
  /**
   * Live leases keyed by a random UUID. More than one lease may target the same tier.
   */
  private val linkLeases = mutableMapOf<UUID, LinkLease>()

  /**
   * One secured pipeline shared by all three connection jobs, the switch job and `connection`. The
   * duplex IO scheduler is passed to it.
   */
  private val pipeline =
      StreamSecureIOLinkPipeline("$TAG: Pipeline", scheduler = IOScheduler.duplex())

  /**
   * The tier currently carrying the pipeline, or DISCONNECTED. It is shared with the jobs, and
   * `handleConnectionFailure` resets it atomically.
   */
  private val mainLink = AtomicReference(LinkState.DISCONNECTED)

  /**
   * Latest setup result per tier, null when none. `handleConnectionFailure` closes the held socket
   * and sets it back to null.
   */
  private val lowLinkSetupResultFlow = MutableStateFlow<LinkSetupResult?>(null)
  private val mediumLinkSetupResultFlow = MutableStateFlow<LinkSetupResult?>(null)
  private val highLinkSetupResultFlow = MutableStateFlow<LinkSetupResult?>(null)

  /**
   * True while at least one LOW lease exists. `createLinkLease` sets it and the lease release
   * callback clears it; the connection job and switch job read it.
   */
  private val activeLowLinkLeaseFlow = MutableStateFlow<Boolean>(false)
  private val activeMediumLinkLeaseFlow = MutableStateFlow<Boolean>(false)
  private val activeHighLinkLeaseFlow = MutableStateFlow<Boolean>(false)

  /**
   * Per-tier mutexes shared with the matching connection job and the switch job. They are unlocked
   * on `dispose` and for the failed tier in `handleConnectionFailure`.
   */
  private val lowConnectionMutex = Mutex()
  private val mediumConnectionMutex = Mutex()
  private val highConnectionMutex = Mutex()

  /**
   * HIGH tier events are produced inside this class rather than injected. The replay slot is
   * seeded with UNCERTAIN_CONNECTION, so the first collector sees that value before any real
   * event.
   */
  private val highEventFlow =
      MutableSharedFlow<TransportEvent>(1, 2, BufferOverflow.DROP_OLDEST).apply {
        tryEmit(TransportEvent.UNCERTAIN_CONNECTION)
      }

  /**
   * Failure callbacks held in references handed to each connection job. `handleConnectionFailure`
   * reads and invokes only the one for the tier that was main.
   */
  private val onLowConnectionFailure = AtomicReference<((ACDCReason) -> Unit)>()
  private val onMediumConnectionFailure = AtomicReference<((ACDCReason) -> Unit)>()
  private val onHighConnectionFailure = AtomicReference<((ACDCReason) -> Unit)>()

  /**
   * LOW tier job. It is given 0, the same value `createLinkLease` maps to
   * `activeLowLinkLeaseFlow`, and a socket factory tagged with the BleL2Cap transport type.
   */
  private val lowConnectionJob =
      LinkConnectionJob(
          TAG,
          metadata,
          LinkState.LOW,
          0,
          lowEventFlow,
          activeLowLinkLeaseFlow,
          coroutineScope,
          store,
          streamSecurerFactory(),
          registrar,
          lowConnectionMutex,
          mainLink,
          pipeline,
          onLowConnectionFailure,
          lowLinkSetupResultFlow,
          { onLinkStateChanged(it) },
          TcpSocketFactory(
              TAG,
              LinkState.LOW,
              TransportType.BleL2Cap,
              null,
              socketFactory,
              addressPortFlow,
              true,
          ),
          null,
          // The local host endpoint is combined in, so address changes re-evaluate the connection
          { _, events, activeLease ->
            combine(events, activeLease, addressPortFlow) { event, hasActiveLease, localHost ->
              Triple(
                  AllowedToConnectEvent.fromTransportEvent(event),
                  hasActiveLease,
                  ACDCReason(1000, "$TAG: local host is $localHost", ACDCReasonType.NORMAL),
              )
            }
          },
          linkStateLogger,
          eventLogger,
          linkSecurerForStreamFactory,
      )

  /**
   * MEDIUM tier job, given 1 to match lease target 1, with a BtcRfcomm-tagged socket factory.
   * Apart from the tier fields it is wired the same way as the LOW job.
   */
  private val mediumConnectionJob =
      LinkConnectionJob(
          TAG,
          metadata,
          LinkState.MEDIUM,
          1,
          mediumEventFlow,
          activeMediumLinkLeaseFlow,
          coroutineScope,
          store,
          streamSecurerFactory(),
          registrar,
          mediumConnectionMutex,
          mainLink,
          pipeline,
          onMediumConnectionFailure,
          mediumLinkSetupResultFlow,
          { onLinkStateChanged(it) },
          TcpSocketFactory(
              TAG,
              LinkState.MEDIUM,
              TransportType.BtcRfcomm,
              null,
              socketFactory,
              addressPortFlow,
              true,
          ),
          null,
          { _, events, activeLease ->
            combine(events, activeLease, addressPortFlow) { event, hasActiveLease, localHost ->
              Triple(
                  AllowedToConnectEvent.fromTransportEvent(event),
                  hasActiveLease,
                  ACDCReason(1000, "$TAG: local host is $localHost", ACDCReasonType.NORMAL),
              )
            }
          },
          linkStateLogger,
          eventLogger,
          linkSecurerForStreamFactory,
      )

  /**
   * HIGH tier job, given 2 to match lease target 2, with a WifiTcpIp-tagged factory. It reads
   * `highEventFlow`, so its events start from UNCERTAIN_CONNECTION.
   */
  private val highConnectionJob =
      LinkConnectionJob(
          TAG,
          metadata,
          LinkState.HIGH,
          2,
          highEventFlow,
          activeHighLinkLeaseFlow,
          coroutineScope,
          store,
          streamSecurerFactory(),
          registrar,
          highConnectionMutex,
          mainLink,
          pipeline,
          onHighConnectionFailure,
          highLinkSetupResultFlow,
          { onLinkStateChanged(it) },
          TcpSocketFactory(
              TAG,
              LinkState.HIGH,
              TransportType.WifiTcpIp,
              null,
              socketFactory,
              addressPortFlow,
              true,
          ),
          null,
          { _, events, activeLease ->
            combine(events, activeLease, addressPortFlow) { event, hasActiveLease, localHost ->
              Triple(
                  AllowedToConnectEvent.fromTransportEvent(event),
                  hasActiveLease,
                  ACDCReason(1000, "$TAG: local host is $localHost", ACDCReasonType.NORMAL),
              )
            }
          },
          linkStateLogger,
          eventLogger,
          linkSecurerForStreamFactory,
      )

  /**
   * Outgoing data goes through `pipeline.send`. Incoming buffers and IO failures on either
   * direction come back through the callbacks set below, and every incoming stream is accepted.
   */
  override val connection =
      Connection(pipeline::send).apply {
        pipeline.onReceived = { handleConnectionOnReceived(it) }
        pipeline.streamReceived = { it.accept() }
        pipeline.onInputFailure = { handleConnectionFailure(it) }
        pipeline.onOutputFailure = { handleConnectionFailure(it) }
      }

  /**
   * Receives every tier's setup result, event, lease flag and mutex, plus `mainLink`, `pipeline`
   * and `connection`. The failures it reports go to the same `handleConnectionFailure` the
   * pipeline uses.
   */
  private val linkSwitchingJob =
      WiredLinkSwitchJob(
          TAG,
          metadata,
          lowLinkSetupResultFlow,
          lowEventFlow,
          activeLowLinkLeaseFlow,
          lowConnectionMutex,
          mediumLinkSetupResultFlow,
          mediumEventFlow,
          activeMediumLinkLeaseFlow,
          mediumConnectionMutex,
          highLinkSetupResultFlow,
          highEventFlow,
          activeHighLinkLeaseFlow,
          highConnectionMutex,
          mainLink,
          pipeline,
          connection,
          coroutineScope,
          { onLinkStateChanged(it) },
          linkStateLogger,
          eventLogger,
          { failureReason: ACDCReason -> handleConnectionFailure(failureReason) },
      )

  /**
   * Returns true only for the first call; later calls return false and do nothing. Everything runs
   * under `linkLeaseLock`, so no lease can be created midway through teardown.
   */
  override fun dispose(reason: ACDCReason): Boolean =
      synchronized(linkLeaseLock) {
        if (!disposed.compareAndSet(false, true)) {
          return@synchronized false
        }
        // REMOVED is set first. From then on `setLatestLinkState` drops every change, so states
        // the jobs report while they shut down cannot overwrite it.
        setLatestLinkState(LinkStateWithReason(LinkState.REMOVED, reason))
        linkSwitchingJob.dispose()
        lowConnectionJob.dispose()
        mediumConnectionJob.dispose()
        highConnectionJob.dispose()

        // Each tier mutex is unlocked only after its jobs have been disposed.
        lowConnectionMutex.unlockSafely()
        mediumConnectionMutex.unlockSafely()
        highConnectionMutex.unlockSafely()

        // Each release removes its lease from the map, so a copy is iterated.
        linkLeases.values.toList().forEach { it.dispose() }
        // Clears whatever entries the disposals did not remove, so the map is empty afterwards.
        linkLeases.clear()
        true
      }

  /**
   * Prints device type, name and address, then the link state log and the lease log, each set off
   * by separator lines.
   */
  override fun dump(writer: PrintWriter) {
    writer.println("\tDevice Type: ${DeviceTypeRegistry.deviceTypeToString(metadata.deviceType)}")
    writer.println("\tDevice Name: ${metadata.deviceName}")
    writer.println("\tBLE Address: $deviceBleAddress")
    // A run of 142 dashes with a newline on each side.
    val sepLine = "\n${"-".repeat(142)}\n"
    writer.println(sepLine)
    linkStateLogger.dump(writer)
    writer.println(sepLine)
    leaseLogger.dump(writer)
    writer.flush()
  }

  /**
   * Detaches the pipeline and resets the connection before touching tier state. Then only the tier
   * that was main gets its failure callback, its socket closed and its mutex unlocked.
   */
  private fun handleConnectionFailure(reason: ACDCReason) {
    ACDCLog.e(TAG, "handleConnectionFailure: Connection failure for reason $reason, closing...")
    pipeline.detach()
    connection.reset()
    linkSwitchingJob.quitLinkManager()

    // `getAndSet` makes this atomic. If two failures race, only the first sees a real tier; the
    // second sees DISCONNECTED, unlocks nothing and invokes no callback.
    val currentMainLink = mainLink.getAndSet(LinkState.DISCONNECTED)
    ACDCLog.i(
        TAG,
        "handleConnectionFailure: Setting mainLink from $currentMainLink to ${LinkState.DISCONNECTED}",
    )
    // `mainLink` was already set to DISCONNECTED above, so the "already connected" filter in
    // `setLatestLinkState` does not swallow this DISCONNECTED.
    setLatestLinkState(LinkStateWithReason(LinkState.DISCONNECTED, reason))
    val mutexToUnlock =
        when (currentMainLink) {
          LinkState.LOW -> {
            onLowConnectionFailure.get().invoke(reason)
            lowLinkSetupResultFlow.value?.socket?.close()
            lowLinkSetupResultFlow.value = null
            lowConnectionMutex
          }

          LinkState.MEDIUM -> {
            onMediumConnectionFailure.get().invoke(reason)
            mediumLinkSetupResultFlow.value?.socket?.close()
            mediumLinkSetupResultFlow.value = null
            mediumConnectionMutex
          }

          LinkState.HIGH -> {
            onHighConnectionFailure.get().invoke(reason)
            highLinkSetupResultFlow.value?.socket?.close()
            highLinkSetupResultFlow.value = null
            highConnectionMutex
          }

          else -> {
            // With no main tier there is no socket to close and no mutex to release.
            null
          }
        }
    mutexToUnlock?.unlockSafely()
  }

  /**
   * Turns a pipeline IOException into a reason for the current main tier: LOW gives code 1008,
   * MEDIUM 1004 and HIGH 1024, all UNSURE. Any other main state is only logged.
   */
  private fun handleConnectionFailure(exception: IOException) {
    val currentMainLink = mainLink.get()
    // A remote close that carries a transport type is only logged; the reason is still chosen from
    // `mainLink`.
    if (exception is StreamSecureIOLinkClosedRemotely && exception.type != null) {
      val remoteClosedType = exception.type!!
      ACDCLog.w(
          TAG,
          "handleConnectionFailure: StreamSecureIOLinkClosedRemotely with transport type $remoteClosedType, current main link is $currentMainLink.",
      )
    }
    val reason =
        when (currentMainLink) {
          LinkState.LOW ->
              ACDCReason(
                  1008,
                  "The socket was closed due to an IOException. This is normal, it means the bluetooth connection was severed. ${exception.message}",
                  ACDCReasonType.UNSURE,
              )
          LinkState.MEDIUM ->
              ACDCReason(
                  1004,
                  "The socket was closed due to an IOException. This is normal, it means the bluetooth connection was severed. ${exception.message}",
                  ACDCReasonType.UNSURE,
              )
          LinkState.HIGH ->
              ACDCReason(
                  1024,
                  "The socket was closed due to an IOException. This is normal, it means the network connection was severed. ${exception.message}",
                  ACDCReasonType.UNSURE,
              )
          else -> {
            ACDCLog.e(
                TAG,
                "handleConnectionFailure: Main connection failed, but the main link is $currentMainLink, which doesn't make any sense...",
                exception,
            )
            null
          }
        } ?: return
    handleConnectionFailure(reason)
  }

  private fun handleConnectionOnReceived(context: StreamSecureIOLinkPipeline.ReceiveContext) {
    // Passes the received buffer straight into the connection.
    connection.onReceivedWithInterrupt(context.buffer)
  }

  /**
   * Returns its argument unchanged, so it can serve as the state callback handed to the jobs,
   * which take a LinkStateWithReason back.
   */
  private fun onLinkStateChanged(linkStateWithReason: LinkStateWithReason): LinkStateWithReason {
    setLatestLinkState(linkStateWithReason)
    return linkStateWithReason
  }

  /**
   * Three filters run in order. Once REMOVED, every change is dropped. While a tier is main,
   * CONNECTING, CONNECTING_UNSURE and DISCONNECTED are dropped; for example, with mainLink HIGH a
   * CONNECTING report is dropped but REMOVED still passes. A state equal to the current one is
   * dropped even when its reason differs.
   */
  private fun setLatestLinkState(newLinkState: LinkStateWithReason) {
    synchronized(linkStateLock) {
      if (latestLinkState.state == LinkState.REMOVED) {
        ACDCLog.d(TAG, "Ignoring link state change to $newLinkState since device has been removed")
        return
      }
      if (
          mainLink.get() in listOf(LinkState.LOW, LinkState.MEDIUM, LinkState.HIGH) &&
              newLinkState.state in
              listOf(
                  LinkState.CONNECTING,
                  LinkState.CONNECTING_UNSURE,
                  LinkState.DISCONNECTED,
              )
      ) {
        ACDCLog.d(
            TAG,
            "Ignoring link state change since device is already connected to ${mainLink.get()}: $newLinkState",
        )
        return
      }
      // Only a real state change is stored, emitted to monitors and logged.
      if (latestLinkState.state != newLinkState.state) {
        latestLinkState = newLinkState
        val result = linkStateFlow.tryEmit(newLinkState)
        linkStateLogger.logMainLinkState(newLinkState.state, newLinkState.reason)
        if (result) {
          ACDCLog.d(TAG, "Successfully set latest link state to: $latestLinkState")
        } else {
          ACDCLog.d(TAG, "Failed to set latest link state to: $latestLinkState")
        }
      }
    }
  }

  /**
   * Registers a lease on tier 0, 1 or 2 and raises that tier's flag if it is the first lease. Any
   * other `targetState` is stored and logged, but changes no flag and gets no ACTIVE callback.
   */
  override fun createLinkLease(
      targetState: Int,
      attribution: Int,
      leaseStateCallback: (LeaseState) -> Unit,
  ): Subscription =
      synchronized(linkLeaseLock) {
        // Once disposed, the caller gets a subscription with an empty release action, and nothing
        // is recorded.
        if (disposed.get()) {
          ACDCLog.w(TAG, "Cannot create link lease, device is disposed")
          return@synchronized ConcreteSubscription(
              "linkLeases",
              {},
          )
        }
        // This id keys the map and ties the created and released events for this lease together.
        val uuid = UUID.randomUUID()
        val linkLease =
            LinkLease(
                uuid,
                targetState,
                attribution,
                leaseStateCallback,
                {
                  // The release callback takes `linkLeaseLock` itself. Because that lock is
                  // reentrant, it also works when called from `dispose` or `forceDropTransport`,
                  // which already hold it.
                  synchronized(linkLeaseLock) {
                    val eventTimestamp = System.currentTimeMillis()
                    eventLogger.logLinkLeaseReleased(
                        ACDCLinkConnectionEvent(
                            uuid,
                            eventTimestamp,
                            metadata.deviceUUID,
                            metadata.deviceType,
                            targetState,
                            null,
                            null,
                        )
                    )
                    ACDCLog.i(
                        TAG,
                        "Disposing of a $targetState link lease, since either `dispose()` was called, or it was garbage collected since there is no-longer a strong reference to the lease",
                    )

                    // If the lease is no longer in the map, the released event is still logged,
                    // but the TERMINATED log and the flag update are skipped.
                    val expiredLease = linkLeases.remove(uuid) ?: return@synchronized
                    leaseLogger.logLease(
                        uuid,
                        targetState,
                        attribution,
                        LeaseState.TERMINATED,
                    )
                    // The flag stays up while any other lease targets the same tier. For example,
                    // with two HIGH leases, releasing one leaves `activeHighLinkLeaseFlow` true;
                    // releasing the second sets it to false.
                    val otherLeases =
                        linkLeases.values.any { it.targetState == expiredLease.targetState }
                    if (otherLeases) {
                      return@synchronized
                    }

                    val activeLinkLeaseFlow: MutableStateFlow<Boolean>
                    // Uses the same 0, 1, 2 mapping as creation. Leases on other targets have no
                    // flag, so there is nothing to lower.
                    when (expiredLease.targetState) {
                      0 -> {
                        activeLinkLeaseFlow = activeLowLinkLeaseFlow
                      }
                      1 -> {
                        activeLinkLeaseFlow = activeMediumLinkLeaseFlow
                      }
                      2 -> {
                        activeLinkLeaseFlow = activeHighLinkLeaseFlow
                      }
                      else -> {
                        return@synchronized
                      }
                    }
                    // Writing false is skipped when the flag is already false.
                    if (!activeLinkLeaseFlow.value) {
                      return@synchronized
                    }

                    ACDCLog.i(
                        TAG,
                        "No more ${expiredLease.targetState} link leases, disconnecting ${expiredLease.targetState}",
                    )
                    // The tier's connection job and the switch job receive this flag.
                    activeLinkLeaseFlow.value = false
                  }
                },
            )
        val eventTimestamp = System.currentTimeMillis()
        eventLogger.logLinkLeaseCreated(
            ACDCLinkConnectionEvent(
                uuid,
                eventTimestamp,
                metadata.deviceUUID,
                metadata.deviceType,
                targetState,
                null,
                null,
            )
        )
        // The lease is stored before the flag is raised, so a release that runs right after
        // creation finds it in the map.
        linkLeases[uuid] = linkLease
        leaseLogger.logLease(uuid, targetState, attribution, LeaseState.ACTIVE)

        val activeLinkLeaseFlow: MutableStateFlow<Boolean>
        when (targetState) {
          0 -> {
            activeLinkLeaseFlow = activeLowLinkLeaseFlow
          }
          1 -> {
            activeLinkLeaseFlow = activeMediumLinkLeaseFlow
          }
          2 -> {
            activeLinkLeaseFlow = activeHighLinkLeaseFlow
          }
          else -> {
            // Unmapped targets return here, before the ACTIVE callback and without touching any
            // flag.
            return@synchronized linkLease
          }
        }
        ACDCLog.d(TAG, "Creating $targetState link lease")
        // Only the first lease on a tier changes the flag; later leases leave it true, so the
        // StateFlow emits nothing new.
        if (!activeLinkLeaseFlow.value) {
          ACDCLog.i(TAG, "First $targetState link lease created, connecting to Local Host TCP")
          activeLinkLeaseFlow.value = true
        }
        // Runs synchronously under `linkLeaseLock`, so the callback must not block.
        leaseStateCallback(LeaseState.ACTIVE)
        return@synchronized linkLease
      }

  /**
   * Returns the last accepted state; REMOVED once disposed.
   */
  override val state: LinkState
    get() {
      return latestLinkState.state
    }

  /**
   * Each monitor is its own coroutine in `coroutineScope`. Because of the replay, the callback
   * fires at once with the current state, then again on each accepted change.
   */
  override fun monitorState(linkStateCallback: (LinkState, ACDCReason) -> Unit): Subscription {
    if (disposed.get()) {
      ACDCLog.w(TAG, "Cannot monitor state, device is disposed")
      return ConcreteSubscription("stateMonitors", {})
    }

    val job =
        synchronized(stateMonitorsLock) {
          val stateMonitor =
              coroutineScope.launch {
                // `collect` on a shared flow never completes, so this job ends only when it is
                // cancelled.
                linkStateFlow.collect { linkStateCallback(it.state, it.reason) }
              }
          stateMonitors.add(stateMonitor)
          stateMonitor
        }
    // Disposing the subscription cancels the collector and removes it from `stateMonitors` under
    // the same lock used when it was added.
    return ConcreteSubscription(
        "stateMonitors",
        {
          synchronized(stateMonitorsLock) {
            ACDCLog.i(
                TAG,
                "Disposing of a device state monitor, since either `dispose()` was called, or it was garbage collected since there is no-longer a strong reference to the monitor",
            )
            job.cancel()
            stateMonitors.remove(job)
          }
        },
    )
  }

  override fun toString(): String {
    return "WiredMetaWearable(bleAddress=$deviceBleAddress, metadata=$metadata)"
  }

  /**
   * Releases every lease whose target matches `transportType`, and returns true only if at least
   * one was found. `filter` builds a separate list, so the map can change while the leases are
   * disposed.
   */
  override fun forceDropTransport(transportType: Int): Boolean =
      synchronized(linkLeaseLock) {
        if (disposed.get()) {
          ACDCLog.w(TAG, "forceDropTransport: device is disposed, ignoring")
          return@synchronized false
        }
        val leasesToDispose = linkLeases.values.filter { it.targetState == transportType }
        if (leasesToDispose.isEmpty()) {
          ACDCLog.i(TAG, "forceDropTransport: no leases found for targetState=$transportType")
          return@synchronized false
        }
        ACDCLog.i(
            TAG,
            "forceDropTransport: disposing ${leasesToDispose.size} leases for targetState=$transportType",
        )
        leasesToDispose.forEach { it.dispose() }
        true
      }
}
