// Stands in for the manifest library's kinds of reader a device list is sealed for.
package com.facebook.wearable.manifest

enum class PeerType {
  AppFirstParty,
}
