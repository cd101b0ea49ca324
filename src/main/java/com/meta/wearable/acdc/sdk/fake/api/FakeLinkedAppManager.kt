package com.meta.wearable.acdc.sdk.fake.api

import com.meta.wearable.acdc.sdk.api.LinkedAppManager
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.subscription.ConcreteSubscription
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A manager whose devices and readiness the host's own tests set, for ACDC.attachFake. It is
 * ready while started; devices added are reported to monitors as paired, removed ones as not.
 */
class FakeLinkedAppManager : LinkedAppManager {
  private val devices = CopyOnWriteArrayList<LinkedDevice>()
  private val deviceMonitors = CopyOnWriteArrayList<(LinkedDevice, Boolean) -> Unit>()
  private val stateMonitors = CopyOnWriteArrayList<(Boolean) -> Unit>()
  @Volatile private var started = false

  fun addDevice(device: LinkedDevice) {
    if (devices.addIfAbsent(device)) deviceMonitors.forEach { it(device, true) }
  }

  fun removeDevice(device: LinkedDevice) {
    if (devices.remove(device)) deviceMonitors.forEach { it(device, false) }
  }

  override fun start() {
    started = true
    stateMonitors.forEach { it(true) }
  }

  override fun stop() {
    started = false
    stateMonitors.forEach { it(false) }
  }

  override fun monitorDevices(callback: (LinkedDevice, Boolean) -> Unit): Subscription {
    deviceMonitors.add(callback)
    devices.forEach { callback(it, true) }
    return ConcreteSubscription("FakeLinkedAppManager.devices") { deviceMonitors.remove(callback) }
  }

  override fun monitorState(callback: (Boolean) -> Unit): Subscription {
    stateMonitors.add(callback)
    callback(started)
    return ConcreteSubscription("FakeLinkedAppManager.state") { stateMonitors.remove(callback) }
  }
}
