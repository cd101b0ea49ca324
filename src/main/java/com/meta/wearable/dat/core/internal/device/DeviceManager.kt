/*
 * Tracks paired wearable devices reported by a LinkedAppManager and publishes both the set of
 * identifiers and per-device Device snapshots as flows. start registers a pairing callback. Each
 * paired report stores the LinkedDevice, takes a link lease and subscribes to its link state. Each
 * state change updates that device's metadata flow and emits on devicesMetadataUpdate. On
 * CONNECTED it also opens a device state channel and launches a background firmware request that
 * sets compatibility. The maps and subscription fields are guarded by one lock, while channel
 * subscribe and close run after it is released. attachFake and detachFake swap the manager and
 * clear all per-device state; stop tears everything down and cancels the background scope.
 */
package com.meta.wearable.dat.core.internal.device

import com.facebook.debug.log.BLog
import com.facebook.wearable.common.concurrency.coroutines.WearableDispatchers
import com.meta.coreux.session.proto.DeviceState
import com.meta.wearable.acdc.sdk.api.ACDCReasonType
import com.meta.wearable.acdc.sdk.api.LinkState
import com.meta.wearable.acdc.sdk.api.LinkedAppManager
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.dat.core.internal.analytics.Analytics
import com.meta.wearable.dat.core.internal.health.thermalLevelOf
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKDeviceAnalyticsEvent
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKDeviceAnalyticsEventType
import com.meta.wearable.dat.core.internal.types.DatErrorAnalytics
import com.meta.wearable.dat.core.internal.types.LinkError
import com.meta.wearable.dat.core.internal.version.VersionData
import com.meta.wearable.dat.core.types.DatException
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceCompatibility
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceType
import com.meta.wearable.dat.core.types.fromDeviceLinkState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Builds the channel for one device; the third argument receives each DeviceState the channel
 * reports. The constructor accepts one, so another implementation can replace the default.
 */
private typealias DeviceStateChannelFactory =
    (LinkedDevice, DeviceIdentifier, (DeviceState) -> Unit) -> DeviceStateChannel

/**
 * Default factory, used unless the constructor is given another; it passes the callback straight
 * to DeviceStateChannelImpl.
 */
private val defaultDeviceStateChannelFactory: DeviceStateChannelFactory =
    { device, identifier, stateCallback ->
      DeviceStateChannelImpl(
          device = device,
          identifier = identifier,
          deviceStateCallback = stateCallback,
      )
    }

