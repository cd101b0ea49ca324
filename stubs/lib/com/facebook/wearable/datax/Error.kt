// Stands in for the glasses transport library's channel error codes.
package com.facebook.wearable.datax

enum class Error {
  /** The peer serves no handler for the channel's service id. */
  ServiceNotFound,
  /** The connection under the channel was reset; the channel is gone. */
  ServiceLost,
  /** The connection came back after a reset; a lost channel must be opened again. */
  ServiceRestored,
}

class ProtocolException(val error: Error, message: String) : Exception(message)
