/*
 * Looks the adapter up through BluetoothManager on every read, so each read reflects the system's
 * current answer.
 */
package com.meta.wearable.acdc.sdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

/** The phone's Bluetooth adapter, read from the system each time; null when there is none. */
class ContextBluetoothAdapterProvider(private val context: Context) {
  val adapter: BluetoothAdapter?
    get() = context.getSystemService(BluetoothManager::class.java)?.adapter
}
