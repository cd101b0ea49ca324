/*
 * Builds one connected, framed link per call for LinkConnectionJob. It reads the current endpoint,
 * opens a socket through the injected ISocketFactory, disables Nagle, and picks one of three link
 * builders by WiFi type and buffering. The caller owns the returned socket and link and must close
 * them; a build that throws IOException closes the socket before rethrowing.
 */
package com.meta.wearable.acdc.sdk.socketfactory.tcp

import com.facebook.wearable.connectivity.iolinks.api.TransportType
import com.facebook.wearable.connectivity.iolinks.buildIOLink
import com.facebook.wearable.connectivity.iolinks.buildLink
import com.facebook.wearable.connectivity.iolinks.buildLinkWithBufferedStreams
import com.facebook.wearable.connectivity.wifi.api.WifiType
import com.meta.wearable.acdc.sdk.api.LinkState
import com.meta.wearable.acdc.sdk.api.internal.ISocketFactory
import com.meta.wearable.acdc.sdk.device.common.LinkSetupResult
import com.meta.wearable.acdc.sdk.log.ACDCLog
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.flow.StateFlow

/**
 * Opens one link level's TCP socket to the endpoint [addressPortFlow] holds now and wraps it as a
 * link of [transportType]. A WiFi link without a WifiType is a wired TCP link.
 */
internal class TcpSocketFactory(
    private val tag: String,
    private val linkState: LinkState,
    private val transportType: TransportType,
    private val wifiType: WifiType?,
    private val socketFactory: ISocketFactory,
    private val addressPortFlow: StateFlow<Pair<InetAddress, Int>>,
    private val bufferedStreams: Boolean,
) {
  @Throws(IOException::class)
  fun connect(): LinkSetupResult {
    // Read once per call: an endpoint change affects the next connect, not a socket that is
    // already open.
    val (address, port) = addressPortFlow.value
    ACDCLog.d(tag, "Connecting $linkState over $transportType to $address:$port")
    // May throw IOException before any socket exists, in which case nothing needs closing.
    val socket = socketFactory.createTcpSocket(address, port)
    try {
      // Sends small frames without Nagle's batching delay.
      socket.tcpNoDelay = true
      // Example: with wifiType set and bufferedStreams true, the buffered WiFi builder is used
      // with 64 KiB buffers; with wifiType null and WifiTcpIp, a WiredTCP link is built over the
      // raw or buffered socket streams.
      val link =
          when {
            wifiType != null && bufferedStreams ->
                socket.buildLinkWithBufferedStreams(
                    wifiType, address.hostAddress ?: "", BUFFER_SIZE, BUFFER_SIZE)
            wifiType != null -> socket.buildLink(wifiType)
            else ->
                buildIOLink(
                    if (transportType == TransportType.WifiTcpIp) TransportType.WiredTCP
                    else transportType,
                    if (bufferedStreams) BufferedInputStream(socket.getInputStream(), BUFFER_SIZE)
                    else socket.getInputStream(),
                    if (bufferedStreams) BufferedOutputStream(socket.getOutputStream(), BUFFER_SIZE)
                    else socket.getOutputStream(),
                )
          }
      return LinkSetupResult(socket, link)
    } catch (e: IOException) {
      // Closed here because the caller never receives this socket to close it.
      socket.close()
      throw e
    }
  }

  private companion object {
    /**
     * 65,536 bytes for each direction's stream buffer.
     */
    const val BUFFER_SIZE = 64 * 1024
  }
}
