package com.meta.wearable.acdc.sdk.api.internal

/** Marker for an optional source of per-link securers; the implementations add the calls. */
interface ILinkSecurerForStreamFactory
