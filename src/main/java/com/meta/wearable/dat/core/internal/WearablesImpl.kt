/*
 * Builds the SDK's managers and exposes device lists, registration, permission checks and device
 * sessions through them. create() sets things up in a fixed order. It loads native libraries, sets
 * the error context, reads configuration and starts analytics. It then adds an optional crash
 * reporter and the registration manager. Next come ACDC and the device manager. The session and
 * health managers are built on the device manager, and an Airship provider is added last by
 * reflection if present. Permission checks are serialized per device by a mutex and keep one
 * PermissionsSession per device. createSession keeps at most one non-stopped DeviceSession per
 * device in `sessions`.
 */
package com.meta.wearable.dat.core.internal

import android.app.Activity
import android.content.Context
import com.facebook.debug.log.BLog
import com.facebook.soloader.SoLoader
import com.meta.wearable.acdc.airbridge.AirBridgeACDCProvider
import com.meta.wearable.acdc.sdk.ACDC
import com.meta.wearable.acdc.sdk.analytics.noop.NoOpACDCEventLogger
import com.meta.wearable.dat.core.internal.analytics.Analytics
import com.meta.wearable.dat.core.internal.configuration.DatConfiguration
import com.meta.wearable.dat.core.internal.crashreporting.CrashReporter
import com.meta.wearable.dat.core.internal.device.DeviceManager
import com.meta.wearable.dat.core.internal.health.DeviceHealthManager
import com.meta.wearable.dat.core.internal.permissions.PermissionRequestHandler
import com.meta.wearable.dat.core.internal.permissions.PermissionsSession
import com.meta.wearable.dat.core.internal.registration.RegistrationManager
import com.meta.wearable.dat.core.internal.registration.RegistrationManagerImpl
import com.meta.wearable.dat.core.internal.session.SessionManager
import com.meta.wearable.dat.core.selectors.DeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DatErrorImpl
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.core.types.DeviceState
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionError
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationError
import com.meta.wearable.dat.core.types.RegistrationState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The manager fields are vars, and the getters below read them on every access, so a reassigned
 * manager is used by later calls. Sessions already created keep the managers they were given.
 */
