package com.meta.wearable.acdc.sdk

import android.content.Context
import com.facebook.wearable.common.concurrency.coroutines.WearableDispatchers
import com.meta.wearable.acdc.sdk.analytics.api.ACDCEventLogger
import com.meta.wearable.acdc.sdk.api.LinkedAppManager
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedAppManager
import com.meta.wearable.acdc.sdk.log.ACDCLog
import com.meta.wearable.acdc.sdk.log.state.ACDCStateLogger
import com.meta.wearable.acdc.sdk.registrar.ACDCSecureRegistrarImpl
import com.meta.wearable.acdc.sdk.state.ConnectivityIndicator
import com.meta.wearable.acdc.sdk.store.ACDCStore
import com.meta.wearable.acdc.sdk.version.CompanionAppVersionGating

/** Entry point of the A-CDC SDK, holding the shared [LinkedAppManager] instance. */
class ACDC private constructor() {
  companion object {

    private val instanceCreationLock = Any()
    /**
     * Read and written only while holding instanceCreationLock, so two first calls cannot build
     * two managers.
     */
    private var linkedAppManager: LinkedAppManagerMux? = null

    /**
     * Get the LinkedAppManager instance, creating it on the first call.
     *
     * Thread: The operation is thread-safe. Use [attachFake] or [detachFake] (if there is a fake
     * attached) if you want the instance to not be backed by a [LinkedAppManagerImpl] instance.
     *
     * @param context The application context.
     * @param logger The event logger to intercept events for app metrics.
     * @param enableBindImportant Passed on to the registrar and the manager when they are created.
     * @return The [LinkedAppManager] instance.
     */
    @JvmStatic
    fun getInstance(
        context: Context,
        logger: ACDCEventLogger,
        enableBindImportant: Boolean = true
    ): LinkedAppManager =
        synchronized(instanceCreationLock) {
          // Uses the application context so the long-lived singleton holds no Activity. The store,
          // registrar and version gating all get this same context.
          val ctx = context.applicationContext

          // Only the first call builds the manager. Later calls return the cached instance and
          // ignore their context, logger and enableBindImportant arguments.
          linkedAppManager
              ?: LinkedAppManagerMux(
                      LinkedAppManagerImpl(
                          context = ctx,
                          bluetoothAdapterProvider = ContextBluetoothAdapterProvider(ctx),
                          store = ACDCStore.getInstance(ctx),
                          connectivityIndicator = ConnectivityIndicator(),
                          eventDispatcher = WearableDispatchers.io(),
                          serviceDispatcher = WearableDispatchers.io(),
                          serviceLookup = ::ACDCServiceLookup,
                          secureRegistrar = ACDCSecureRegistrarImpl(ctx, enableBindImportant),
                          socketFactory = ACDCSocketFactory(),
                          stateLogger = ACDCStateLogger(),
                          eventLogger = logger,
                          companionAppVersionGating = CompanionAppVersionGating(ctx),
                          enableBindImportant = enableBindImportant))
                  .also { linkedAppManager = it }
        }

    /**
     * Attach a fake to the SDK.
     *
     * @return true if the fake was attached, false if no instance has been created yet.
     */
    fun attachFake(fakeAcdc: FakeLinkedAppManager): Boolean =
        synchronized(instanceCreationLock) {
          // Does nothing and returns false if getInstance has not run yet, so a fake passed in
          // before that is not kept.
          linkedAppManager
              ?.apply { attachFake(fakeAcdc) }
              ?.let { true }
              ?: run { false }
        }

    /**
     * Detach a fake from the SDK.
     *
     * @return true if the fake was detached, false if no instance has been created yet.
     */
    fun detachFake(): Boolean =
        synchronized(instanceCreationLock) {
          // Returns false only when no instance exists yet, whether or not a fake was attached.
          linkedAppManager
              ?.apply { detachFake() }
              ?.let { true }
              ?: run { false }
        }

    /** Publicly available way to turn on verbose logs. */
    fun elevateLogs(elevate: Boolean) {
      // This is a global flag set outside the lock. It affects logging for every caller.
      ACDCLog.elevateLogs = elevate
    }
  }
}
