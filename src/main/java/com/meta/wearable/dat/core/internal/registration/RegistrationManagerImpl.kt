/*
 * Tracks whether the app is registered, publishes that state as a StateFlow, and sends failures on
 * a separate error stream. prepareWithContext sets up device detection, the registrar and
 * attestation, restores the dev-mode flag from shared preferences, and starts two monitors. The
 * first follows nearby-device availability and moves only between UNAVAILABLE and AVAILABLE; the
 * second follows the registrar's own status and sets REGISTERED or falls back by device presence.
 * askRegistration moves to REGISTERING or UNREGISTERING, builds an intent through the intent
 * launcher and starts the external activity. The outcome comes from the registrar monitor, the
 * activity result, or a 30-second timer that reverts the state. Every state change goes through
 * setRegistration under one shared lock, which also logs analytics steps and starts or stops
 * device detection.
 */
package com.meta.wearable.dat.core.internal.registration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import com.facebook.debug.log.BLog
import com.facebook.wearable.common.concurrency.coroutines.WearableDispatchers
import com.meta.wearable.acdc.sdk.api.ACDCSecureRegistrar
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.registrar.ACDCSecureRegistrarImpl
import com.meta.wearable.dat.core.internal.analytics.Analytics
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKRegisterEvent
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKRegisterEventType
import com.meta.wearable.dat.core.internal.attestation.AttestationManager
import com.meta.wearable.dat.core.internal.configuration.DatConfiguration
import com.meta.wearable.dat.core.internal.types.DatErrorAnalytics
import com.meta.wearable.dat.core.types.RegistrationError
import com.meta.wearable.dat.core.types.RegistrationState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch

/**
 * Every constructor argument is optional. A null context defers setup to prepareWithContext, and a
 * registrar or attestationManager passed in is kept, because prepareWithContext only creates the
 * ones that are still null.
 */
