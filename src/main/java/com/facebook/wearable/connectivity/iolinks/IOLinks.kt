/*
 * Builds an IOLink of the concrete type matching a TransportType from a pair of streams. The
 * Bluetooth socket shortcuts pass the socket's streams through as given or wrap them in buffers of
 * the requested sizes. JvmName makes Java callers see these functions on IOLinkKt.
 */
@file:JvmName("IOLinkKt")

package com.facebook.wearable.connectivity.iolinks

import android.bluetooth.BluetoothSocket
import com.facebook.wearable.connectivity.iolinks.api.TransportType
import com.facebook.wearable.connectivity.wifi.api.WifiType
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

fun buildIOLink(
    type: TransportType,
    inputStream: InputStream,
    outputStream: OutputStream,
    wifiType: WifiType? = null,
    ipAddress: String? = null,
): IOLink =
    when (type) {
        TransportType.BleL2Cap -> BleIOLink(inputStream = inputStream, outputStream = outputStream)
        TransportType.BtcRfcomm -> BtcIOLink(inputStream = inputStream, outputStream = outputStream)
        // Only this branch reads wifiType and ipAddress; a null wifiType throws
        // IllegalStateException, while ipAddress may stay null.
        TransportType.WifiTcpIp ->
            WifiIOLink(
                wifiType = checkNotNull(wifiType) { "WifiTcpIp link requires a non-null WifiType" },
                ipAddress = ipAddress,
                inputStream = inputStream,
                outputStream = outputStream,
            )

        TransportType.WiredTCP -> WiredIOLink(inputStream = inputStream, outputStream = outputStream)
    }

/**
 * Always labels the link BleL2Cap, without reading connectionType.
 */
fun BluetoothSocket.buildLink(): IOLink =
    buildIOLink(TransportType.BleL2Cap, inputStream, outputStream)

fun BluetoothSocket.buildLinkWithBufferedStreams(
    inputBufferSize: Int,
    outputBufferSize: Int,
): IOLink {
    // Unsupported connection types throw IOException before any stream is wrapped.
    val type =
        when (connectionType) {
            BluetoothSocket.TYPE_RFCOMM -> TransportType.BtcRfcomm
            BluetoothSocket.TYPE_L2CAP -> TransportType.BleL2Cap
            else ->
                throw IOException(
                    "Error occurred attempting to map bluetooth socket connection type to transport type." +
                        "Connection type $connectionType is unsupported!  Currently only support values are [1 : TYPE_RFCOMM ,and 3: TYPE_L2CAP]",
                )
        }
    return buildIOLink(
        type,
        BufferedInputStream(inputStream, inputBufferSize),
        BufferedOutputStream(outputStream, outputBufferSize),
    )
}
