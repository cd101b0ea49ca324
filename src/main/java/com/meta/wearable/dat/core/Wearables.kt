package com.meta.wearable.dat.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import com.facebook.debug.log.BLog
import com.meta.wearable.dat.core.internal.WearablesImpl
import com.meta.wearable.dat.core.internal.analytics.Analytics
import com.meta.wearable.dat.core.internal.configuration.DatConfiguration
import com.meta.wearable.dat.core.internal.crashreporting.CrashReporter
import com.meta.wearable.dat.core.internal.device.DeviceManager
import com.meta.wearable.dat.core.internal.health.DeviceHealthManager
import com.meta.wearable.dat.core.internal.registration.RegistrationManager
import com.meta.wearable.dat.core.internal.session.SessionManager
import com.meta.wearable.dat.core.selectors.DeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.DatErrorImpl
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.core.types.DeviceState
import com.meta.wearable.dat.core.types.NavigationError
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionError
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationError
import com.meta.wearable.dat.core.types.RegistrationState
import com.meta.wearable.dat.core.types.WearablesError
import com.meta.wearable.dat.core.types.WearablesException
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide entry point. Every accessor below goes through getInstance, so it throws
 * WearablesException(NOT_INITIALIZED) before initialize and again after reset.
 */
object Wearables {
  private const val TAG = "DAT:CORE:Wearables"

  /**
   * Reflects the app's registration state with the Meta AI application.
   * Emits [RegistrationState.REGISTERED] when the app is successfully registered.
   */
  val registrationState: StateFlow<RegistrationState>
    /**
     * Provides the current registration state with the Meta AI app.
     *
     * @return StateFlow emitting [RegistrationState] whenever the state changes
     * @throws WearablesException if accessed before SDK initialization
     */
    get() = getInstance().registrationState

  /**
   * Returns the flow of registration errors of the current Wearables SDK instance.
   */
  val registrationErrorStream: Flow<RegistrationError>
    /**
     * Emits [RegistrationError] when registration fails.
     *
     * @return Flow emitting [RegistrationError]s
     * @throws WearablesException if accessed before SDK initialization
     */
    get() = getInstance().registrationErrorStream

  /**
   * Provides real-time updates of paired device identifiers.
   * This Flow emits immutable sets of device identifiers whenever the device list changes.
   *
   * Example usage:
   * ```
   * Wearables.devices.collect { identifiers ->
   *   // Handle updated list of paired device identifiers
   * }
   * ```
   */
  val devices: StateFlow<Set<DeviceIdentifier>>
    get() = getInstance().devices

  /**
   * Provides access to metadata for all paired devices.
   *
   * The returned map contains [DeviceIdentifier] keys and [StateFlow] values that emit [Device]
   * instances.
   */
  val devicesMetadata: Map<DeviceIdentifier, StateFlow<Device>>
    get() = getInstance().devicesMetadata

  /**
   * Returns the device state for the given device identifier as a StateFlow.
   *
   * @param deviceIdentifier Device identifier
   * @return StateFlow that emits [DeviceState] updates
   * @throws WearablesException if accessed before SDK initialization
   */
  fun getDeviceState(deviceIdentifier: DeviceIdentifier): StateFlow<DeviceState> =
      getInstance().getDeviceState(deviceIdentifier)

  /**
   * Initiates the initialization of the Wearables SDK.
   *
   * @param context Application context
   * @return [DatResult] indicating success or failure with specific error type
   */
  @Throws(IOException::class, InterruptedException::class)
  fun initialize(context: Context): DatResult<Unit, WearablesError> {
    // Check and create happen under one lock, so with concurrent calls only one WearablesImpl is
    // created and every later call gets ALREADY_INITIALIZED.
    synchronized(lock) {
      if (instance == null) {
        instance = WearablesImpl.create(context)
        return DatResult.success(Unit)
      }
      BLog.e(TAG, "Wearables SDK already initialized")
      return DatResult.failure(WearablesError.ALREADY_INITIALIZED)
    }
  }

