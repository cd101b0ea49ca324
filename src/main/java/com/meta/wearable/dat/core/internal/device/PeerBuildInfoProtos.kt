/*
 * Is the single place that decodes the build info reply, returning whatever DeviceInfo.parseFrom
 * gives for the buffer.
 */
package com.meta.wearable.dat.core.internal.device

import com.meta.wearable.dat.core.internal.device.proto.DeviceInfo
import java.nio.ByteBuffer

/** Reads the peer build info service's DeviceInfo reply. */
internal object PeerBuildInfoProtos {
  fun parseDeviceInfo(bytes: ByteBuffer): DeviceInfo? = DeviceInfo.parseFrom(bytes)
}
