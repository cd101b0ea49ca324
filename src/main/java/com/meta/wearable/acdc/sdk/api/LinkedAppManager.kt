/*
 * Declares the manager contract that both the real manager and the fake implement;
 * LinkedAppManagerMux forwards each call to whichever one is attached.
 */
package com.meta.wearable.acdc.sdk.api

/** Keeps the devices this app is linked with, as the companion app's manifest lists them. */
interface LinkedAppManager {
  fun start()

  fun stop()

  /** The callback gets every known device at once, then each device added (true) or removed. */
  fun monitorDevices(callback: (LinkedDevice, Boolean) -> Unit): Subscription

  /** The callback tells whether the manager is ready: the app is registered and running. */
  fun monitorState(callback: (Boolean) -> Unit): Subscription
}
