// Stands for the native AirBridge provider. Nothing in this build consumes the bridge, so it only
// keeps one provider per link manager for the process.
package com.meta.wearable.acdc.airbridge

import com.meta.wearable.acdc.sdk.api.LinkedAppManager

class AirBridgeACDCProvider private constructor(val linkedAppManager: LinkedAppManager) {
  companion object {
    @Volatile private var instance: AirBridgeACDCProvider? = null

    @JvmStatic
    fun getInstance(linkedAppManager: LinkedAppManager): AirBridgeACDCProvider =
        synchronized(this) {
          instance?.takeIf { it.linkedAppManager === linkedAppManager }
              ?: AirBridgeACDCProvider(linkedAppManager).also { instance = it }
        }
  }
}
