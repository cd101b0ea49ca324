/*
 * Routes the public manager calls either to the real implementation or to an attached fake, and
 * decides again on every call. attachFake and detachFake only swap one volatile reference. They do
 * not stop the manager that was in use before, and they do not move its subscriptions.
 */
package com.meta.wearable.acdc.sdk

import com.meta.wearable.acdc.sdk.api.LinkedAppManager
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedAppManager

/**
 * The manager ACDC hands out: calls go to the real manager, or to a fake while one is attached.
 * Subscriptions made before a swap stay with the manager that made them.
 */
internal class LinkedAppManagerMux(private val impl: LinkedAppManagerImpl) : LinkedAppManager {
  /**
   * Volatile, so an attach or detach on one thread is seen by calls made on any other thread.
   */
  @Volatile private var fake: FakeLinkedAppManager? = null

  /**
   * Read on each access, so a swap applies to the next call and not to earlier ones.
   */
  private val current: LinkedAppManager
    get() = fake ?: impl

  fun attachFake(fakeAcdc: FakeLinkedAppManager) {
    fake = fakeAcdc
  }

  fun detachFake() {
    fake = null
  }

  override fun start() = current.start()

  override fun stop() = current.stop()

  override fun monitorDevices(callback: (LinkedDevice, Boolean) -> Unit): Subscription =
      current.monitorDevices(callback)

  override fun monitorState(callback: (Boolean) -> Unit): Subscription =
      current.monitorState(callback)
}
