/*
 * Enumerates the four transports a link can run over.
 */
package com.facebook.wearable.connectivity.iolinks.api

/** The kind of transport a link runs over. */
enum class TransportType {
    BleL2Cap,
    BtcRfcomm,
    WifiTcpIp,
    WiredTCP,
}
