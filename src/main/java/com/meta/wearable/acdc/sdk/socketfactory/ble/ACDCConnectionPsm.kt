package com.meta.wearable.acdc.sdk.socketfactory.ble

/** Which PSM characteristic of the device's GATT service the LOW link's L2CAP channel uses. */
enum class ACDCConnectionPsm {
  /** The secure PSM characteristic. */
  SECURE,
  /** The main relay's PSM from the relay PSM characteristic. */
  RELAY,
}