internal class WearablesImpl
private constructor(
    internal val context: Context,
    internal val configuration: DatConfiguration,
    internal var sessionManager: SessionManager,
    internal var registrationManager: RegistrationManager,
    internal var deviceManager: DeviceManager,
    internal var healthManager: DeviceHealthManager,
) {
  companion object {
    private const val TAG = "DAT:CORE:Wearables"

    /** Creates a new WearablesImpl instance using core-module internal types. */
    internal fun create(
        context: Context,
        registrationManager: RegistrationManager? = null,
    ): WearablesImpl {
      // Most setup below receives the application context, so long-lived objects do not hold the
      // caller's context.
      val applicationContext = context.applicationContext

      // Initialize SoLoader for native libraries
      SoLoader.init(applicationContext, 0)

      // Set app context for error messages
      DatErrorImpl.setAppContext(applicationContext)

      val configuration = DatConfiguration.fromContext(applicationContext)

      Analytics.initialize(applicationContext, configuration)

      // Initialize crash reporter if enabled
      val crashReporter =
          if (configuration.crashReportingEnabled) {
            // The reporter is installed right away, but it is stored on the instance only after
            // construction. When reporting is disabled it stays null.
            CrashReporter.create(applicationContext).also { it.install() }
          } else {
            null
          }

      // With no manager supplied, a new RegistrationManagerImpl is created and prepared only when
      // isDefaultInstance() returns true.
      val registrationManagerImpl =
          registrationManager ?: RegistrationManagerImpl().also {
            if (it.isDefaultInstance()) {
              it.prepareWithContext(applicationContext)
            }
          }

      // The provider is a lambda, so dev mode is read each time analytics asks rather than fixed
      // at startup.
      Analytics.setIsDevModeProvider { registrationManagerImpl.isDevMode() }

      // A caller-supplied RegistrationManagerImpl gets the same default-instance preparation.
      // Other RegistrationManager types are used as given.
      if (registrationManager is RegistrationManagerImpl) {
        if (registrationManager.isDefaultInstance()) {
          registrationManager.prepareWithContext(context)
        }
      }

      val acdc = ACDC.getInstance(context, NoOpACDCEventLogger())

      // The AirBridge native library may not be available; failure is non-fatal.
      try {
        // Only UnsatisfiedLinkError is caught here, so any other error thrown by this call
        // propagates out of create().
        AirBridgeACDCProvider.getInstance(acdc)
      } catch (e: UnsatisfiedLinkError) {
        BLog.w(TAG, "AirBridge native library not available, skipping provider init", e)
      }

      val deviceManager = DeviceManager()
      // The device manager is started with ACDC before the session and health managers that depend
      // on it are built.
      deviceManager.start(acdc)

      val sessionManager =
          SessionManager(
              deviceManager,
              configuration.thirdPartyAppId,
              isDevMode = { registrationManagerImpl.isDevMode() })

      val healthManager = DeviceHealthManager(deviceManager, sessionManager)
      healthManager.start()

      // Create Airship provider if its factory is present in this build
      val airshipProvider =
          try {
            // The factory is found by name at runtime, so this code does not need the Airship
            // classes to compile. ClassNotFoundException is logged at debug level. Any other
            // Exception is logged as a warning, including a failure thrown inside build(), which
            // arrives wrapped by invoke(). Both cases leave the provider null.
            val factoryClass =
                Class.forName(
                    "com.meta.wearable.dat.core.internal.airship.AirshipProviderFactory")
            val factory = factoryClass.getDeclaredConstructor().newInstance()
            val buildMethod = factoryClass.getMethod("build", android.content.Context::class.java)
            buildMethod.invoke(factory, applicationContext)
          } catch (e: ClassNotFoundException) {
            // Airship module not present in this build tier
            BLog.d(TAG, "Airship support not available in this build tier")
            null
          } catch (e: Exception) {
            BLog.w(TAG, "Failed to initialize AirshipProviderFactory", e)
            null
          }

      // The Airship provider and crash reporter are not constructor parameters, so they are
      // assigned in apply after construction.
      return WearablesImpl(
              applicationContext,
              configuration,
              sessionManager,
              registrationManagerImpl,
              deviceManager,
              healthManager)
          .apply {
            this.airshipProvider = airshipProvider
            this.crashReporter = crashReporter
          }
    }
  }

  internal var airshipProvider: Any? = null
  private var savedAirshipProvider: Any? = null
  internal var crashReporter: CrashReporter? = null
  internal var permissionRequestHandler: PermissionRequestHandler? = null

  // Swaps in a replacement provider and keeps the current one for detachFakeAirshipProvider().
  // Calls must alternate. After two attaches without a detach, the saved value is the first
  // replacement, and detaching restores that.
  internal fun attachFake(airshipProvider: Any) {
    savedAirshipProvider = this.airshipProvider
    this.airshipProvider = airshipProvider
  }

  internal fun detachFakeAirshipProvider() {
    airshipProvider = savedAirshipProvider
    savedAirshipProvider = null
  }

  // Guards only the two registration calls below.
  private val lock: Object = Object()
  // Holds the most recent PermissionsSession per device. A session stays here after its check
  // finishes, until the next check on that device stops it.
  private val activePermissionsSessions = ConcurrentHashMap<DeviceIdentifier, PermissionsSession>()
  // One mutex per device, created on first use and never removed.
  private val permissionMutexes = ConcurrentHashMap<DeviceIdentifier, Mutex>()

  val devices: StateFlow<Set<DeviceIdentifier>>
    get() = deviceManager.devices

  val devicesMetadata: Map<DeviceIdentifier, StateFlow<Device>>
    get() = deviceManager.devicesMetadataMap

  val registrationState: StateFlow<RegistrationState>
    get() = registrationManager.registrationState

  val registrationErrorStream: Flow<RegistrationError>
    get() = registrationManager.registrationErrorStream

  // Both registration directions share `lock`, so only one askRegistration call runs at a time.
  fun startRegistration(activity: Activity) =
      synchronized(lock) { registrationManager.askRegistration(activity, register = true) }

  fun startUnregistration(activity: Activity) =
      synchronized(lock) { registrationManager.askRegistration(activity, register = false) }

  // Tries devices in the set's iteration order and returns the first successful result. Devices
  // without a linked device are skipped. Example: device A is unlinked and skipped, device B
  // throws and sets the fallback to INTERNAL_ERROR, and device C fails with error X, so the result
  // is failure(X). If every device is skipped, the result is INTERNAL_ERROR, not NO_DEVICE.
  suspend fun checkPermissionStatus(
      permission: Permission
  ): DatResult<PermissionStatus, PermissionError> {
    // Set a fallback error so if the current permissions session is missing
    // or fails we will have a previous error to surface back if all devices fail.
    var fallbackError: PermissionError = PermissionError.INTERNAL_ERROR

    // Retrieve all devices and return early if none exist
    val allDevices = deviceManager.devices.value
    if (allDevices.isEmpty()) return DatResult.failure(PermissionError.NO_DEVICE)

    // Iterate through all devices and return the first valid result
    // Only fail if all devices fail and surface the last fallback
    for (deviceId in allDevices) {
      val linkedDevice = deviceManager.getLinkedDevice(deviceId) ?: continue

      // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for one device get
      // the same mutex.
      val mutex = permissionMutexes.computeIfAbsent(deviceId) { Mutex() }

      val result =
          mutex.withLock {
            // Stopping and replacing the old session inside the mutex means two concurrent checks
            // on one device never both run a session at once.
            activePermissionsSessions[deviceId]?.stop()

            val newSession = PermissionsSession(deviceManager, linkedDevice)
            activePermissionsSessions[deviceId] = newSession
            try {
              // The whole check runs while holding the device's mutex, so a second check on the
              // same device waits for this one.
              newSession.checkPermission(permission)
            } catch (e: Exception) {
              BLog.e(
                  TAG,
                  "Failed to check permission status for device $deviceId, error: ${e.message}",
              )

              // A thrown exception becomes null, which the loop below treats as an internal error
              // for this device.
              null
            }
          }

      if (result != null) {
        if (result.isSuccess) {
          BLog.d(
              TAG,
              "Found permission status ${result.getOrNull()} for device $deviceId and permission ${permission.androidPermissionName}",
          )
          return result
        }

        if (result.isFailure) {
          // A failure with no error attached also falls back to INTERNAL_ERROR.
          fallbackError = result.errorOrNull() ?: PermissionError.INTERNAL_ERROR
        }
      } else {
        // We don't have an error to fallback to so set to internal error
        fallbackError = PermissionError.INTERNAL_ERROR
      }
    }

    return DatResult.failure(fallbackError)
  }

  // Passed to each DeviceSession so it can remove itself from [sessions]
  private fun unregisterSession(device: DeviceIdentifier) {
    // Removes by key alone, so whatever session is currently mapped to the device is removed.
    sessions.remove(device)
  }

  fun getDeviceState(deviceIdentifier: DeviceIdentifier): StateFlow<DeviceState> =
      healthManager.getDeviceState(deviceIdentifier)

  // Keeps all sessions while they're alive, even inactive ones.
  internal val sessions = ConcurrentHashMap<DeviceIdentifier, DeviceSession>()

  internal fun createSession(
      deviceSelector: DeviceSelector
  ): DatResult<DeviceSession, DeviceSessionError> {
    BLog.d(TAG, "Creating session for device selector: ${deviceSelector.activeDevice()}")

    // Fails only when both the device set and the metadata map are empty. If either has entries,
    // the selector is consulted.
    if (deviceManager.devices.value.isEmpty() && deviceManager.devicesMetadataMap.isEmpty()) {
      BLog.d(TAG, "No eligible devices found")
      return DatResult.failure(DeviceSessionError.NO_ELIGIBLE_DEVICE)
    }

    val resolvedDevice = deviceSelector.activeDevice()
    if (resolvedDevice == null) {
      BLog.d(TAG, "No resolved devices")
      return DatResult.failure(DeviceSessionError.NO_ELIGIBLE_DEVICE)
    }

    // Check if resolved device is unlinked
    deviceManager.devicesMetadataMap[resolvedDevice]?.value?.let { device ->
      if (device.linkState != LinkState.CONNECTED) {
        // A resolved device with no metadata entry passes this check. Only a known entry whose
        // link state is not CONNECTED is rejected.
        BLog.d(
            TAG,
            "Resolved device $resolvedDevice is not connected (${device.linkState})",
        )
        return DatResult.failure(DeviceSessionError.NO_ELIGIBLE_DEVICE)
      }
    }

    val existingSession = sessions[resolvedDevice]
    // A STOPPED session may be replaced, while a session in any other state blocks a new one for
    // that device.
    if (existingSession != null && existingSession.state.value != DeviceSessionState.STOPPED) {
      BLog.d(TAG, "Found existing session for device $resolvedDevice")
      return DatResult.failure(DeviceSessionError.SESSION_ALREADY_EXISTS)
    }

    // The session gets ::unregisterSession so it can remove its own entry from `sessions`.
    val newSession =
        DeviceSession(
            resolvedDevice,
            sessionManager,
            ::unregisterSession,
            healthManager,
            deviceInfo = deviceManager.getOrCreateDeviceInfo(resolvedDevice),
        )

    // Putting the session in the map replaces any stopped session kept for this device.
    sessions[resolvedDevice] = newSession
    BLog.d(TAG, "Created session for device $resolvedDevice")
    return DatResult.success(newSession)
  }
}
