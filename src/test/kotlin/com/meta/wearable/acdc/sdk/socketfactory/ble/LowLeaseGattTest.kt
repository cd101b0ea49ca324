/*
 * Starts a LinkedAppManagerImpl against an approving companion and glasses installed with a BLE
 * address, takes a LOW lease on the one device, and reads the manager's state log to see how the
 * PSM read over GATT went. lowLeaseLogs builds and starts the manager, waits for the expected
 * line, releases the lease and monitor, and returns the whole dump for the test to inspect.
 */
package com.meta.wearable.acdc.sdk.socketfactory.ble

import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import com.meta.wearable.acdc.sdk.ACDCServiceLookup
import com.meta.wearable.acdc.sdk.ACDCSocketFactory
import com.meta.wearable.acdc.sdk.ContextBluetoothAdapterProvider
import com.meta.wearable.acdc.sdk.LinkedAppManagerImpl
import com.meta.wearable.acdc.sdk.analytics.noop.NoOpACDCEventLogger
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.acdc.sdk.log.state.ACDCStateLogger
import com.meta.wearable.acdc.sdk.registrar.ACDCSecureRegistrarImpl
import com.meta.wearable.acdc.sdk.state.ConnectivityIndicator
import com.meta.wearable.acdc.sdk.store.ACDCStore
import com.meta.wearable.acdc.sdk.version.CompanionAppVersionGating
import com.meta.wearable.dat.core.internal.installApprovingCompanion
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import standin.glasses.GlassesGattServer
import standin.glasses.GlassesStandIn
import standin.glasses.installGlasses

/** A LOW lease on the manifest's glasses reads their PSM over GATT, from the manager's adapter. */
@RunWith(RobolectricTestRunner::class)
class LowLeaseGattTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val address = "00:11:22:33:44:55"
  /**
   * Shared with the manager, so dump shows what the manager logged.
   */
  private val stateLogger = ACDCStateLogger()
  private lateinit var glasses: GlassesStandIn
  /**
   * Assigned only in lowLeaseLogs and read by tearDown, so every test has to call lowLeaseLogs.
   */
  private lateinit var manager: LinkedAppManagerImpl

  @Before
  fun setUp() {
    installApprovingCompanion(app)
    glasses = installGlasses(app, bleAddress = address)
  }

  @After
  fun tearDown() {
    manager.stop()
    glasses.close()
  }

  private fun lowLeaseLogs(expected: String): String {
    manager =
        LinkedAppManagerImpl(
            app, ContextBluetoothAdapterProvider(app), ACDCStore.getInstance(app),
            ConnectivityIndicator(), Dispatchers.IO, Dispatchers.IO, ::ACDCServiceLookup,
            ACDCSecureRegistrarImpl(app), ACDCSocketFactory(), stateLogger, NoOpACDCEventLogger(),
            CompanionAppVersionGating(app), true)
    val found = CopyOnWriteArrayList<LinkedDevice>()
    // Only paired reports are added; removals are ignored, since only the first device is needed.
    val monitor = manager.monitorDevices { device, paired -> if (paired) found += device }
    manager.start()
    waitFor { found.isNotEmpty() }
    val lease = found.single().createLinkLease(0, 1) {}
    // The lease is held until the expected line appears, so the GATT read happens while the lease
    // is active.
    waitFor { dump().contains(expected) }
    lease.dispose()
    monitor.dispose()
    return dump()
  }

  private fun dump() = StringWriter().also { stateLogger.dump(PrintWriter(it)) }.toString()

  /**
   * Polls the condition, idling the main looper between checks so posted work runs, and fails
   * after 10 seconds with the whole state log in the message.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out; state log:\n${dump()}" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  @Test
  fun lowLeaseReadsTheGlassesPsmAndClosesTheGatt() {
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    // Serves the PSMs at address on this adapter; the expected log line shows 0x0081 in decimal,
    // 129.
    GlassesGattServer(adapter, address, securePsm = 0x0081, relayPsm = 0x01C5)
    lowLeaseLogs("LOW: PSM 129 read over GATT from $address")
    // Every GATT opened for the read was closed once it was done.
    assertTrue(shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.all { shadowOf(it).isClosed })
  }

  @Test
  fun withoutAnAdapterTheLowLeaseLogsTheReason() {
    // With Bluetooth reported as unsupported there is no adapter to read from, and the log line
    // carries the reason and its result code.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    lowLeaseLogs("LOW: no PSM over GATT from $address: ACDCReason(resultCode=1040")
  }
}
