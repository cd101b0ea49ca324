package com.meta.wearable.acdc.sdk.api

import java.util.UUID

/**
 * What the manifest and the store tell about a device: its type, name, the UUID this app keeps for
 * it, and the stable id that identifies it to the app.
 */
data class LinkedDeviceMetadata(
    @DeviceTypeRegistry val deviceType: Int,
    val deviceName: String,
    val deviceUUID: UUID,
    val deviceStableId: String,
)
