/*
 * Metadata for a WifiTcpIp link: the WifiType is required, while ipAddress, txId and rxId are
 * optional; the transport type is the same for every instance.
 */
package com.facebook.wearable.connectivity.iolinks

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.wearable.connectivity.iolinks.api.TransportType
import com.facebook.wearable.connectivity.wifi.api.WifiType
import java.util.UUID

@DataClassGenerate
data class WifiLinkMetadata(
    val wifiType: WifiType,
    val ipAddress: String? = null,
    override val txId: UUID? = null,
    override val rxId: UUID? = null,
) : LinkMetadata() {
    override val transportType: TransportType = TransportType.WifiTcpIp
}