/** Thread-safe device tracking using ACDC's monitorDevices and per-device monitorState. */
internal class DeviceManager(
    internal val peerBuildInfoRequester: PeerBuildInfoRequester = PeerBuildInfoRequester(),
    private val dispatcher: CoroutineDispatcher = WearableDispatchers.io(),
    private val deviceStateChannelFactory: DeviceStateChannelFactory =
        defaultDeviceStateChannelFactory,
) {
  /**
   * Set by start or attachFake and cleared by stop; detachFake restores it from originalAcdc.
   */
  private var acdc: LinkedAppManager? = null
  private var devicesSubscription: Subscription? = null
  /**
   * Taken from monitorState with an empty callback and kept only so it can be disposed together
   * with devicesSubscription.
   */
  private var stateSubscription: Subscription? = null
  // When set, the SDK is using a fake ACDC provider instead of the mux.
  private var originalAcdc: LinkedAppManager? = null

  /**
   * Guards the maps and subscription fields of this class. JVM monitors are reentrant, so locked
   * code here can call stopMonitoringDevice, which locks again.
   */
  private val lock = Any()
  /**
   * LinkedDevice per identifier, served by getLinkedDevice and removed when monitoring of that
   * device stops.
   */
  private val linkedDevices = mutableMapOf<DeviceIdentifier, LinkedDevice>()
  /**
   * One monitorState subscription per device, disposed on stop, on a repeated pairing report, on
   * removal or on a full clear.
   */
  private val activeSubscriptions = mutableMapOf<DeviceIdentifier, Subscription>()
  // Holds a persistent-low link lease per device; disposed when monitoring of the device stops.
  private val activeLinkLeases = mutableMapOf<DeviceIdentifier, Subscription>()
  /**
   * SupervisorJob keeps one failed firmware request from cancelling the others; stop cancels the
   * scope.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

  /**
   * Replaced with a fresh copy on every pairing change; StateFlow conflates an equal set and does
   * not re-emit it.
   */
  private val _devices = MutableStateFlow<Set<DeviceIdentifier>>(emptySet())
  val devices: StateFlow<Set<DeviceIdentifier>> = _devices.asStateFlow()

  // Replay so that late-joining collectors receive the latest snapshot. Each update names its
  // device, since Device itself carries no identifier.
  private val _devicesMetadataUpdate = MutableSharedFlow<Pair<DeviceIdentifier, Device>>(replay = 1)
  internal val devicesMetadataUpdate: SharedFlow<Pair<DeviceIdentifier, Device>> =
      _devicesMetadataUpdate

  /**
   * One StateFlow per device holding its latest Device. Entries are made on pairing, on a state
   * change or by getOrCreateDeviceInfo, and dropped on unpairing or a full clear.
   */
  val devicesMetadataMap: MutableMap<DeviceIdentifier, MutableStateFlow<Device>> = mutableMapOf()

  /**
   * Open state channel per connected device: created on CONNECTED, removed on DISCONNECTED,
   * unpairing or clear.
   */
  private val deviceStateChannels = mutableMapOf<DeviceIdentifier, DeviceStateChannel>()

  /**
   * Disposes all subscriptions and leases and empties the per-device maps. It returns the channels
   * instead of closing them so the caller can close them after leaving the lock; both callers hold
   * lock when calling it.
   */
  private fun clearAllDevices(): List<DeviceStateChannel> {
    activeSubscriptions.values.forEach { it.dispose() }
    activeSubscriptions.clear()
    activeLinkLeases.values.forEach { it.dispose() }
    activeLinkLeases.clear()
    linkedDevices.clear()
    val channels = deviceStateChannels.values.toList()
    deviceStateChannels.clear()
    devicesMetadataMap.clear()
    _devices.value = emptySet()
    return channels
  }

  // ======================== Device Lifecycle ========================

  private fun deviceCallback(linkedDevice: LinkedDevice, isPaired: Boolean) =
      synchronized(lock) {
        BLog.d(TAG, "Device callback: ${linkedDevice.metadata.deviceName}, paired: $isPaired")

        // The stable id is the map key, so repeated reports for one device land on the same
        // entries.
        val deviceIdentifier = DeviceIdentifier(linkedDevice.metadata.deviceStableId)
        val updatedDevices = _devices.value.toMutableSet()

        if (isPaired) {
          BLog.d(TAG, "Adding device: $deviceIdentifier")
          // Logged before the metadata entry is created, so a newly seen device reports a null
          // build version and a known one reports whatever was stored.
          WearablesSDKDeviceAnalyticsEvent(Analytics)
              .setEventType(WearablesSDKDeviceAnalyticsEventType.DEVICE_DISCOVERED)
              .setDeviceIdentifier(deviceIdentifier.identifier)
              .setDeviceSocBuildVersion(devicesMetadataMap[deviceIdentifier]?.value?.firmwareInfo)
              .log()
          // An existing entry, including an empty-name placeholder from getOrCreateDeviceInfo, is
          // kept rather than replaced, so collectors already holding that StateFlow keep receiving
          // updates.
          if (devicesMetadataMap[deviceIdentifier] == null) {
            devicesMetadataMap[deviceIdentifier] =
                MutableStateFlow(
                    Device(
                        deviceName = linkedDevice.metadata.deviceName,
                        linkState = fromDeviceLinkState(linkedDevice.state),
                        deviceType = linkedDevice.metadata.deviceType.mapAcdcDeviceTypeToInternal()))
          }
          updatedDevices.add(deviceIdentifier)
          // A device reported paired again restarts its monitoring with a fresh subscription and
          // lease.
          startMonitoringDevice(deviceIdentifier, linkedDevice)
        } else {
          BLog.d(TAG, "Removing device: $deviceIdentifier")
          WearablesSDKDeviceAnalyticsEvent(Analytics)
              .setEventType(WearablesSDKDeviceAnalyticsEventType.DEVICE_FORGOTTEN)
              .setDeviceIdentifier(deviceIdentifier.identifier)
              .setDeviceSocBuildVersion(devicesMetadataMap[deviceIdentifier]?.value?.firmwareInfo)
              .log()
          updatedDevices.remove(deviceIdentifier)
          // After removal getDeviceMetadata returns null for this identifier.
          devicesMetadataMap.remove(deviceIdentifier)
          stopMonitoringDevice(deviceIdentifier)
        }

        BLog.d(TAG, "Current device count: ${updatedDevices.size}")
        _devices.value = updatedDevices
      }

  private companion object {
    internal const val TAG = "DAT:CORE:DeviceManager"
    private const val LINK_ATTRIBUTION = 1
  }

  private fun isDevFirmwareBuild(socBuildInfo: String): Boolean = socBuildInfo.startsWith("eng")

  private fun isEmulatorBuild(socBuildInfo: String): Boolean =
      socBuildInfo.lowercase().contains("_emu_")

  private fun startMonitoringDevice(deviceIdentifier: DeviceIdentifier, linkedDevice: LinkedDevice) {
    BLog.d(TAG, "Starting monitoring device: $deviceIdentifier")
    linkedDevices[deviceIdentifier] = linkedDevice
    // A device reported paired again replaces its subscription and lease instead of leaking them.
    activeSubscriptions.remove(deviceIdentifier)?.dispose()
    activeLinkLeases.remove(deviceIdentifier)?.dispose()

    // The lease stays until stopMonitoringDevice, stop or a full clear disposes it; the trailing
    // lambda ignores what the lease reports.
    activeLinkLeases[deviceIdentifier] =
        LeaseAuditTracker.trackedCreateLinkLease(
            linkedDevice,
            0,
            LINK_ATTRIBUTION,
            "DeviceManager.persistentLow",
        ) {}

    // Runs on each link state change. Channel work is decided inside the lock and carried out
    // after it through the two locals declared below.
    val subscription =
        linkedDevice.monitorState { linkState, event ->
          var channelToSubscribe: DeviceStateChannel? = null
          var channelToClose: DeviceStateChannel? = null
          synchronized(lock) {
            BLog.d(TAG, "Device state changed: $deviceIdentifier, reason: $event")
            // Only regrettable errors go to analytics, tagged with the latest caller
            // LeaseAuditTracker recorded for this device, or "unknown" if none.
            if (event.type == ACDCReasonType.REGRETTABLE_ERROR) {
              val message = "LinkState error: ${event.resultMessage} (Code: ${event.resultCode})"
              val latestCaller = LeaseAuditTracker.latestCallerFor(deviceIdentifier) ?: "unknown"
              val analyticsError =
                  DatErrorAnalytics.fromDatError(LinkError.REGRETTABLE_ERROR)
                      .withInternalError("$message | latestCaller=$latestCaller")
              WearablesSDKDeviceAnalyticsEvent(Analytics)
                  .setDeviceIdentifier(deviceIdentifier.identifier)
                  .setDatError(analyticsError)
                  .setError(message)
                  .setEventType(WearablesSDKDeviceAnalyticsEventType.ERROR)
                  .setDeviceSocBuildVersion(devicesMetadataMap[deviceIdentifier]?.value?.firmwareInfo)
                  .log()
            }

            val coreLinkState = fromDeviceLinkState(linkState)
            val currentDevice = devicesMetadataMap[deviceIdentifier]?.value
            // The stored Device is reused with no write when only the reason changed. Otherwise it
            // is copied with the new link state, or built from metadata if none is stored, then
            // written back. E.g. stored CONNECTED plus a new DISCONNECTED gives a copy with
            // DISCONNECTED and the firmware fields kept.
            val deviceState =
                if (currentDevice != null && currentDevice.linkState == coreLinkState)
                    currentDevice
                else
                    (currentDevice?.copy(linkState = coreLinkState)
                        ?: Device(
                            deviceName = linkedDevice.metadata.deviceName,
                            linkState = coreLinkState,
                            deviceType =
                                linkedDevice.metadata.deviceType.mapAcdcDeviceTypeToInternal()))
                        .also {
                          devicesMetadataMap.getOrPut(deviceIdentifier) { MutableStateFlow(it) }.value = it
                          linkedDevices[deviceIdentifier] = linkedDevice
                        }
            // Emitted even when the state is unchanged, so every callback yields one update;
            // tryEmit does not suspend, which matters inside synchronized.
            _devicesMetadataUpdate.tryEmit(deviceIdentifier to deviceState)

            // REMOVED disposes this device's subscription, lease and channel but leaves it in
            // devices and devicesMetadataMap; the checks below still run.
            if (linkState == LinkState.REMOVED) {
              stopMonitoringDevice(deviceIdentifier)
            }

            // Only CONNECTED and DISCONNECTED change the device state channel; other states fall through.
            if (coreLinkState == com.meta.wearable.dat.core.types.LinkState.CONNECTED) {
              // A channel is made only when none exists, so a repeated CONNECTED reuses the open
              // one and leaves channel null, skipping subscribe.
              val channel =
                  if (deviceStateChannels[deviceIdentifier] == null) {
                    deviceStateChannelFactory(
                        linkedDevice,
                        deviceIdentifier,
                        { state -> handleDeviceStateUpdate(deviceIdentifier, state) })
                        .also { deviceStateChannels[deviceIdentifier] = it }
                  } else null

              // A firmware request is launched on every CONNECTED callback, even when a channel
              // already existed.
              coroutineScope.launch {
                BLog.d(TAG, "Requesting firmware version for device: $deviceIdentifier")
                val result =
                    peerBuildInfoRequester.requestFirmwareVersion(linkedDevice, deviceIdentifier)
                if (result.isSuccess) {
                  val firmwareInfo = result.getOrThrow()
                  synchronized(lock) {
                    // Reads the stored Device again under the lock; if the device was unpaired
                    // meanwhile the entry is gone and the result is dropped.
                    devicesMetadataMap[deviceIdentifier]?.value?.let { currentDevice ->
                      val compatibility = getCompatibility(firmwareInfo, currentDevice.deviceType)
                      BLog.d(TAG, "Compatibility result: $compatibility")
                      // The current link state is kept: a DISCONNECTED that came in during the
                      // request must not be overwritten by the state seen when it began.
                      currentDevice
                          .copy(
                              firmwareInfo = firmwareInfo,
                              compatibility = compatibility)
                          .also {
                            devicesMetadataMap[deviceIdentifier]?.value = it
                            _devicesMetadataUpdate.tryEmit(deviceIdentifier to it)
                            BLog.d(TAG, "Updated device metadata with firmware info: $firmwareInfo")
                          }
                    }
                  }
                }
                // A failed result must carry a DatException whose error is a
                // PeerBuildInfoRequestError; anything else throws inside this coroutine. A failure
                // is only logged and compatibility stays as it was.
                result.exceptionOrNull()?.let { error ->
                  val exception =
                      error as? DatException
                          ?: throw IllegalStateException("Failed DatResult must contain a DatException")
                  val cause = exception.cause
                  val requestError = exception.error as PeerBuildInfoRequestError
                  BLog.w(
                      TAG,
                      "Failed to request firmware version for $deviceIdentifier: ${requestError.getDescription()}",
                      cause)
                }
              }

              channelToSubscribe = channel
            } else if (coreLinkState == com.meta.wearable.dat.core.types.LinkState.DISCONNECTED) {
              // Removed under the lock so that a later CONNECTED creates a new channel; closing
              // waits until the lock is released.
              channelToClose = deviceStateChannels.remove(deviceIdentifier)
            }
          }

          // Channel subscription and closing happen outside the lock.
          channelToSubscribe?.subscribe()
          // NonCancellable replaces the scope's job in the context, so the close still runs after
          // stop has cancelled coroutineScope.
          channelToClose?.let { coroutineScope.launch(NonCancellable) { it.close() } }
        }

    activeSubscriptions[deviceIdentifier] = subscription
  }

  // ======================== Fake ACDC Provider ========================

  /**
   * Switch device monitoring from the current ACDC to [fakeAcdc], bypassing the mux. Does nothing
   * if a fake is already attached. After this call, device monitoring reflects devices from
   * [fakeAcdc] instead of the mux.
   */
  internal fun attachFake(fakeAcdc: LinkedAppManager) {
    // Stale channels are collected inside the lock and closed after it is released.
    val channels =
        synchronized(lock) {
          // originalAcdc serves as the attached flag: a second attach returns here and keeps the
          // first saved manager.
          if (originalAcdc != null) return
          originalAcdc = acdc
          devicesSubscription?.dispose()
          devicesSubscription = null
          stateSubscription?.dispose()
          stateSubscription = null
          val stale = clearAllDevices()
          // The fake is not started here and the saved manager is not stopped; only the
          // subscriptions move to the fake.
          acdc = fakeAcdc
          devicesSubscription =
              fakeAcdc.monitorDevices { device, isPaired -> deviceCallback(device, isPaired) }
          stateSubscription = fakeAcdc.monitorState {}
          BLog.d(TAG, "Attached fake ACDC — device monitoring bypasses mux")
          stale
        }
    // Closed on the calling thread after the lock is released.
    channels.forEach { it.close() }
  }

  /** Restore device monitoring to the mux that was active before attach. */
  internal fun detachFake() {
    val channels =
        synchronized(lock) {
          // Nothing to restore unless attachFake saved a manager.
          if (originalAcdc == null) return
          devicesSubscription?.dispose()
          devicesSubscription = null
          stateSubscription?.dispose()
          stateSubscription = null
          // Devices from the fake are dropped; devices come back only as the restored manager
          // reports them through the new callback.
          val stale = clearAllDevices()
          acdc = originalAcdc
          originalAcdc = null
          devicesSubscription =
              acdc?.monitorDevices { device, isPaired -> deviceCallback(device, isPaired) }
          stateSubscription = acdc?.monitorState {}
          BLog.d(TAG, "Detached fake ACDC — device monitoring restored to mux")
          stale
        }
    channels.forEach { it.close() }
  }

  /**
   * Takes the fifth slash-separated field and returns the text before its first colon. E.g.
   * "a/b/c/d/1234:x" gives "1234", while "a/b/c/d/1234" has no colon and gives "0", as does any
   * string with fewer than five fields.
   */
  internal fun extractBuildNumberFrom(socBuildInfo: String): String {
    val parts = socBuildInfo.split("/")
    if (parts.size >= 5) {
      val versionPart = parts[4]
      val versionParts = versionPart.split(":")
      if (versionParts.size >= 2) {
        return versionParts.firstOrNull() ?: versionPart
      }
    }

    BLog.e(
        TAG,
        "Failed to extract build number from socBuildInfo: $socBuildInfo. Returning 0 to deliberately fail compatibility check.")
    // getCompatibility parses "0" to 0, which fails against any positive minimum.
    return "0"
  }

  /**
   * The order of checks matters. A null or "0" input gives UNDEFINED. Development and emulator
   * builds are COMPATIBLE whatever their number. Only after that are the numbers compared.
   */
  internal fun getCompatibility(
      firmwareInfo: String?,
      deviceType: DeviceType
  ): DeviceCompatibility {
    BLog.d(TAG, "Checking compatibility for device: $deviceType, firmware: $firmwareInfo")
    if (firmwareInfo == null || firmwareInfo == "0") {
      BLog.d(TAG, "No firmware build number found, returning UNDEFINED")
      return DeviceCompatibility.UNDEFINED
    }

    val currentFirmwareBuildVersion = extractBuildNumberFrom(firmwareInfo)
    // A device type missing from FIRMWARE_VERSIONS gets minimum 0, so any build passes. E.g. build
    // "1234" against minimum "1200" is COMPATIBLE, against "1300" DEVICE_UPDATE_REQUIRED; "eng123"
    // parses to 0 but the development check returns first.
    val minimumFirmwareBuild = VersionData.FIRMWARE_VERSIONS[deviceType] ?: "0"
    val currentFirmwareVersion: Long = currentFirmwareBuildVersion.toLongOrNull() ?: 0
    val minimumFirmwareVersion: Long = minimumFirmwareBuild.toLongOrNull() ?: 0
    BLog.d(
        TAG,
        "Minimum firmware version $minimumFirmwareVersion, current firmware version $currentFirmwareVersion")
    if (isDevFirmwareBuild(currentFirmwareBuildVersion)) {
      BLog.d(TAG, "Internal firmware build found, returning COMPATIBLE")
      return DeviceCompatibility.COMPATIBLE
    }

    // Checked on the full firmwareInfo rather than the extracted number, e.g. "X_EMU_Y" matches.
    if (isEmulatorBuild(firmwareInfo)) {
      BLog.d(TAG, "Emulator build found, returning COMPATIBLE")
      return DeviceCompatibility.COMPATIBLE
    }

    return if (currentFirmwareVersion >= minimumFirmwareVersion) {
      DeviceCompatibility.COMPATIBLE
    } else {
      DeviceCompatibility.DEVICE_UPDATE_REQUIRED
    }
  }

  /**
   * One telemetry object per device, created lazily under lock on that device's first state
   * update.
   */
  private val deviceStateTelemetry = mutableMapOf<DeviceIdentifier, DeviceStateTelemetry>()

  // Device state updates from the glasses pass the device's telemetry gates.
  internal fun handleDeviceStateUpdate(deviceIdentifier: DeviceIdentifier, proto: DeviceState) {
    // Only the lookup is locked; recording runs outside the lock, on whatever thread delivers the
    // update.
    val telemetry =
        synchronized(lock) {
          deviceStateTelemetry.getOrPut(deviceIdentifier) {
            DeviceStateTelemetry(
                deviceIdentifier,
                emitSnapshot = { id, fields -> BLog.i(TAG, "Device state of $id: $fields") },
                emitThermalChange = { id, level -> BLog.i(TAG, "Thermal level of $id: $level") },
            )
          }
        }
    // Absent proto fields become null so unset values are told apart from defaults; charging, don
    // and hinge states are passed as read.
    val thermalLevel = thermalLevelOf(proto.thermalStatus.takeIf { proto.hasThermalStatus() })
    telemetry.recordSnapshot(
        proto.batteryLevel.takeIf { proto.hasBatteryLevel() },
        proto.chargingState,
        proto.donState,
        proto.hingeState,
        thermalLevel)
    // The thermal level feeds both the snapshot and the separate change tracking.
    telemetry.recordThermalChange(thermalLevel)
  }

  /**
   * Starts the given manager before registering for pairing reports, all under the lock.
   */
  fun start(acdc: LinkedAppManager) =
      synchronized(lock) {
        BLog.d(TAG, "Device Monitor starting")
        this.acdc = acdc
        acdc.start()
        devicesSubscription =
            acdc.monitorDevices { device, isPaired -> deviceCallback(device, isPaired) }
        stateSubscription = acdc.monitorState {}
        BLog.d(TAG, "Device Monitor started")
      }

  /**
   * Clears the same state as clearAllDevices plus the manager subscriptions and the scope;
   * channels are closed after the lock is released, on the calling thread.
   */
  fun stop() {
    val channels =
        synchronized(lock) {
          BLog.d(TAG, "Device Monitor stopping")
          // Stops whichever manager is current, which is the fake one while attached.
          acdc?.stop()
          acdc = null

          devicesSubscription?.dispose()
          devicesSubscription = null
          stateSubscription?.dispose()
          stateSubscription = null
          activeSubscriptions.values.forEach { it.dispose() }
          activeSubscriptions.clear()
          activeLinkLeases.values.forEach { it.dispose() }
          activeLinkLeases.clear()

          linkedDevices.clear()
          val snapshot = deviceStateChannels.values.toList()
          deviceStateChannels.clear()
          _devices.value = emptySet()
          devicesMetadataMap.clear()

          // Later launches on this scope without NonCancellable are cancelled before running, so a
          // subsequent CONNECTED starts no firmware request.
          coroutineScope.cancel()
          BLog.d(TAG, "Device Monitor stopped")
          snapshot
        }
    channels.forEach { it.close() }
  }

  fun getLinkedDevice(identifier: DeviceIdentifier): LinkedDevice? = synchronized(lock) {
    linkedDevices[identifier]
  }

  /**
   * Makes an empty-name placeholder for an unknown device so callers always get a flow to collect;
   * a later pairing report keeps this placeholder.
   */
  internal fun getOrCreateDeviceInfo(identifier: DeviceIdentifier): StateFlow<Device> =
      synchronized(lock) {
        devicesMetadataMap.getOrPut(identifier) { MutableStateFlow(Device("")) }
      }

  /**
   * Returns only the stored snapshot: null when the device was never reported or has been
   * unpaired.
   */
  fun getDeviceMetadata(linkedDevice: LinkedDevice): Device? =
      synchronized(lock) {
        val identifier = DeviceIdentifier(linkedDevice.metadata.deviceStableId)
        devicesMetadataMap[identifier]?.value
      }

  fun getDeviceMetadata(identifier: DeviceIdentifier): Device? = synchronized(lock) {
    devicesMetadataMap[identifier]?.value
  }

  /**
   * Called from deviceCallback, from the REMOVED state or by other callers. It leaves devices and
   * devicesMetadataMap untouched, so the device stays listed.
   */
  fun stopMonitoringDevice(deviceIdentifier: DeviceIdentifier) =
      synchronized(lock) {
        BLog.d(TAG, "Stopping monitoring device: $deviceIdentifier")
        activeSubscriptions[deviceIdentifier]?.dispose()
        activeSubscriptions.remove(deviceIdentifier)

        activeLinkLeases[deviceIdentifier]?.dispose()
        activeLinkLeases.remove(deviceIdentifier)
        // Also drops the caller history LeaseAuditTracker keeps for the error reports above.
        LeaseAuditTracker.evict(deviceIdentifier)

        linkedDevices.remove(deviceIdentifier)
        // The close runs in a NonCancellable coroutine, off the lock and unaffected by
        // coroutineScope's cancellation.
        deviceStateChannels.remove(deviceIdentifier)?.let {
          coroutineScope.launch(NonCancellable) { it.close() }
        }
      }
}
