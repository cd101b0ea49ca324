package com.meta.wearable.acdc.sdk.api

import com.facebook.wearable.airshield.security.PublicKey

/** Registration of this app with the companion app, which hands out the device manifest. */
interface ACDCSecureRegistrar {
  /** The app's own public key, sent to the companion app when registering. */
  val appPublicKey: PublicKey

  /** The callback gets whether the app is registered, first when known and then on each change. */
  fun monitorState(callback: (isRegistered: Boolean) -> Unit): Subscription

  /** Registers with the companion app; the callback gets whether it succeeded. */
  fun register(callback: (Boolean) -> Unit = {})

  /** Unregisters from the companion app; the callback gets whether it succeeded. */
  fun unregister(callback: (Boolean) -> Unit = {})
}
