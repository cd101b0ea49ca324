/*
 * Link-layer error codes, usable wherever a DatError is accepted.
 */
package com.meta.wearable.dat.core.internal.types

import com.meta.wearable.dat.core.types.DatError

/** Errors of the device link itself, as the link layer reports them. */
enum class LinkError : DatError {
  REGRETTABLE_ERROR,
}
