/*
 * Enumerates four ways a link's WiFi network can be formed.
 */
package com.facebook.wearable.connectivity.wifi.api

/** How the WiFi network carrying a link is formed, as the companion app reports it. */
enum class WifiType {
  WifiAware,
  SoftAp,
  StationAp,
  WifiDirect,
}
