/*
 * Classifies reasons so callers know whether a state change signals trouble.
 */
package com.meta.wearable.acdc.sdk.api

/** How a reason should be read: an expected change, a fault worth reporting, or not known. */
enum class ACDCReasonType {
  NORMAL,
  REGRETTABLE_ERROR,
  UNSURE,
}
