/*
 * Metadata for a WiredTCP link: optional txId and rxId UUIDs, with a transport type that is the
 * same for every instance.
 */
package com.facebook.wearable.connectivity.iolinks

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.wearable.connectivity.iolinks.api.TransportType
import java.util.UUID

@DataClassGenerate
data class WiredLinkMetadata(
    override val txId: UUID? = null,
    override val rxId: UUID? = null,
) : LinkMetadata() {
    override val transportType: TransportType = TransportType.WiredTCP
}
