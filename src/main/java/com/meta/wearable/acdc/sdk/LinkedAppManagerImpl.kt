/*
 * Runs the manager's lifecycle. start opens a serial coroutine scope, reads the wired endpoint
 * from the app's meta-data, forwards Bluetooth state into a shared event flow and subscribes to
 * registration and manifest changes. Each change is applied on that scope. Registering builds a
 * device per manifest entry, unregistering removes them all, and a manifest change while
 * registered adds and removes devices to match. Devices live in one map under a lock, and monitors
 * are told outside the lock after each change.
 */
package com.meta.wearable.acdc.sdk

import android.content.Context
import android.content.pm.PackageManager
import com.facebook.wearable.airshield.securer.StreamSecurer
import com.facebook.wearable.airshield.security.PublicKey
import com.facebook.wearable.manifest.Manifest
import com.meta.wearable.acdc.sdk.analytics.api.ACDCEventLogger
import com.meta.wearable.acdc.sdk.api.ACDCReason
import com.meta.wearable.acdc.sdk.api.ACDCReasonType
import com.meta.wearable.acdc.sdk.api.ACDCSecureRegistrar
import com.meta.wearable.acdc.sdk.api.LinkedAppManager
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.acdc.sdk.api.LinkedDeviceMetadata
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.api.internal.ISocketFactory
import com.meta.wearable.acdc.sdk.device.common.InternalLinkedDevice
import com.meta.wearable.acdc.sdk.log.lease.LeaseLogger
import com.meta.wearable.acdc.sdk.log.linkstate.LinkStateLogger
import com.meta.wearable.acdc.sdk.log.state.ACDCStateLogger
import com.meta.wearable.acdc.sdk.socketfactory.ble.GattLeases
import com.meta.wearable.acdc.sdk.state.ConnectivityIndicator
import com.meta.wearable.acdc.sdk.state.TransportEvent
import com.meta.wearable.acdc.sdk.store.ACDCStore
import com.meta.wearable.acdc.sdk.subscription.ConcreteSubscription
import com.meta.wearable.acdc.sdk.version.CompanionAppVersionGating
import com.meta.wearable.acdc.sdk.wired.device.WiredMetaWearable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps the devices of the loaded manifest while started and the app is registered: each becomes
 * a wired device whose links run to the local host endpoint of the app's settings. Devices leave
 * when the manifest drops them, the app unregisters or the manager stops. MEDIUM and HIGH leases
 * are granted by the companion app first (see [CompanionLeases]).
 */