  /** Returns true if running in DevMode, false otherwise. */
  fun isDevMode(): Boolean = getInstance().registrationManager.isDevMode()

  /**
   * Initiates registration with the Meta AI app.
   *
   * Errors encountered while performing the operation are reported via
   * [registrationErrorStream].
   *
   * @param activity Activity used to navigate to the Meta AI app.
   */
  fun startRegistration(activity: Activity) = getInstance().startRegistration(activity)

  /**
   * Initiates unregistration with the Meta AI application.
   *
   * Errors encountered while performing the operation are reported via [registrationErrorStream].
   *
   * @param activity Activity used to navigate to the Meta AI app.
   */
  fun startUnregistration(activity: Activity) = getInstance().startUnregistration(activity)

  /**
   * Initiates the de-initialization of the Wearables Device Access Toolkit SDK.
   *
   * This method resets the SDK to allow subsequent calls to
   * [initialize]. All stored state and references will be cleared.
   */
  fun reset() {
    // Analytics is shut down only when an instance exists, before that instance is cleared.
    if (instance != null) {
      // Explicitly shutdown analytics before reset
      Analytics.shutdown()
    }
    // The crash reporter is uninstalled even if the SDK was never initialized. A null shared
    // reporter is skipped.
    CrashReporter.shared?.uninstall()
    // Clears the instance under the same lock initialize uses, so a later initialize builds a
    // fresh instance. The error app context is cleared at the same time.
    synchronized(lock) {
      // The managers let go of the shared link layer and the companion's service, so a later
      // initialize starts them afresh.
      instance?.run { healthManager.stop(); deviceManager.stop(); registrationManager.stop() }
      instance = null
      DatErrorImpl.setAppContext(null)
    }
  }

  /**
   * Creates a new device session with the specified device selector.
   *
   * The selector determines how a device is chosen for the session.
   *
   * @param deviceSelector The device selector to determine which device to use
   * @return DatResult containing the new DeviceSession on success, or a specific
   *   DeviceSessionError on failure.
   */
  fun createSession(
      deviceSelector: DeviceSelector,
  ): DatResult<DeviceSession, DeviceSessionError> {
    BLog.d(TAG, "Creating session with device selector: $deviceSelector")
    return getInstance().createSession(deviceSelector)
  }

  /**
   * Checks the current status of the given permission.
   *
   * @param permission The [Permission] to check
   * @return Result containing the [PermissionStatus] or a [PermissionError]
   */
  suspend fun checkPermissionStatus(
      permission: Permission
  ): DatResult<PermissionStatus, PermissionError> =
      getInstance().checkPermissionStatus(permission)

