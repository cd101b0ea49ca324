/*
 * A one-method interface; every monitor and lease in the SDK is ended through it.
 */
package com.meta.wearable.acdc.sdk.api

/** Handle of a monitor, lease or other registration; dispose() ends it. */
interface Subscription {
  fun dispose()
}