internal class LinkedAppManagerImpl(
    private val context: Context,
    private val bluetoothAdapterProvider: ContextBluetoothAdapterProvider,
    private val store: ACDCStore,
    private val connectivityIndicator: ConnectivityIndicator,
    private val eventDispatcher: CoroutineDispatcher,
    private val serviceDispatcher: CoroutineDispatcher,
    serviceLookup: (Context, Boolean) -> ACDCServiceLookup,
    private val secureRegistrar: ACDCSecureRegistrar,
    private val socketFactory: ISocketFactory,
    private val stateLogger: ACDCStateLogger,
    private val eventLogger: ACDCEventLogger,
    private val companionAppVersionGating: CompanionAppVersionGating,
    private val enableBindImportant: Boolean,
) : LinkedAppManager {
  companion object {
    private const val TAG = "LinkedAppManagerImpl"
    /** Application meta-data naming the host and port of the wired devices' local endpoint. */
    const val KEY_WIRED_HOST = "acdc.WIRED_HOST"
    const val KEY_WIRED_PORT = "acdc.WIRED_PORT"
  }

  /**
   * Guards devices, scope, registered and ready; monitors are called only after leaving it.
   */
  private val lock = Any()
  private val companionLeases = CompanionLeases(serviceLookup(context, enableBindImportant), serviceDispatcher)
  private val devices = LinkedHashMap<PublicKey, InternalLinkedDevice>()
  /**
   * Copy-on-write, so a callback may unsubscribe while being notified and iteration needs no lock.
   */
  private val deviceMonitors = CopyOnWriteArrayList<(LinkedDevice, Boolean) -> Unit>()
  private val stateMonitors = CopyOnWriteArrayList<(Boolean) -> Unit>()
  private val subscriptions = mutableListOf<Subscription>()
  /**
   * Non-null exactly while started; start, stop and the queued events use it as the started flag.
   */
  private var scope: CoroutineScope? = null
  /**
   * The last registration state seen while started. Manifest changes are ignored while it is
   * false, and stop resets it.
   */
  private var registered = false
  private var ready = false

  /** Every device's LOW and MEDIUM jobs follow the phone's Bluetooth reachability. */
  private val transportEvents =
      MutableSharedFlow<TransportEvent>(1, 1, BufferOverflow.DROP_OLDEST)
  /**
   * Starts as loopback with port 0; start overwrites it from the meta-data, and every device gets
   * this same flow.
   */
  private val addressPortFlow = MutableStateFlow(InetAddress.getLoopbackAddress() to 0)

  override fun start() {
    synchronized(lock) {
      if (scope != null) return
      // One event at a time: registration and manifest changes are applied in order.
      @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
      val newScope = CoroutineScope(SupervisorJob() + eventDispatcher.limitedParallelism(1))
      scope = newScope
      addressPortFlow.value = readLocalHost()
      // Seeds the indicator with the adapter's current state; a missing adapter passes null.
      connectivityIndicator.onBluetoothEnabled(bluetoothAdapterProvider.adapter?.isEnabled)
      // Collects until stop cancels the scope. emit never waits, because the one-slot buffer drops
      // the oldest event when full, and a device subscribing later gets the latest event replayed.
      newScope.launch { connectivityIndicator.bluetooth.collect { transportEvents.emit(it) } }
      stateLogger.logState(
          "Started: local host ${addressPortFlow.value}, companion version ${companionAppVersionGating.installedVersionCode()}")
      // Captures newScope, so a callback that fires after stop launches on the cancelled scope and
      // its work never runs.
      subscriptions +=
          secureRegistrar.monitorState { isRegistered ->
            newScope.launch { onRegistrationChanged(isRegistered) }
          }
      // registered is read when the event runs, not when it arrives, so a manifest change queued
      // behind an unregistration is skipped.
      subscriptions +=
          store.monitorManifest { newScope.launch { if (registered) reloadDevices() } }
    }
  }

  override fun stop() {
    val stopped =
        synchronized(lock) {
          val current = scope ?: return
          scope = null
          subscriptions.forEach { it.dispose() }
          subscriptions.clear()
          registered = false
          current
        }
    stateLogger.logState("Stopped")
    // Devices are disposed while their scopes, children of this one, are still active; the cancel
    // comes last.
    removeDevices { true }
    setReady(false)
    stopped.cancel()
  }

  override fun monitorDevices(callback: (LinkedDevice, Boolean) -> Unit): Subscription {
    val known =
        synchronized(lock) {
          deviceMonitors.add(callback)
          devices.values.toList()
        }
    // Existing devices are replayed to the new callback as added, outside the lock.
    known.forEach { callback(it, true) }
    return ConcreteSubscription("$TAG.devices") { deviceMonitors.remove(callback) }
  }

  override fun monitorState(callback: (Boolean) -> Unit): Subscription {
    val current =
        synchronized(lock) {
          stateMonitors.add(callback)
          ready
        }
    callback(current)
    return ConcreteSubscription("$TAG.state") { stateMonitors.remove(callback) }
  }

  private fun onRegistrationChanged(isRegistered: Boolean) {
    synchronized(lock) {
      if (scope == null) return
      registered = isRegistered
    }
    stateLogger.logState("Registered: $isRegistered")
    // An event queued before stop found scope null above and changed nothing.
    if (isRegistered) reloadDevices() else removeDevices { true }
    // Monitors hear the new ready state only after devices are loaded or removed.
    setReady(isRegistered)
  }

  /** Brings the device list in line with the stored manifest; an unreadable one lists none. */
  private fun reloadDevices() {
    val manifest =
        store.loadManifest().fold({ it }) {
          stateLogger.logState("Manifest not loaded: $it")
          null
        }
    // Example: with devices for keys A and B and a manifest listing B and C, A is removed, B is
    // kept as is, and C is built and added.
    val entries = manifest?.devices.orEmpty().associateBy { it.publicKey }
    removeDevices { it !in entries }
    // An entry whose device cannot be built is not stored, so the next reload tries it again.
    val added =
        synchronized(lock) {
          val deviceScope = scope ?: return
          entries.values
              .filter { it.publicKey !in devices }
              .mapNotNull { entry ->
                createDevice(manifest!!, entry, deviceScope)?.also { devices[entry.publicKey] = it }
              }
        }
    added.forEach { device ->
      stateLogger.logState("Device added: ${device.metadata}")
      deviceMonitors.forEach { it(device, true) }
    }
  }

  private fun removeDevices(which: (PublicKey) -> Boolean) {
    val removed =
        synchronized(lock) {
          // Removed under the lock, then disposed and reported outside it, so a slow dispose does
          // not hold the manager's lock.
          devices.keys.filter(which).mapNotNull { devices.remove(it) }
        }
    val reason = ACDCReason(1000, "The device left the manifest or the manager stopped", ACDCReasonType.NORMAL)
    removed.forEach { device ->
      device.dispose(reason)
      stateLogger.logState("Device removed: ${device.metadata}")
      deviceMonitors.forEach { it(device, false) }
    }
  }

  private fun createDevice(
      manifest: Manifest,
      entry: Manifest.Device,
      managerScope: CoroutineScope,
  ): InternalLinkedDevice? {
    val appKey = store.getAppPrivateKey() ?: return null
    // The stable id is the manifest's generated id written as two lowercase hex digits per
    // element, so elements 10 and 11 give 0a0b; without one, the BLE address is used.
    val metadata =
        LinkedDeviceMetadata(
            entry.deviceType,
            entry.name,
            store.getOrGenerateDeviceUUID(entry.publicKey),
            manifest.generateStableId(entry.publicKey)?.joinToString("") { "%02x".format(it) }
                ?: entry.bleAddress,
        )
    // Device callbacks may block, so devices get their own scope rather than the serial one.
    val deviceScope =
        CoroutineScope(SupervisorJob(managerScope.coroutineContext[kotlinx.coroutines.Job]) + eventDispatcher)
    // Device scopes are SupervisorJob children of the manager scope's job, so stop's cancel ends
    // them all, while one failing device leaves the rest running. The last argument builds a new
    // StreamSecurer from the app key and this device's key each time it is called.
    val device =
        WiredMetaWearable(
            context,
            entry.bleAddress,
            entry.publicKey,
            metadata,
            transportEvents,
            transportEvents,
            deviceScope,
            store,
            secureRegistrar,
            socketFactory,
            LeaseLogger(),
            LinkStateLogger(),
            eventLogger,
            addressPortFlow,
            { StreamSecurer(appKey, entry.publicKey) },
        )
    // The LOW lease also reads the device's PSM over GATT, from the adapter there is then.
    val gattDevice =
        GattLeases(context, { bluetoothAdapterProvider.adapter }, stateLogger)
            .wrap(device, entry.bleAddress, deviceScope)
    // The companion wrapper encloses the GATT wrapper, which encloses the device, so a lease for
    // state 1 or 2 reaches the inner layers only after the companion grants it. Its requests run
    // in the manager scope on serviceDispatcher.
    return companionLeases.wrap(gattDevice, managerScope, serviceDispatcher)
  }

  private fun setReady(isReady: Boolean) {
    val changed =
        synchronized(lock) {
          (ready != isReady).also { ready = isReady }
        }
    // Monitors are told only on a real change; for example, stop while never registered calls no
    // state monitor.
    if (changed) stateMonitors.forEach { it(isReady) }
  }

  /** The wired endpoint from the app's meta-data; without a host it is this machine. */
  private fun readLocalHost(): Pair<InetAddress, Int> {
    val metaData =
        try {
          context.packageManager
              .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
              .metaData
        } catch (e: PackageManager.NameNotFoundException) {
          null
        }
    // Example: a host of only spaces trims to empty and counts as none, and a port of abc fails
    // toIntOrNull and becomes 0.
    val host = metaData?.get(KEY_WIRED_HOST)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    val port = metaData?.get(KEY_WIRED_PORT)?.toString()?.trim()?.toIntOrNull() ?: 0
    val address =
        host?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }
            ?: InetAddress.getLoopbackAddress()
    return address to port
  }
}
