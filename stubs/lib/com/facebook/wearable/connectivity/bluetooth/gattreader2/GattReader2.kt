// Stands for the maker's internal GATT client library (gattreader2): suspend GATT operations over
// android.bluetooth's BluetoothGatt, each bounded by its timeout, answered through a GattInterface.
package com.facebook.wearable.connectivity.bluetooth.gattreader2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.facebook.wearable.connectivity.bluetooth.gattreader2.GattInterface.Event
import com.meta.common.monad.railway.Result
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull

/** Runs one GATT operation at a time on the connection its [gattInterface] is the callback of. */
class GattReader2(private val gattInterface: GattInterface) {
  private companion object {
    // The largest ATT MTU Android negotiates.
    const val MAX_MTU = 517
  }

  /**
   * Connects over LE. With [automaticallyNegotiateMtu] the largest MTU is agreed right after, so a
   * later [requestMtu] for no more than that needs no second exchange. On failure or
   * cancellation the gatt is closed here, as the caller never gets it.
   */
  suspend fun connect(
      context: Context,
      device: BluetoothDevice,
      automaticallyNegotiateMtu: Boolean,
      timeoutMillis: Long,
  ): Result<BluetoothGatt, GattError> {
    val gatt =
        device.connectGatt(context, false, gattInterface, BluetoothDevice.TRANSPORT_LE)
            ?: return Result.failure(GattError.NullGatt)
    return try {
      val connected =
          await(gatt, timeoutMillis, GattError.ConnectTimeout) { event ->
            when {
              event !is Event.ConnectionChanged -> null
              event.status != BluetoothGatt.GATT_SUCCESS ->
                  Result.failure(GattError.GattOperationError(event.status))
              event.newState == BluetoothProfile.STATE_CONNECTED -> Result.success(gatt)
              else -> Result.failure(GattError.GattDisconnected)
            }
          }
      val result =
          if (connected.isSuccess && automaticallyNegotiateMtu) {
            requestMtu(gatt, MAX_MTU, timeoutMillis).map { gatt }
          } else {
            connected
          }
      result.also { if (!it.isSuccess) gatt.close() }
    } catch (t: Throwable) {
      gatt.close()
      throw t
    }
  }

  /** Agrees an MTU of at least [mtu]; gives the MTU in force. */
  suspend fun requestMtu(gatt: BluetoothGatt, mtu: Int, timeoutMillis: Long): Result<Int, GattError> {
    if (gattInterface.mtu >= mtu) return Result.success(gattInterface.mtu)
    return start { gatt.requestMtu(mtu) }
        ?: await(gatt, timeoutMillis, GattError.MtuTimeout) { event ->
          when {
            event !is Event.MtuChanged -> null
            event.status != BluetoothGatt.GATT_SUCCESS ->
                Result.failure(GattError.GattOperationError(event.status))
            else -> Result.success(event.mtu)
          }
        }
  }

  suspend fun discoverServices(
      gatt: BluetoothGatt,
      timeoutMillis: Long,
  ): Result<List<BluetoothGattService>, GattError> =
      start { gatt.discoverServices() }
          ?: await(gatt, timeoutMillis, GattError.ServiceDiscoveryTimeout) { event ->
            when {
              event !is Event.ServicesDiscovered -> null
              event.status != BluetoothGatt.GATT_SUCCESS ->
                  Result.failure(GattError.GattOperationError(event.status))
              else -> Result.success(gatt.services)
            }
          }

  /** Reads a characteristic of a discovered service; gives its value with the gatt. */
  suspend fun readCharacteristic(
      gatt: BluetoothGatt,
      serviceUuid: UUID,
      characteristicUuid: UUID,
      timeoutMillis: Long,
  ): Result<Pair<ByteArray, BluetoothGatt>, GattError> {
    val service = gatt.getService(serviceUuid) ?: return Result.failure(GattError.ServiceNotFound)
    val characteristic =
        service.getCharacteristic(characteristicUuid)
            ?: return Result.failure(GattError.CharacteristicNotFound)
    if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ == 0) {
      return Result.failure(GattError.UnsupportedOperation)
    }
    return start { gatt.readCharacteristic(characteristic) }
        ?: await(gatt, timeoutMillis, GattError.ReadCharacteristicTimeout) { event ->
          when {
            event !is Event.CharacteristicRead -> null
            event.characteristic.uuid != characteristicUuid ->
                Result.failure(GattError.CharacteristicNotMatching)
            event.status != BluetoothGatt.GATT_SUCCESS ->
                Result.failure(GattError.GattOperationError(event.status))
            else -> event.value?.let { Result.success(it to gatt) }
                ?: Result.failure(GattError.NullResponse)
          }
        }
  }

  /**
   * Drops answers left over from an operation that timed out, then starts the next one; null when
   * it started, else why not.
   */
  private fun start(operation: () -> Boolean): Result<Nothing, GattError>? {
    while (gattInterface.events.tryReceive().isSuccess) Unit
    return when {
      !gattInterface.connected -> Result.failure(GattError.GattDisconnected)
      !operation() -> Result.failure(GattError.UnableToExecuteOperation)
      else -> null
    }
  }

  /**
   * Waits for the event [answer] takes for this gatt; a disconnection ends any wait that is not
   * answered by it, and the time running out gives [timeoutError].
   */
  private suspend fun <T> await(
      gatt: BluetoothGatt,
      timeoutMillis: Long,
      timeoutError: GattError,
      answer: (Event) -> Result<T, GattError>?,
  ): Result<T, GattError> =
      withTimeoutOrNull(timeoutMillis) {
        for (event in gattInterface.events) {
          if (event.gatt !== gatt) continue
          answer(event)?.let {
            return@withTimeoutOrNull it
          }
          if (event is Event.ConnectionChanged &&
              event.newState == BluetoothProfile.STATE_DISCONNECTED) {
            return@withTimeoutOrNull Result.failure(GattError.GattDisconnected)
          }
        }
        // The queue closed: the interface's scope ended.
        Result.failure(GattError.GattDisconnected)
      } ?: Result.failure(timeoutError)
}
