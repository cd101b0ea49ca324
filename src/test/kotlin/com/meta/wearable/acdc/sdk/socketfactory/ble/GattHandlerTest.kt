package com.meta.wearable.acdc.sdk.socketfactory.ble

import android.bluetooth.BluetoothManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.glasses.GlassesGattServer

@RunWith(RobolectricTestRunner::class)
class GattHandlerTest {
  private val address = "00:11:22:33:44:55"
  private val context: Context = RuntimeEnvironment.getApplication()
  private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
  private val glasses = GlassesGattServer(adapter, address, securePsm = 0x0081, relayPsm = 0x00C5)

  @Test
  fun readsSecurePsm() = runTest {
    val result = GattHandler(context, this, adapter, address).readPsm(UUID.randomUUID())
    assertEquals(0x81, result.getOrNull()?.first)
  }

  @Test
  fun readsRelayPsm() = runTest {
    val result =
        GattHandler(context, this, adapter, address, ACDCBleConfig(ACDCConnectionPsm.RELAY, true))
            .readPsm(UUID.randomUUID())
    assertEquals(0xC5, result.getOrNull()?.first)
  }

  @Test
  fun timeoutRetries() = runTest {
    glasses.answersConnections = false
    val result = GattHandler(context, this, adapter, address).readPsm(UUID.randomUUID())
    assertEquals(1036, result.errorOrNull()?.resultCode)
    assertEquals(4, glasses.connectionAttempts)
  }
}
