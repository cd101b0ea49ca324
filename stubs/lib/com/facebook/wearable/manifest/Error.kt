// Stands in for the manifest library's result codes.
package com.facebook.wearable.manifest

enum class Error {
  None,
  InvalidFormat,
  InvalidSignature,
  KeyMissing,
  InvalidKey,
  InsufficientAccess,
  UnknownError,
}