internal class RegistrationManagerImpl(
    context: Context? = null,
    private val dispatcher: CoroutineDispatcher = WearableDispatchers.main().immediate,
    private var registrar: ACDCSecureRegistrar? = null,
    private var attestationManager: AttestationManager? = null,
    private val telemetry: RegistrationTelemetry = RegistrationTelemetry(),
) : RegistrationManager {

  /**
   * PREF_IS_DEV_MODE serves both as the shared-preferences key and as the boolean extra read from
   * the activity result.
   */
  companion object {
    const val TAG = "DAT:CORE:RegistrationManager"
    private const val PREFS_NAME = "dat_registration"
    private const val PREF_IS_DEV_MODE = "is_dev_mode"
    const val ACTION_REGISTER = "register"
    const val ACTION_UNREGISTER = "unregister"
    /**
     * 1000 * 30 = 30,000 ms, so a pending register or unregister is reverted after 30 seconds; the
     * log messages divide by 1000 to print 30.
     */
    private const val TIMEOUT_MILLIS = 1000L * 30
  }

  /**
   * One monitor guards the state, launchers and service references. JVM monitors are reentrant, so
   * setRegistration can be called from code that already holds the lock, including the timer and
   * activity-result callbacks.
   */
  private val lock = Any()
  /**
   * SupervisorJob keeps one failed child, such as an attestation fetch or a timer, from cancelling
   * the others. With the immediate main dispatcher, a launch made on the main thread runs at once
   * up to its first suspension.
   */
  private val scope = CoroutineScope(SupervisorJob() + dispatcher)
  /**
   * Set only in prepareWithContext. While it is null the instance counts as default, and no
   * detection is started, stopped or consulted for fallback states.
   */
  private var deviceDetectionProvider: DeviceDetectionProvider? = null
  private var intentLauncher: IntentLauncher = IntentLauncherImpl()
  /**
   * Null until prepareWithContext runs; before then dev mode is neither restored nor saved.
   */
  private var prefs: SharedPreferences? = null

  /**
   * Launcher for the current request, registered under a fixed key. It is unregistered before a
   * new one is made and again once a result arrives.
   */
  private var registrationLauncher: ActivityResultLauncher<Intent>? = null
  /**
   * Handle returned by registrar.monitorState. It is disposed by stop and whenever the registrar
   * is swapped by attachFake or detachFake.
   */
  private var registrarMonitor: Subscription? = null

  // Timer that reverts a registering or unregistering state when no result arrives in time.
  private var stateTimeoutJob: Job? = null

  // Original services, saved while fakes are attached and restored when they are detached.
  private var originalRegistrar: ACDCSecureRegistrar? = null
  private var originalIntentLauncher: IntentLauncher? = null
  private var originalAttestationManager: AttestationManager? = null
  private var originalDevMode: Boolean = false

  /**
   * A fresh random id is created on each askRegistration call and attached to every analytics
   * event. This lets a flow's start, completion and failure share one id.
   */
  private var linkingFlowId: String? = null

  /**
   * Starts as UNAVAILABLE; the value is assigned only inside setRegistration.
   */
  private val _registrationState = MutableStateFlow(RegistrationState.UNAVAILABLE)

  override val registrationState: StateFlow<RegistrationState> = _registrationState.asStateFlow()

  /**
   * There is no replay, so errors emitted while nobody collects are lost. With 16 extra slots and
   * DROP_OLDEST, tryEmit never fails, and a slow collector loses the oldest errors first.
   */
  private val _registrationErrors =
      MutableSharedFlow<RegistrationError>(
          replay = 0,
          extraBufferCapacity = 16,
          onBufferOverflow = BufferOverflow.DROP_OLDEST,
      )

  override val registrationErrorStream: SharedFlow<RegistrationError> =
      _registrationErrors.asSharedFlow()

  /** Whether we are in dev mode, as reported by the last registration result. */
  private var devMode: Boolean = false

  /**
   * Passing a context here performs the same one-time setup as a later prepareWithContext call.
   */
  init {
    context?.let { prepareWithContext(it) }
  }

  /**
   * Maps an error to the reason string sent with telemetry failures; UNKNOWN and null both give
   * the same reason.
   */
  private fun failReason(error: RegistrationError?): String =
      when (error) {
        RegistrationError.ALREADY_REGISTERED -> "already_registered"
        RegistrationError.ALREADY_UNREGISTERED -> "already_unregistered"
        RegistrationError.META_AI_NOT_INSTALLED -> "meta_ai_not_installed"
        RegistrationError.FAILED_TO_REGISTER -> "failed_to_register"
        RegistrationError.FAILED_TO_UNREGISTER -> "failed_to_unregister"
        RegistrationError.UNKNOWN,
        null -> "unknown"
      }

  /**
   * True until prepareWithContext has set a detection provider; attachFake does not change it.
   */
  internal fun isDefaultInstance(): Boolean = deviceDetectionProvider == null

  /**
   * Returns whether currently in dev mode.
   * @return true if in dev mode, false otherwise.
   */
  override fun isDevMode(): Boolean = synchronized(lock) { devMode }

  /**
   * Runs its setup once: the null check on deviceDetectionProvider makes later calls only log. If
   * AttestationManager construction throws, the field stays null, and register requests then go
   * out with null attestation values.
   */
  internal fun prepareWithContext(context: Context) =
      synchronized(lock) {
        if (deviceDetectionProvider == null) {
          deviceDetectionProvider = BluetoothDeviceDetectionProvider(context)
          if (registrar == null) {
            registrar = ACDCSecureRegistrarImpl(context)
          }
          // Initialize AttestationManager for attestation fetching
          if (attestationManager == null) {
            try {
              attestationManager = AttestationManager(context)
            } catch (e: Exception) {
              BLog.w(TAG, "Failed to initialize AttestationManager: ${e.message}")
            }
          }
          prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          // Restores the flag saved by the last non-cancelled activity result, or false when
          // nothing was saved.
          devMode = prefs?.getBoolean(PREF_IS_DEV_MODE, false) ?: false
          BLog.d(TAG, "Restored isDevMode=$devMode from preferences")

          RegistrationUtil.computePublicKeySha(registrar)
          // Set up availability and registrar monitoring
          setupAvailabilityMonitoring()

          // Availability monitoring is wired first. Because the state begins as UNAVAILABLE,
          // detection is already started when the registrar callback checks isStarted to choose
          // between AVAILABLE and UNAVAILABLE.
          setupRegistrarMonitoring()
        } else {
          BLog.d(TAG, "Already prepared")
        }
      }

  /**
   * Holds the lock for the whole call, and clears any earlier devMode so only this flow's activity
   * result can set it.
   */
  override fun askRegistration(activity: Activity, register: Boolean): Unit =
      synchronized(lock) {
        // reset devMode to false before each call to registration
        devMode = false
        val packageName = activity.packageName
        val config = DatConfiguration.fromContext(activity)
        val metaAppId = config.thirdPartyWdcApplicationId
        val applicationName = activity.applicationInfo.loadLabel(activity.packageManager).toString()

        val usesTools = config.usesTools

        val actionName = if (register) ACTION_REGISTER else ACTION_UNREGISTER
        // Example: register while REGISTERED, or unregister while UNAVAILABLE, takes the else
        // branch below and reports ALREADY_REGISTERED or ALREADY_UNREGISTERED. Unregister from
        // AVAILABLE still proceeds, because AVAILABLE is not the target state.
        val targetState =
            if (register) RegistrationState.REGISTERED else RegistrationState.UNAVAILABLE
        val intermediateState =
            if (register) RegistrationState.REGISTERING else RegistrationState.UNREGISTERING

        // Generate a new linkingFlowId for this registration flow
        this.linkingFlowId = UUID.randomUUID().toString()

        WearablesSDKRegisterEvent(Analytics)
            .setAppLinkingFlowId(linkingFlowId)
            .setRegistrationStep(
                if (register) WearablesSDKRegisterEventType.STARTED_REGISTRATION
                else WearablesSDKRegisterEventType.STARTED_UNREGISTRATION
            )
            .log()

        val flow =
            if (register) RegistrationTelemetry.Flow.REGISTER
            else RegistrationTelemetry.Flow.UNREGISTER
        val cancelledFlow =
            if (register) RegistrationTelemetry.Flow.UNREGISTER
            else RegistrationTelemetry.Flow.REGISTER
        // Cancels the opposite telemetry flow before beginning this one, so a register started
        // during a pending unregister (or the reverse) closes the older flow.
        telemetry.flowDidCancel(cancelledFlow)
        telemetry.flowDidBegin(flow)

        if (registrationState.value != targetState) {
          // Entering the intermediate state also arms the 30-second revert timer inside
          // setRegistration.
          setRegistration(intermediateState)
          val computedPublicKeySha = RegistrationUtil.computePublicKeySha(registrar)

          // For registration only: get attestation asynchronously
          if (register) {
            // Attestation is fetched in the scope, so this call may return before the intent is
            // launched. A failed fetch or a null manager still launches the intent, with both
            // attestation values null.
            scope.launch {
              try {
                val attestationResult = attestationManager?.generateAttestation()
                val (attestationSessionId, attestationCertChain) =
                    attestationResult?.fold(
                        { data -> data.sessionId to data.certChain },
                        { error, _ ->
                          BLog.w(TAG, "Failed to fetch attestation data: $error")
                          null to null
                        },
                    ) ?: (null to null)

                launchIntent(
                    activity = activity,
                    register = register,
                    packageName = packageName,
                    applicationName = applicationName,
                    metaAppId = metaAppId,
                    publicKeySha = computedPublicKeySha,
                    attestationSessionId = attestationSessionId,
                    attestationCertChain = attestationCertChain,
                    linkingFlowId = linkingFlowId,
                    usesTools = usesTools,
                )
              } catch (e: Exception) {
                // Cancellation is rethrown so that cancelling the scope is not reported as a
                // registration failure.
                if (e is CancellationException) throw e
                // Any other exception ends the register flow with FAILED_TO_REGISTER, landing on
                // AVAILABLE or UNAVAILABLE according to current device presence.
                telemetry.flowDidFail(RegistrationTelemetry.Flow.REGISTER, failReason(RegistrationError.FAILED_TO_REGISTER))
                setRegistration(
                    getAppropriateErrorState(RegistrationError.FAILED_TO_REGISTER),
                    RegistrationError.FAILED_TO_REGISTER,
                )
                BLog.e(TAG, e, "Registration intent failed")
              }
            }
          } else {
            // Unregister skips the coroutine and launches directly, while the lock is still held.
            launchIntent(
                activity = activity,
                register = register,
                packageName = packageName,
                applicationName = applicationName,
                metaAppId = metaAppId,
                publicKeySha = computedPublicKeySha,
                attestationSessionId = null, // No attestation for unregistration
                attestationCertChain = null,
                linkingFlowId = linkingFlowId,
                usesTools = usesTools,
            )
          }
        } else {
          BLog.e(TAG, "Application is already ${actionName}ed with Meta Wearables")
          val alreadyError =
              if (register) RegistrationError.ALREADY_REGISTERED
              else RegistrationError.ALREADY_UNREGISTERED
          telemetry.flowDidFail(
              flow,
              if (register) "already_registered" else "already_unregistered",
          )
          // The state is unchanged but an error is passed, so setRegistration does not return
          // early. It emits the error, cancels any timer and reapplies device detection for this
          // state.
          setRegistration(targetState, alreadyError)
        }
      }

  /**
   * Builds the intent and then does one of three things: starts the activity, does nothing for
   * AlreadyHandled, or reports the build error.
   */
  private fun launchIntent(
      activity: Activity,
      register: Boolean,
      packageName: String,
      applicationName: String,
      metaAppId: String?,
      publicKeySha: String?,
      attestationSessionId: String?,
      attestationCertChain: String?,
      linkingFlowId: String?,
      usesTools: Boolean,
  ) {
    // On AlreadyHandled nothing changes here; the intermediate state stays until the registrar
    // monitor reports or the timer reverts it.
    intentLauncher
        .buildRegistrationIntent(
            activity = activity,
            register = register,
            packageName = packageName,
            applicationName = applicationName,
            metaAppId = metaAppId,
            publicKeySha = publicKeySha,
            attestationSessionId = attestationSessionId,
            attestationCertChain = attestationCertChain,
            linkingFlowId = linkingFlowId,
            usesTools = usesTools,
        )
        .fold(
            { registrationData ->
              when (registrationData) {
                is RegistrationData.LaunchIntent ->
                    launchIntentForResult(activity, registrationData.intent, register)
                is RegistrationData.AlreadyHandled -> {}
              }
            },
            { error, _ ->
              val nextState = getAppropriateErrorState(error)
              // A build error always lands on AVAILABLE or UNAVAILABLE, for unregister as well as
              // register, and emits the error on the stream.
              setRegistration(nextState, error)
              telemetry.flowDidFail(
                  if (register) RegistrationTelemetry.Flow.REGISTER
                  else RegistrationTelemetry.Flow.UNREGISTER,
                  failReason(error),
              )
              BLog.e(TAG, "Failed to launch registration intent: $error")
            },
        )
  }

  /**
   * Controls device detection based on registration state. Device detection runs in unavailable and
   * available states, stops when registered and is left as it is while registering or
   * unregistering.
   */
  private fun manageDeviceDetection(registrationState: RegistrationState) =
      deviceDetectionProvider?.let { detectionProvider ->
        when (registrationState) {
          RegistrationState.REGISTERING,
          RegistrationState.UNREGISTERING -> {
            // During registration/unregistration, keep device detection in current state
            BLog.d(TAG, "Keeping device detection state during transition: $registrationState")
          }

          RegistrationState.UNAVAILABLE,
          RegistrationState.AVAILABLE -> {
            // Start device detection when not registered
            BLog.d(TAG, "Starting device detection for state: $registrationState")
            detectionProvider.start()
          }

          RegistrationState.REGISTERED -> {
            // Stop device detection when fully registered
            BLog.d(TAG, "Stopping device detection - device is registered")
            detectionProvider.stop()
          }
        }
      }

  /**
   * Collects availability values on the shared scope and handles each one under the lock. It then
   * starts detection if the state is UNAVAILABLE, and does nothing when there is no provider.
   */
  private fun setupAvailabilityMonitoring() =
      deviceDetectionProvider?.let { detectionProvider ->
        BLog.d(TAG, "Setting up device detection monitoring")
        // Only react to availability during incomplete registration states
        // When REGISTERED, lifecycle monitoring (ACDCSecureRegistrar) handles everything
        detectionProvider.deviceAvailabilityStream
            .onEach { isAvailable ->
              synchronized(lock) {
                val currentState = registrationState.value
                BLog.d(
                    TAG,
                    "Availability changed to: $isAvailable, current state: $currentState",
                )
                when (currentState) {
                  RegistrationState.UNAVAILABLE ->
                      if (isAvailable) {
                        // Device became available, transition to AVAILABLE
                        BLog.d(TAG, "Transitioning from Unavailable to Available")
                        // Example: with the state UNAVAILABLE, a true value gives AVAILABLE, and
                        // setRegistration then calls start on the provider again through
                        // manageDeviceDetection.
                        setRegistration(RegistrationState.AVAILABLE)
                      }

                  RegistrationState.AVAILABLE ->
                      if (!isAvailable) {
                        // Device became unavailable, transition to UNAVAILABLE
                        BLog.d(TAG, "Transitioning from Available to Unavailable")
                        setRegistration(RegistrationState.UNAVAILABLE)
                      }

                  // Ignore device changes during active operations or when registered
                  RegistrationState.REGISTERING,
                  RegistrationState.UNREGISTERING,
                  RegistrationState.REGISTERED ->
                      BLog.d(
                          TAG,
                          "Ignoring availability change while in $currentState state",
                      )
                }
              }
            }
            .launchIn(scope)

        // Start detection if we're in a state that needs it
        if (registrationState.value == RegistrationState.UNAVAILABLE) {
          // Detection is started here only from UNAVAILABLE; later starts and stops go through
          // manageDeviceDetection on each state change.
          detectionProvider.start()
        }
      }

  /**
   * Subscribes to the registrar's status callback and keeps the Subscription so it can be
   * disposed; does nothing when no registrar is set.
   */
  private fun setupRegistrarMonitoring() =
      registrar?.let { registrar ->
        // Use registrar lifecycle to determine actual registration status
        BLog.d(TAG, "Setting up ACDC registrar monitoring")
        registrarMonitor =
            registrar.monitorState { isRegistered ->
              synchronized(lock) {
                // Each callback moves the state and reports success for REGISTER when registered,
                // or for UNREGISTER otherwise, whether or not askRegistration started a flow.
                val flow =
                    if (isRegistered) {
                      // Device is registered according to Meta AI
                      setRegistration(RegistrationState.REGISTERED)
                      RegistrationTelemetry.Flow.REGISTER
                    } else {
                      // Example: detection running and a target device found gives AVAILABLE.
                      // Detection not started, no provider, or no device found gives UNAVAILABLE.
                      val targetState =
                          if (
                              deviceDetectionProvider?.let {
                                    it.isStarted && it.checkForTargetDevices()
                                  } == true
                          ) {
                            // No registered devices found, but we have devices nearby
                            RegistrationState.AVAILABLE
                          } else {
                            // No registered devices found, and no devices nearby
                            RegistrationState.UNAVAILABLE
                          }
                      setRegistration(targetState)
                      RegistrationTelemetry.Flow.UNREGISTER
                    }
                telemetry.flowDidSucceed(flow)
              }
            }
      }

  /**
   * The only place the state is assigned. It returns early only when the state is unchanged and no
   * error is given. Otherwise it cancels the pending timer and logs an analytics step when leaving
   * REGISTERING or UNREGISTERING. It then publishes the state, emits the error, arms a new timer
   * for an intermediate state and updates device detection.
   */
  override fun setRegistration(
      registrationState: RegistrationState,
      error: RegistrationError?,
  ) {
    BLog.d(TAG, "Setting registration state to $registrationState")
    synchronized(lock) {
      val currentState = _registrationState.value
      if (registrationState == currentState && error == null) {
        return
      }

      // Cancel any existing timeout
      stateTimeoutJob?.cancel()
      // Any accepted transition drops the previous timer, so a result that arrives within 30
      // seconds stops the revert.
      stateTimeoutJob = null

      // Examples: REGISTERING to REGISTERED with no error logs COMPLETED_REGISTRATION. REGISTERING
      // to UNAVAILABLE with FAILED_TO_REGISTER logs FAILED_REGISTRATION. REGISTERING to AVAILABLE
      // without an error logs nothing. Leaving any other state logs no event.
      val eventType = when (currentState) {
        RegistrationState.REGISTERING -> when {
          registrationState == RegistrationState.REGISTERED && error == null ->
              WearablesSDKRegisterEventType.COMPLETED_REGISTRATION
          error != null ->
              WearablesSDKRegisterEventType.FAILED_REGISTRATION
          else -> {
            BLog.e(
                TAG,
                "Unexpected state transition: Registering -> $registrationState without error",
            )
            null
          }
        }

        // Here the error check comes first, so UNREGISTERING to UNAVAILABLE with an error counts
        // as failed, not completed.
        RegistrationState.UNREGISTERING -> when {
          error != null ->
              WearablesSDKRegisterEventType.FAILED_UNREGISTRATION
          registrationState == RegistrationState.UNAVAILABLE ||
              registrationState == RegistrationState.AVAILABLE ->
              WearablesSDKRegisterEventType.COMPLETED_UNREGISTRATION
          else -> {
            BLog.e(
                TAG,
                "Unexpected state transition: Unregistering -> $registrationState without error",
            )
            null
          }
        }

        else -> null
      }
      if (eventType != null) {
        val event =
            WearablesSDKRegisterEvent(Analytics)
                .setAppLinkingFlowId(linkingFlowId)
                .setRegistrationStep(eventType)
        if (error != null) {
          event.setDatError(DatErrorAnalytics.fromDatError(error))
        }
        event.log()
      }

      // The state is published before the error is emitted, so a collector of the error stream can
      // already read the new state.
      _registrationState.value = registrationState

      if (error != null) _registrationErrors.tryEmit(error)

      // Revert from registering or unregistering if no result arrives in time
      when (registrationState) {
        RegistrationState.REGISTERING -> {
          BLog.d(
              TAG,
              "Starting timeout for registering state - will revert to unavailable after ${TIMEOUT_MILLIS/1000} seconds",
          )
          stateTimeoutJob =
              scope.launch {
                // After 30,000 ms the lock is taken again and the state is rechecked, since a
                // result may have moved it while this job was suspended.
                delay(TIMEOUT_MILLIS)
                synchronized(lock) {
                  BLog.d(
                      TAG,
                      "Timeout reached - reverting from registering to unavailable",
                  )
                  // Only revert if we're still in registering state
                  if (_registrationState.value == RegistrationState.REGISTERING) {
                    // Nested call on the same lock. The current state is still REGISTERING, so it
                    // logs FAILED_REGISTRATION and emits the error.
                    setRegistration(
                        RegistrationState.UNAVAILABLE,
                        RegistrationError.FAILED_TO_REGISTER,
                    )
                    telemetry.flowDidFail(RegistrationTelemetry.Flow.REGISTER, "timeout")
                  }
                }
              }
        }
        RegistrationState.UNREGISTERING -> {
          BLog.d(
              TAG,
              "Starting timeout for unregistering state - will revert to registered after ${TIMEOUT_MILLIS/1000} seconds",
          )
          // An unregister timeout reverts to REGISTERED rather than to a state chosen by device
          // presence.
          stateTimeoutJob =
              scope.launch {
                delay(TIMEOUT_MILLIS)
                synchronized(lock) {
                  BLog.d(
                      TAG,
                      "Timeout reached - reverting from unregistering to registered",
                  )
                  // Only revert if we're still in unregistering state
                  if (_registrationState.value == RegistrationState.UNREGISTERING) {
                    // When unregistering times out, revert to registered state
                    setRegistration(
                        RegistrationState.REGISTERED,
                        RegistrationError.FAILED_TO_UNREGISTER,
                    )
                    telemetry.flowDidFail(RegistrationTelemetry.Flow.UNREGISTER, "timeout")
                  }
                }
              }
        }
        else -> {
          // No timeout needed for other states
        }
      }

      // The method will internally check if detection should be started/stopped
      manageDeviceDetection(registrationState)
    }
  }

  /**
   * Launches the registration intent through an ActivityResultLauncher when the activity is a
   * ComponentActivity, and through startActivityForResult otherwise.
   */
  private fun launchIntentForResult(activity: Activity, intent: Intent, register: Boolean) {
    // Any exception while registering the launcher or starting the activity ends the flow with the
    // matching failure in the catch block.
    try {
      if (activity is ComponentActivity) {
        synchronized(lock) {
          // The same registry key is reused, so the previous launcher is unregistered before a new
          // one is registered.
          registrationLauncher?.unregister()
          registrationLauncher =
              activity.activityResultRegistry.register(
                  "dat_registration_result",
                  ActivityResultContracts.StartActivityForResult(),
              ) { result ->
                synchronized(lock) {
                  BLog.d(
                      TAG,
                      "Activity result: resultCode=${result.resultCode}, currentState=${registrationState.value}",
                  )

                  // Any result other than RESULT_CANCELED only records dev mode; the state itself
                  // is left for the registrar monitor or the timer to move.
                  if (result.resultCode != Activity.RESULT_CANCELED) {
                    // Capture is_dev_mode from the result intent
                    devMode = result.data?.getBooleanExtra(PREF_IS_DEV_MODE, false) ?: false
                    prefs?.edit { putBoolean(PREF_IS_DEV_MODE, devMode) }
                    BLog.d(
                        TAG,
                        "Captured isDevMode=$devMode from registration result",
                    )
                    // Unregister the launcher now that we've received the result
                    registrationLauncher?.unregister()
                    registrationLauncher = null
                  } else {
                    // User cancelled the registration activity
                    BLog.d(TAG, "Registration activity was cancelled by user")

                    // Revert to the appropriate state based on current state
                    when (registrationState.value) {
                      // Cancelling a register falls back to AVAILABLE or UNAVAILABLE by device
                      // presence and emits FAILED_TO_REGISTER.
                      RegistrationState.REGISTERING -> {
                        // User cancelled registration, revert to unavailable/available
                        setRegistration(
                            getAppropriateErrorState(RegistrationError.FAILED_TO_REGISTER),
                            RegistrationError.FAILED_TO_REGISTER,
                        )
                        telemetry.flowDidCancel(RegistrationTelemetry.Flow.REGISTER)
                      }

                      // Cancelling an unregister returns the state to REGISTERED and emits
                      // FAILED_TO_UNREGISTER.
                      RegistrationState.UNREGISTERING -> {
                        // User cancelled unregistration, revert to REGISTERED
                        setRegistration(
                            RegistrationState.REGISTERED,
                            RegistrationError.FAILED_TO_UNREGISTER,
                        )
                        telemetry.flowDidCancel(RegistrationTelemetry.Flow.UNREGISTER)
                      }

                      else -> {
                        // State already transitioned or no revert needed
                        BLog.d(TAG, "State already transitioned, no revert needed")
                      }
                    }

                    // Unregister the launcher
                    registrationLauncher?.unregister()
                    registrationLauncher = null
                  }
                }
              }
          // The launcher is registered and launched while the lock is held; the result callback
          // takes the lock again later.
          registrationLauncher?.launch(intent)
        }
      } else {
        // Activities that are not a ComponentActivity get request code 0. No code in this class
        // reads that result, so dev mode is not updated on this path.
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, 0)
      }

      // Passing zero for both animations opens the screen without a transition.
      activity.overridePendingTransition(0, 0)
    } catch (e: Exception) {
      BLog.e(TAG, "Failed to launch registration intent", e)
      // Example: a register that throws lands on AVAILABLE if started detection finds a device,
      // else UNAVAILABLE, and emits FAILED_TO_REGISTER. An unregister uses the same state choice
      // and emits FAILED_TO_UNREGISTER.
      val errorState =
          getAppropriateErrorState(
              if (register) RegistrationError.FAILED_TO_REGISTER
              else RegistrationError.FAILED_TO_UNREGISTER
          )
      setRegistration(
          errorState,
          if (register) RegistrationError.FAILED_TO_REGISTER
          else RegistrationError.FAILED_TO_UNREGISTER,
      )
      telemetry.flowDidFail(
          if (register) RegistrationTelemetry.Flow.REGISTER
          else RegistrationTelemetry.Flow.UNREGISTER,
          failReason(
              if (register) RegistrationError.FAILED_TO_REGISTER
              else RegistrationError.FAILED_TO_UNREGISTER
          ),
      )
    }
  }

  /**
   * Stops watching the registrar and nearby devices when the SDK is reset, so only the next
   * instance keeps the companion's service bound.
   */
  override fun stop() {
    synchronized(lock) {
      registrarMonitor?.dispose()
      registrarMonitor = null
      stateTimeoutJob?.cancel()
      stateTimeoutJob = null
      // The scope itself is not cancelled here, so the availability collector started in
      // setupAvailabilityMonitoring keeps running.
      deviceDetectionProvider?.stop()
    }
  }

  /** Attaches a fake registrar and intent launcher and rewires the monitor. */
  internal fun attachFake(fakeRegistrar: ACDCSecureRegistrar, fakeIntentLauncher: IntentLauncher) {
    synchronized(lock) {
      // Originals are saved only on the first attach; while originalRegistrar is set, further
      // calls change nothing. Attestation is cleared so that requests made with the fakes carry no
      // attestation data, and dev mode is saved to be restored on detach.
      if (originalRegistrar == null) {
        originalRegistrar = registrar
        originalIntentLauncher = intentLauncher
        originalAttestationManager = attestationManager
        originalDevMode = devMode

        registrarMonitor?.dispose()
        registrarMonitor = null
        registrar = fakeRegistrar
        intentLauncher = fakeIntentLauncher
        attestationManager = null
        setupRegistrarMonitoring()
      }
    }
  }

  /** Restores originals and rewires the monitor. */
  internal fun detachFake() {
    synchronized(lock) {
      // Calling detach without an earlier attach, or calling it twice, does nothing.
      if (originalRegistrar != null) {
        registrarMonitor?.dispose()
        registrarMonitor = null

        registrar = originalRegistrar
        originalRegistrar = null

        // The intent launcher is replaced only when a saved one exists, while the registrar and
        // attestation manager are restored as saved, including null.
        originalIntentLauncher?.let { intentLauncher = it }
        originalIntentLauncher = null

        attestationManager = originalAttestationManager
        originalAttestationManager = null

        devMode = originalDevMode

        // The monitor is subscribed again so that status once more comes from the restored
        // registrar.
        setupRegistrarMonitoring()
      }
    }
  }

  /** Determine the appropriate error state based on device availability. */
  private fun getAppropriateErrorState(error: RegistrationError): RegistrationState {
    // If we have a device detection provider and it's started, check for devices
    val isDeviceAvailable =
        deviceDetectionProvider?.let { provider ->
          if (provider.isStarted) {
            // Device detection is active, check for current availability
            provider.checkForTargetDevices()
          } else {
            // Detection not started: treat as unavailable
            false
          }
        } ?: false // No provider means unavailable

    // Example: a started provider whose checkForTargetDevices returns true gives AVAILABLE. A
    // stopped provider, no provider, or no device found gives UNAVAILABLE.
    return if (isDeviceAvailable) {
      // A device is available
      RegistrationState.AVAILABLE
    } else {
      // The device is no longer available or wasn't available to begin with
      RegistrationState.UNAVAILABLE
    }
  }
}
