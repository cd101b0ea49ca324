/*
 * Creates TCP sockets for the SDK's links, connecting with a three-second timeout.
 */
package com.meta.wearable.acdc.sdk

import com.meta.wearable.acdc.sdk.api.internal.ISocketFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/** The sockets the SDK's links run on. */
class ACDCSocketFactory : ISocketFactory {
  override fun createTcpSocket(address: InetAddress, port: Int): Socket =
      Socket().apply {
        try {
          connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS)
        } catch (e: java.io.IOException) {
          // A socket that fails to connect is closed before the error propagates.
          close()
          throw e
        }
      }

  private companion object {
    const val CONNECT_TIMEOUT_MS = 3_000
  }
}
