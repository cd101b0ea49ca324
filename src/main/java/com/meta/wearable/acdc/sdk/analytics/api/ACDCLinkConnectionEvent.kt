package com.meta.wearable.acdc.sdk.analytics.api

import java.util.UUID

/** A link lease created or released, for the host app's metrics. */
data class ACDCLinkConnectionEvent(
    val leaseId: UUID,
    val timestampMs: Long,
    val deviceUUID: UUID,
    val deviceType: Int,
    val targetState: Int,
    val transportType: Int?,
    val failureReason: String?,
)
