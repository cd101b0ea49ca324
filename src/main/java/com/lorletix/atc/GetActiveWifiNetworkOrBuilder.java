package com.lorletix.atc;

import com.google.protobuf.MessageLiteOrBuilder;

/** Adds no members: GetActiveWifiNetwork has no fields. */
public interface GetActiveWifiNetworkOrBuilder extends MessageLiteOrBuilder {
}
