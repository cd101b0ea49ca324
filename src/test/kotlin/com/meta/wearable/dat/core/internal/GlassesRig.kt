/*
 * Builds the environment that the device and session tests run against. It holds a companion that
 * approves this app, glasses from installGlasses carrying device-info, session and DWA services,
 * and manifest settings with crash reporting off. Kotlin runs property initializers and init
 * blocks in declaration order. So the companion is installed before installGlasses runs, and the
 * metadata is patched after the services exist. Tests call acdc to get the link manager and
 * waitFor to pump the main looper until a condition holds. close tears everything down so the next
 * test starts clean.
 */
package com.meta.wearable.dat.core.internal

import android.app.Application
import android.os.Looper
import com.meta.wearable.acdc.sdk.ACDC
import com.meta.wearable.acdc.sdk.analytics.noop.NoOpACDCEventLogger
import com.meta.wearable.acdc.sdk.api.LinkedAppManager
import com.meta.wearable.acdc.sdk.store.ACDCStore
import com.meta.wearable.dat.core.internal.configuration.DatConfiguration
import java.io.Closeable
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.companion.CompanionLeasingService
import standin.companion.CompanionStandIn
import standin.glasses.DeviceInfoServices
import standin.glasses.DwaService
import standin.glasses.SessionService
import standin.glasses.installGlasses

/**
 * The glasses stand-in with the device, session and DWA services, paired through the companion
 * stand-in, and the app's settings pointing its links at it.
 */
internal class GlassesRig : Closeable {
  val app: Application = RuntimeEnvironment.getApplication()

  init {
    installApprovingCompanion(app)
  }

  val glasses = installGlasses(app)
  val info = DeviceInfoServices().install(glasses)
  val sessions = SessionService().install(glasses)
  val dwa = DwaService(heartbeatIntervalMs = 300).install(glasses)

  init {
    // The !! assume Robolectric's package info already has an applicationInfo with a metaData
    // bundle; crash reporting is switched off there because DatConfiguration reads it from the
    // manifest metadata.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        .metaData!!
        .putBoolean(DatConfiguration.KEY_CRASH_REPORTING, false)
    // SoLoader, started by Wearables.initialize, reads the app's apk and native library paths.
    app.applicationInfo.sourceDir = java.io.File(app.filesDir, "base.apk").path
    app.applicationInfo.nativeLibraryDir = app.filesDir.path
  }

  /**
   * Each call asks ACDC for its instance for this app, with analytics events dropped by the no-op
   * logger.
   */
  fun acdc(): LinkedAppManager = ACDC.getInstance(app, NoOpACDCEventLogger())

  fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) =
      waitOnMainLooper(what, timeoutMs, condition)

  /**
   * Closes in reverse of install order: the DWA service first, then the glasses it was installed
   * on.
   */
  override fun close() {
    dwa.close()
    glasses.close()
    // The store and the companion are process singletons: the next test starts unregistered.
    ACDCStore.getInstance(app).clearManifestFile()
    CompanionStandIn.reset()
  }
}

/**
 * Installs the companion stand-in afresh, with its lease service, and approves this app. The store
 * outlives a test; a manifest left from another test names other glasses, so it is cleared first.
 */
internal fun installApprovingCompanion(app: Application) {
  ACDCStore.getInstance(app).clearManifestFile()
  CompanionStandIn.reset()
  // Leases left by an earlier test are dropped too, since activeLeases is reached through the
  // class and shared across tests.
  CompanionLeasingService.activeLeases.clear()
  CompanionStandIn.install(app, service = CompanionLeasingService::class.java)
  CompanionStandIn.approve(app.packageName)
}

/** Runs the main looper (binder callbacks land there) until [condition] holds. */
internal fun waitOnMainLooper(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
  // The deadline is checked only after the condition fails, so a condition that already holds
  // returns at once, even with timeoutMs 0. With the default 10_000 and 10 ms sleeps, the loop
  // makes roughly a thousand passes before check throws IllegalStateException.
  val end = System.currentTimeMillis() + timeoutMs
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
    // idle() runs every task queued on the main looper, delivering the callbacks the condition
    // waits on; the sleep lets other threads make progress between passes.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
  }
}
