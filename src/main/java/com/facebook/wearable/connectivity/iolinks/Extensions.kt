/*
 * Builds Wi-Fi links from TCP sockets, derives LinkMetadata from a link's concrete type, and
 * rebuilds links through withIo. The ByteBuffer helpers treat the bytes between position and limit
 * as unread: putWith appends after them, and repartition moves them to the front once limit
 * reaches capacity.
 */
package com.facebook.wearable.connectivity.iolinks

import com.facebook.wearable.connectivity.iolinks.api.TransportType
import com.facebook.wearable.connectivity.wifi.api.WifiType
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID

fun Socket.buildLink(wifiType: WifiType): IOLink =
    buildIOLink(TransportType.WifiTcpIp, getInputStream(), getOutputStream(), wifiType)

fun Socket.buildLinkWithBufferedStreams(
    wifiType: WifiType,
    ipAddress: String,
    inputBufferSize: Int,
    outputBufferSize: Int,
): IOLink =
    buildIOLink(
        TransportType.WifiTcpIp,
        BufferedInputStream(getInputStream(), inputBufferSize),
        BufferedOutputStream(getOutputStream(), outputBufferSize),
        wifiType,
        ipAddress,
    )

/**
 * There is no else branch, so each new IOLink subtype needs a case here to compile.
 */
fun IOLink.generateMetadata(): LinkMetadata =
    when (this) {
        is BleIOLink -> BleLinkMetadata(txId, rxId)
        is BtcIOLink -> BtcLinkMetadata(txId, rxId)
        is WifiIOLink -> WifiLinkMetadata(wifiType, ipAddress, txId, rxId)
        is WiredIOLink -> WiredLinkMetadata(txId, rxId)
    }

/**
 * Example: position 2, limit 5, and block writes 3 bytes; position runs from 5 to 8, then the
 * finally block sets limit to 8 and returns position to 2.
 */
inline fun <T> ByteBuffer.putWith(block: (buffer: ByteBuffer) -> T) =
    try {
        mark()
        position(limit())
        limit(capacity())
        block(this)
    } finally {
        limit(position())
        reset()
    }

fun ByteBuffer.repartition() {
    // A fully read buffer is emptied: limit(0) also pulls position to 0, leaving nothing to move.
    if (position() == limit()) {
        limit(0)
    }
    // At capacity 8 and position 5, the 3 unread bytes at 5..7 are copied straight to 0..2, which
    // cannot overlap while they fill at most half; at position 2, the 6 bytes first go to a
    // separate buffer.
    if (limit() == capacity()) {
        val remainingBuffer: ByteBuffer =
            if (remaining() > capacity() / 2) {
                // If the remaining data is over 50% of the capacity, allocate an optimal size.
                ByteBuffer.allocateDirect(remaining()).apply {
                    try {
                        put(this@repartition)
                    } catch (e: IllegalArgumentException) {
                        throw RepartitionPositionException(e)
                    }
                    flip()
                }
            } else {
                // If over 50% of the buffer is free, repartition based on the current position.
                duplicate()
            }

        clear()
        try {
            put(remainingBuffer)
        } catch (e: IllegalArgumentException) {
            throw RepartitionPositionException(e)
        }
        flip()
    }
}

/**
 * Omitted pieces pass to withIo as null, and stream link switching stays off.
 */
fun IOLink.transform(
    txId: UUID,
    rxId: UUID,
    inputTransformer: LinkTransformer?,
    outputTransformer: LinkTransformer?,
): IOLink =
    withIo(
        txId = txId,
        rxId = rxId,
        inputTransformer = inputTransformer,
        outputTransformer = outputTransformer,
        streamSecurer = null,
        stream = null,
        streamLinkSwitchingEnabled = false,
    )

fun IOLink.transform(
    txId: UUID,
    rxId: UUID,
    streamLinkSwitchingEnabled: Boolean,
): IOLink =
    withIo(
        txId = txId,
        rxId = rxId,
        inputTransformer = null,
        outputTransformer = null,
        streamSecurer = null,
        stream = null,
        streamLinkSwitchingEnabled = streamLinkSwitchingEnabled,
    )

fun IOLink.transform(
    txId: UUID,
    rxId: UUID,
    streamLinkSwitchingEnabled: Boolean,
    streamSecurer: IOStreamSecurer?,
    stream: IOStream?,
): IOLink =
    withIo(
        txId = txId,
        rxId = rxId,
        inputTransformer = null,
        outputTransformer = null,
        streamSecurer = streamSecurer,
        stream = stream,
        streamLinkSwitchingEnabled = streamLinkSwitchingEnabled,
    )

/**
 * Changes this link in place rather than building a new one.
 */
fun IOLink.attachStreamSecurer(streamSecurer: IOStreamSecurer) {
    this.streamSecurer = streamSecurer
}
