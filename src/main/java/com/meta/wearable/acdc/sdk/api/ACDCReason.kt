package com.meta.wearable.acdc.sdk.api

/** Why a link state changed, with a numeric code so callers can tell the causes apart. */
data class ACDCReason(
    val resultCode: Int,
    val resultMessage: String,
    val type: ACDCReasonType,
)
