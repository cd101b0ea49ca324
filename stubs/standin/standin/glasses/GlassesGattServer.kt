// Stands in for the glasses' Bluetooth LE GATT server: on Robolectric's Bluetooth shadows, every
// GATT connection the phone opens to the glasses' address is answered with their service 0xFD5F
// holding the secure PSM and relay PSM characteristics, read as the glasses encode them.
package standin.glasses

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * Serves [securePsm] and [relayPsm] to GATT clients of [address] on [adapter]. The switches leave
 * parts out, to play glasses that miss the service or a characteristic, or never answer.
 */
class GlassesGattServer(
    adapter: BluetoothAdapter,
    private val address: String,
    private val securePsm: Int,
    private val relayPsm: Int,
) {
  companion object {
    val SERVICE: UUID = UUID.fromString("0000FD5F-0000-1000-8000-00805F9B34FB")
    val SECURE_PSM: UUID = UUID.fromString("05ACBE9F-6F61-4CA9-80BF-C8BBB52991C0")
    val RELAY_PSM: UUID = UUID.fromString("06EAF36D-40EE-427C-80D6-009D0F6D1E06")
    // Battery service: what glasses without the PSM service still offer.
    private val BATTERY: UUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB")
  }

  @Volatile var answersConnections = true
  @Volatile var servesPsmService = true
  @Volatile var servesSecurePsm = true

  /** GATT connections the phone opened. */
  @Volatile var connectionAttempts = 0
    private set

  init {
    shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(::onConnection)
  }

  private fun onConnection(gatt: BluetoothGatt) {
    connectionAttempts++
    val shadow = shadowOf(gatt)
    shadow.addDiscoverableService(
        BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY))
    if (servesPsmService) shadow.addDiscoverableService(psmService())
    if (answersConnections) shadow.notifyConnection(address)
  }

  private fun psmService() =
      BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        // Secure PSM: two leading bytes (version, flags), then the PSM little-endian.
        if (servesSecurePsm) addCharacteristic(readable(SECURE_PSM, byteArrayOf(1, 0) + le(securePsm)))
        // Relay PSMs: version 1 with 2 entries [version, flags, PSM]; the main relay (flags 0) second.
        addCharacteristic(
            readable(
                RELAY_PSM,
                byteArrayOf(0x12, 0x10, 0x01) + le(relayPsm + 2) + byteArrayOf(0x10, 0x00) + le(relayPsm)))
      }

  private fun le(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

  @Suppress("DEPRECATION")
  private fun readable(uuid: UUID, value: ByteArray) =
      BluetoothGattCharacteristic(
              uuid,
              BluetoothGattCharacteristic.PROPERTY_READ,
              BluetoothGattCharacteristic.PERMISSION_READ)
          .apply { this.value = value }
}
