package com.meta.wearable.acdc.sdk.api.internal

/** Marker for the source of the sockets a device's links use; the implementations add the calls. */
interface ISocketFactory
