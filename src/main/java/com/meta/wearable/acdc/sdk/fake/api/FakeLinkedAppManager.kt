/*
 * Stands in for the real manager while attached to the mux. start and stop flip a ready flag and
 * notify the monitors, and device monitoring never reports anything.
 */
package com.meta.wearable.acdc.sdk.fake.api

import com.meta.wearable.acdc.sdk.api.LinkedAppManager
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.subscription.ConcreteSubscription
import java.util.concurrent.CopyOnWriteArrayList

/** A manager for ACDC.attachFake: it is ready while started and has no devices. */
class FakeLinkedAppManager : LinkedAppManager {
  /**
   * Copy-on-write, so callbacks can be added or removed while start or stop iterates.
   */
  private val stateMonitors = CopyOnWriteArrayList<(Boolean) -> Unit>()
  @Volatile private var started = false

  override fun start() {
    started = true
    // Notifies every monitor even when already started, so each repeated start repeats true.
    stateMonitors.forEach { it(true) }
  }

  override fun stop() {
    started = false
    stateMonitors.forEach { it(false) }
  }

  /**
   * The callback is never kept or called, and disposing the subscription does nothing.
   */
  override fun monitorDevices(callback: (LinkedDevice, Boolean) -> Unit): Subscription =
      ConcreteSubscription("FakeLinkedAppManager.devices") {}

  override fun monitorState(callback: (Boolean) -> Unit): Subscription {
    stateMonitors.add(callback)
    // A new monitor hears the current state at once, before any later change.
    callback(started)
    return ConcreteSubscription("FakeLinkedAppManager.state") { stateMonitors.remove(callback) }
  }
}
