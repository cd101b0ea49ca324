/*
 * Gives each build info failure a fixed English text, readable only through getDescription because
 * the property itself is private.
 */
package com.meta.wearable.dat.core.internal.device

import com.meta.wearable.dat.core.types.DatError

/** Why the firmware build could not be read from the glasses' peer build info service. */
internal enum class PeerBuildInfoRequestError(private val description: String) : DatError {
  CONNECTION_NOT_AVAILABLE("No connection to the device"),
  INVALID_RESPONSE("The device sent no readable build info"),
  FIRMWARE_REQUEST_FAILED("The build info request failed on the channel"),
  PROTOCOL_ERROR("The build info request could not be sent"),
  TIMEOUT("The device did not answer the build info request in time");

  fun getDescription(): String = description
}
