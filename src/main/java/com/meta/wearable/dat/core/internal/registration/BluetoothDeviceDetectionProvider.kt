/*
 * Reports whether a bonded wearable headset exists while Bluetooth is on. start registers a
 * receiver for adapter state, bond, and ACL connect or disconnect broadcasts. Each broadcast
 * re-runs checkForTargetDevices and pushes the answer into a state flow, which stop resets to
 * false after unregistering. start and stop are guarded by a lock and by isStarted, so repeated
 * calls do nothing.
 */
package com.meta.wearable.dat.core.internal.registration

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.facebook.debug.log.BLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sees glasses through the phone's Bluetooth: a target device is a bonded wearable headset while
 * the adapter is on. Adapter, bond and connection broadcasts re-check it while started.
 */
internal class BluetoothDeviceDetectionProvider(context: Context) : DeviceDetectionProvider {
  private val context = context.applicationContext ?: context
  /**
   * A state flow only emits changes, so repeated broadcasts with the same answer reach no
   * collector.
   */
  private val available = MutableStateFlow(false)

  @Volatile
  override var isStarted: Boolean = false
    private set

  override val deviceAvailabilityStream: Flow<Boolean> = available.asStateFlow()

  private val receiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          available.value = checkForTargetDevices()
        }
      }

  override fun start() {
    synchronized(this) {
      if (isStarted) return
      isStarted = true
      val filter =
          IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
          }
      context.registerReceiver(receiver, filter)
    }
    // The receiver fires only on later changes, so the first answer comes from a direct check.
    available.value = checkForTargetDevices()
  }

  override fun stop() {
    synchronized(this) {
      if (!isStarted) return
      isStarted = false
      context.unregisterReceiver(receiver)
    }
    // Stopped, it sees nothing; the next start reports what is around again.
    available.value = false
  }

  override fun checkForTargetDevices(): Boolean =
      try {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        // Only the class of bonded devices is tested, so a bonded headset counts even when it is
        // not connected; a device with no class never counts.
        adapter != null &&
            adapter.isEnabled &&
            adapter.bondedDevices.orEmpty().any {
              it.bluetoothClass?.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
            }
      } catch (e: SecurityException) {
        // Without the Bluetooth permission no glasses can be seen.
        BLog.w(TAG, "No Bluetooth permission to look for glasses", e)
        false
      }

  private companion object {
    private const val TAG = "DAT:CORE:DeviceDetection"
  }
}