  /**
   * A contract for requesting permissions through the Meta AI app.
   */
  class RequestPermissionContract :
      ActivityResultContract<Permission, DatResult<PermissionStatus, PermissionError>>() {

    /**
     * Creates an intent for requesting the specified permission.
     *
     * @param context Application context
     * @param permission Permission to request
     * @return Intent for the permission request
     */
    override fun createIntent(context: Context, permission: Permission): Intent {
      // Configuration is read from the passed context on every call, so building the intent does
      // not touch the SDK instance.
      val config = DatConfiguration.fromContext(context)
      val metaAppId = config.thirdPartyWdcApplicationId
      val appPackageName: String = context.packageName
      val appName = config.thirdPartyAppName
      val permissionName: String = permission.name
      val intentData: Uri =
          Uri.Builder()
              .scheme(SCHEME)
              .authority(AUTHORITY)
              .appendPath(PATH_PERMISSIONS)
              .appendPath(PATH_REQUEST)
              .appendQueryParameter(APP_PACKAGE_NAME, appPackageName)
              .appendQueryParameter(DEVICE_PERMISSION, permissionName)
              .appendQueryParameter(META_APP_ID, metaAppId)
              .appendQueryParameter(APP_NAME, appName)
              .build()
      // ACTION_VIEW lets any activity registered for this scheme and authority receive the
      // request.
      return Intent(Intent.ACTION_VIEW, intentData)
    }

    /**
     * Parses the result from the permission request.
     *
     * @param resultCode Result code from the activity
     * @param intent Resulting intent containing permission status
     * @return [DatResult] indicating the [PermissionStatus]
     */
    override fun parseResult(
        resultCode: Int,
        intent: Intent?,
    ): DatResult<PermissionStatus, PermissionError> {
      val status = intent?.getStringExtra(PERMISSION_GRANTED_PARAM)
      // Both ALLOW_ALWAYS and ALLOW_ONCE count as granted. A null intent, a missing extra or any
      // other value falls through to Denied.
      return if (status in PERMISSION_GRANTED_RESULT) {
        DatResult.success(PermissionStatus.Granted)
      } else {
        BLog.e(
            TAG,
            "Permission request failed with grant state: $status and result code: $resultCode",
        )
        // A refusal is still a success carrying Denied. The result code is only logged and never
        // changes the outcome.
        DatResult.success(PermissionStatus.Denied)
      }
    }

    /**
     * Handles permission requests directly in the current process when a permission request
     * handler is available.
     *
     * @param context Application context
     * @param input Permission to request
     * @return SynchronousResult indicating the [com.meta.wearable.dat.core.types.PermissionStatus],
     *   or null if the request has to go through the Meta AI app
     */
    override fun getSynchronousResult(
        context: Context,
        input: Permission,
    ): ActivityResultContract.SynchronousResult<DatResult<PermissionStatus, PermissionError>>? {

      // Use the in-process permission request handler if there is one.
      return Wearables.getInstance().permissionRequestHandler?.let {
        // An in-process handler takes precedence: no intent is built and the Meta AI app need not
        // be installed.
        SynchronousResult(it.handlePermissionRequest(input))
      }
          ?:
          // Otherwise check that the Meta AI app can take the request
          if (createIntent(context, input)
                  .resolveActivity(context.packageManager) == null) {
        // Returning a synchronous failure stops the launcher from starting an activity that
        // nothing resolves. Returning null lets the launch proceed normally.
        BLog.e(TAG, "No companion app installed to handle permission request")
        SynchronousResult(DatResult.failure(PermissionError.META_AI_NOT_INSTALLED))
      } else null
    }

    private companion object {
      private const val SCHEME = "fb-viewapp"
      private const val AUTHORITY = "device"
      private const val PATH_PERMISSIONS = "permissions"
      private const val PATH_REQUEST = "request"
      private const val DEVICE_PERMISSION = "devicePermission"
      private const val META_APP_ID = "metaAppId"
      private const val APP_NAME = "appName"
      private const val APP_PACKAGE_NAME = "appPackageName"
      private const val PERMISSION_GRANTED_PARAM = "permission_granted"
      private val PERMISSION_GRANTED_RESULT = setOf("ALLOW_ALWAYS", "ALLOW_ONCE")
    }
  }

  /**
   * Requests that the Meta AI app open the Firmware Update Screen.
   *
   * @param activity An activity context used to open a target intent.
   * @return DatResult indicating success or specific NavigationError on failure:
   *   - NOT_REGISTERED: App is not registered with the Meta AI app
   *   - META_AI_NOT_INSTALLED: Meta AI app is not installed
   */
  fun openFirmwareUpdate(activity: Activity): DatResult<Unit, NavigationError> {
    // Registration is checked first, so an unregistered app gets NOT_REGISTERED even when Meta AI
    // is not installed.
    if (registrationState.value != RegistrationState.REGISTERED) {
      return DatResult.failure(NavigationError.NOT_REGISTERED)
    }

    return openCompanionDestination(activity, buildDatDeepLink(DAT_ACTION_UPDATE_FIRMWARE))
  }

