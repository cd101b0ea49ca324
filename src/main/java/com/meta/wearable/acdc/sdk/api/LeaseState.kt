/*
 * Two states: a lease callback reports ACTIVE or TERMINATED for its lease.
 */
package com.meta.wearable.acdc.sdk.api

/** State of a link lease as told to its holder. */
enum class LeaseState {
  ACTIVE,
  TERMINATED,
}
