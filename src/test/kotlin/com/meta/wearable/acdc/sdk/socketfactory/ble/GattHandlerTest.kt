/*
 * Checks GattHandler.readPsm against a GlassesGattServer at a fixed address, under runTest so that
 * retry delays show on the virtual clock. The server has a secure PSM of 0x0081 and a relay PSM of
 * 0x01C5, can leave out its service, characteristic or connection answers, and counts connection
 * attempts. Each readPsm builds a handler on the test scope, and gatts lists every GATT opened to
 * the address so the tests can check they were all closed.
 */
package com.meta.wearable.acdc.sdk.socketfactory.ble

import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.UUID
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.glasses.GlassesGattServer

@RunWith(RobolectricTestRunner::class)
class GattHandlerTest {
  private val address = "00:11:22:33:44:55"
  private val context: Context = RuntimeEnvironment.getApplication()
  private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
  private val glasses = GlassesGattServer(adapter, address, securePsm = 0x0081, relayPsm = 0x01C5)
  private val gatts
    get() = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.map { shadowOf(it) }

  private suspend fun TestScope.readPsm(config: ACDCBleConfig = ACDCBleConfig()) =
      GattHandler(context, this, adapter, address, config).readPsm(UUID.randomUUID())

  @Test
  fun relayPsmIsTheMainRelaysEvenWhenTheBondingReadFails() = runTest {
    glasses.servesSecurePsm = false
    val result = readPsm(ACDCBleConfig(ACDCConnectionPsm.RELAY, readSecurePsm = true))
    // With RELAY chosen, the result's first value is the relay PSM, and one connection suffices
    // even though the secure PSM is not served.
    assertEquals(0x01C5, result.getOrNull()?.first)
    assertEquals(1, glasses.connectionAttempts)
  }

  @Test
  fun missingServiceOrCharacteristicFailsEveryAttemptAndClosesTheGatts() = runTest {
    glasses.servesPsmService = false
    assertEquals(1029, readPsm().errorOrNull()?.resultCode)
    glasses.servesPsmService = true
    glasses.servesSecurePsm = false
    assertEquals(1028, readPsm().errorOrNull()?.resultCode)
    // Eight attempts over both calls, so each failing read made four: a missing service or
    // characteristic is retried like any other failure.
    assertEquals(8, glasses.connectionAttempts)
    assertTrue(gatts.all { it.isClosed })
  }

  @Test
  fun connectTimeoutIsRetriedThreeTimesASecondApart() = runTest {
    glasses.answersConnections = false
    assertEquals(1036, readPsm().errorOrNull()?.resultCode)
    assertEquals(4, glasses.connectionAttempts)
    // Four attempts of 2000 ms each plus three 1000 ms gaps between them: 8000 + 3000 = 11000 ms
    // of virtual time.
    assertEquals(4 * 2000L + 3 * 1000L, currentTime)
    assertTrue(gatts.all { it.isClosed })
  }
}
