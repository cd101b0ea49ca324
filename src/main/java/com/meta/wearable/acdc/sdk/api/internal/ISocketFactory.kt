package com.meta.wearable.acdc.sdk.api.internal

import java.io.IOException
import java.net.InetAddress
import java.net.Socket

/** The source of the sockets a device's links use. */
interface ISocketFactory {
  /** A connected TCP socket to [address]:[port]. */
  @Throws(IOException::class) fun createTcpSocket(address: InetAddress, port: Int): Socket
}