  /**
    * Navigates to the Meta AI app to apply a .DAT app software update.
    *
     * @param activity An activity context used to open a target intent.
     * @return DatResult indicating success or specific NavigationError on failure:
    *   - NOT_REGISTERED: App is not registered with the Meta AI app
    *   - META_AI_NOT_INSTALLED: Meta AI app is not installed
     */
    fun openDATGlassesAppUpdate(activity: Activity): DatResult<Unit, NavigationError> {
      if (registrationState.value != RegistrationState.REGISTERED) {
        return DatResult.failure(NavigationError.NOT_REGISTERED)
      }

      // The id comes from the instance's configuration, unlike the permission contract, which
      // reads it from the context.
      val appId = getInstance().configuration.thirdPartyWdcApplicationId
      return openCompanionDestination(activity, buildDatAppUpdateDeepLink(appId))
    }

  private const val DAT_ACTION_UPDATE_FIRMWARE = "update_firmware"

  private fun buildDatDeepLink(action: String, appId: String? = null, isDevMode: Boolean? = null): Uri {
    return Uri.Builder()
      .scheme("fb-viewapp")
      .authority("stella")
      .appendPath("dat")
      .appendQueryParameter("action", action)
      .appendQueryParameter("minAppVersion", "282")
      .appendQueryParameter("sdkVersion", "0.9.0.30.0")
      .also { builder -> appId?.let { builder.appendQueryParameter("appId", it) } }
      .also { builder -> isDevMode?.let { builder.appendQueryParameter("isDevMode", it.toString()) } }
      .build()
  }

  private fun openCompanionDestination(activity: Activity, uri: Uri): DatResult<Unit, NavigationError> {
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
      addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
    }

    // Resolving first turns a missing handler into META_AI_NOT_INSTALLED, so startActivity does
    // not throw ActivityNotFoundException.
    if (intent.resolveActivity(activity.packageManager) == null) {
      return DatResult.failure(NavigationError.META_AI_NOT_INSTALLED)
    }

    activity.startActivity(intent)
    return DatResult.success(Unit)
  }

  /**
   * A blank appId is left out of the link instead of being sent empty. isDevMode() reads the
   * instance, so this throws before initialize. With appId "123" and dev mode off, the link ends
   * in &appId=123&isDevMode=false.
   */
  internal fun buildDatAppUpdateDeepLink(appId: String): Uri =
    buildDatDeepLink(DAT_ACTION_UPDATE_DAT_APP, appId.takeIf { it.isNotBlank() }, isDevMode())

  private const val DAT_ACTION_UPDATE_DAT_APP = "update_dat_app"

  /**
   * Throws WearablesException(NOT_INITIALIZED) when initialize has not run or reset has cleared
   * the instance.
   */
  internal fun getInstance(): WearablesImpl =
      instance ?: throw WearablesException(WearablesError.NOT_INITIALIZED)
  private val lock = Any()
  @Volatile private var instance: WearablesImpl? = null

  /**
   * The setter replaces the manager on the current instance only. A later reset and initialize
   * brings back whatever WearablesImpl.create supplies.
   */
  internal var deviceManager: DeviceManager
    get() = getInstance().deviceManager
    set(value) {
      getInstance().deviceManager = value
    }

  internal var sessionManager: SessionManager
    get() = getInstance().sessionManager
    set(value) {
      getInstance().sessionManager = value
    }

  /**
   * Overload that injects a RegistrationManager. It follows the same single-instance rule as the
   * public initialize.
   */
  @Throws(IOException::class, InterruptedException::class)
  internal fun initialize(
      context: Context,
      registrationManager: RegistrationManager,
  ): DatResult<Unit, WearablesError> {
    synchronized(lock) {
      if (instance == null) {
        instance = WearablesImpl.create(context, registrationManager)
        return DatResult.success(Unit)
      }
      BLog.e(TAG, "Wearables SDK already initialized")
      return DatResult.failure(WearablesError.ALREADY_INITIALIZED)
    }
  }

  /**
   * Returns the context held by the instance and throws before initialize.
   */
  internal val context: Context
    get() = getInstance().context

  internal var healthManager: DeviceHealthManager
    get() = getInstance().healthManager
    set(value) {
      getInstance().healthManager = value
    }

  internal val airshipProvider: Any?
    get() = getInstance().airshipProvider
}
