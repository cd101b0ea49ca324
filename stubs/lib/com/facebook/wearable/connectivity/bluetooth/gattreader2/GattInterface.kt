// Stands for the maker's internal GATT client library (gattreader2): the BluetoothGattCallback side,
// turning the stack's callbacks into events that GattReader2 waits on.
package com.facebook.wearable.connectivity.bluetooth.gattreader2

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/**
 * One connection's callback. Callbacks may come on any thread, even inside the call that asked for
 * them, so they are queued and the reader takes them in order. When [scope] ends, the queue closes
 * and nothing more is waited for.
 */
class GattInterface(scope: CoroutineScope) : BluetoothGattCallback() {
  internal sealed class Event(val gatt: BluetoothGatt) {
    class ConnectionChanged(gatt: BluetoothGatt, val status: Int, val newState: Int) : Event(gatt)

    class MtuChanged(gatt: BluetoothGatt, val mtu: Int, val status: Int) : Event(gatt)

    class ServicesDiscovered(gatt: BluetoothGatt, val status: Int) : Event(gatt)

    class CharacteristicRead(
        gatt: BluetoothGatt,
        val characteristic: BluetoothGattCharacteristic,
        val value: ByteArray?,
        val status: Int,
    ) : Event(gatt)
  }

  internal val events = Channel<Event>(Channel.UNLIMITED)

  @Volatile internal var connected = false
    private set

  /** The MTU agreed on this connection, 0 until one was; ATT allows one exchange per connection. */
  @Volatile internal var mtu = 0
    private set

  init {
    scope.coroutineContext[Job]?.invokeOnCompletion { events.close() }
  }

  override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
    connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
    events.trySend(Event.ConnectionChanged(gatt, status, newState))
  }

  override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
    if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu
    events.trySend(Event.MtuChanged(gatt, mtu, status))
  }

  override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
    events.trySend(Event.ServicesDiscovered(gatt, status))
  }

  override fun onCharacteristicRead(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
      status: Int,
  ) {
    events.trySend(Event.CharacteristicRead(gatt, characteristic, value, status))
  }

  // Before API 33 the value is only on the characteristic.
  @Deprecated("Deprecated in Java")
  override fun onCharacteristicRead(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int,
  ) {
    @Suppress("DEPRECATION")
    events.trySend(Event.CharacteristicRead(gatt, characteristic, characteristic.value, status))
  }
}
