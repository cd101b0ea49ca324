package com.meta.wearable.acdc.sdk.socketfactory.ble

/**
 * How GattHandler finds the L2CAP PSM.
 *
 * @param connectionPsm the characteristic the PSM is read from
 * @param readSecurePsm with [ACDCConnectionPsm.RELAY], also read the secure PSM characteristic,
 *   whose protected read makes the phone bond with the device
 */
data class ACDCBleConfig(
    val connectionPsm: ACDCConnectionPsm = ACDCConnectionPsm.SECURE,
    val readSecurePsm: Boolean = false,
)
