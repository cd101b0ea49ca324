/*
 * Exposes the active transport both as its raw numeric value and as the WifiTransportType enum.
 */
package com.lorletix.atc;

import com.google.protobuf.MessageLiteOrBuilder;

/** Read side shared by ActiveWifiNetworkInfo and its Builder, as protoc lite writes it. */
public interface ActiveWifiNetworkInfoOrBuilder extends MessageLiteOrBuilder {
  int getActiveTransportValue();

  ActiveWifiNetworkInfo.WifiTransportType getActiveTransport();
}
