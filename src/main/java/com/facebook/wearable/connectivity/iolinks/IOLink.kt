/*
 * Represents one transport's connection as a pair of streams. Each sealed subclass fixes its
 * TransportType and recreates itself over the same streams, which lets withIo make a configured
 * copy. write passes a frame through the output transformer and then the securer; read goes
 * through the securer and then the input transformer. A link without a securer refuses both with
 * IOException.
 */
package com.facebook.wearable.connectivity.iolinks

import com.facebook.wearable.connectivity.iolinks.api.TransportType
import com.facebook.wearable.connectivity.wifi.api.WifiType
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.UUID

// No top-level members here: IOLinks.kt already names its file class IOLinkKt.

/** A pair of streams to the peer over one transport, read and written a frame at a time. */
sealed class IOLink(val inputStream: InputStream, val outputStream: OutputStream) {
    abstract val transportType: TransportType

    /**
     * The ids and transformers are set only through withIo, so a link made by a constructor leaves
     * them null.
     */
    var txId: UUID? = null
        private set

    var rxId: UUID? = null
        private set

    /**
     * Unlike the fields around it, the securer can also be set from outside, after withIo.
     */
    var streamSecurer: IOStreamSecurer? = null
    var inputTransformer: LinkTransformer? = null
        private set

    var outputTransformer: LinkTransformer? = null
        private set

    var stream: IOStream? = null
        private set

    var streamLinkSwitchingEnabled: Boolean = false
        private set

    /**
     * Each subclass returns a new link of its own type, so withIo keeps the transport and, for
     * Wi-Fi, its type and address.
     */
    protected abstract fun sameStreams(): IOLink

    /** A new link over the same streams with these ids, transformers and securer. */
    fun withIo(
        txId: UUID,
        rxId: UUID,
        inputTransformer: LinkTransformer?,
        outputTransformer: LinkTransformer?,
        streamSecurer: IOStreamSecurer?,
        stream: IOStream?,
        streamLinkSwitchingEnabled: Boolean,
    ): IOLink =
        sameStreams().also {
            // The link this was called on is not changed, but both links share the same streams.
            it.txId = txId
            it.rxId = rxId
            it.inputTransformer = inputTransformer
            it.outputTransformer = outputTransformer
            it.streamSecurer = streamSecurer
            it.stream = stream
            it.streamLinkSwitchingEnabled = streamLinkSwitchingEnabled
        }

    /** Writes one frame; a link carries frames only once a securer is attached. */
    @Throws(IOException::class)
    fun write(frame: ByteBuffer) {
        // Without a transformer the frame is written as given; the securer then frames it onto the
        // stream.
        securer().write(outputStream, outputTransformer?.transform(frame) ?: frame)
    }

    /** Reads one frame; null when the peer closed the link. */
    @Throws(IOException::class)
    fun read(): ByteBuffer? =
        securer().read(inputStream)?.let { inputTransformer?.transform(it) ?: it }

    /**
     * Thrown before any byte is read or written.
     */
    private fun securer() = streamSecurer ?: throw IOException("$transportType link is not secured")
}

class BleIOLink(inputStream: InputStream, outputStream: OutputStream) :
    IOLink(inputStream, outputStream) {
    /**
     * Each subclass reports its fixed transport: BLE L2CAP here, then RFCOMM, TCP/IP over Wi-Fi
     * and wired TCP.
     */
    override val transportType = TransportType.BleL2Cap

    override fun sameStreams() = BleIOLink(inputStream, outputStream)
}

class BtcIOLink(inputStream: InputStream, outputStream: OutputStream) :
    IOLink(inputStream, outputStream) {
    override val transportType = TransportType.BtcRfcomm

    override fun sameStreams() = BtcIOLink(inputStream, outputStream)
}

class WifiIOLink(
    val wifiType: WifiType,
    val ipAddress: String?,
    inputStream: InputStream,
    outputStream: OutputStream,
) : IOLink(inputStream, outputStream) {
    override val transportType = TransportType.WifiTcpIp

    override fun sameStreams() = WifiIOLink(wifiType, ipAddress, inputStream, outputStream)
}

class WiredIOLink(inputStream: InputStream, outputStream: OutputStream) :
    IOLink(inputStream, outputStream) {
    override val transportType = TransportType.WiredTCP

    override fun sameStreams() = WiredIOLink(inputStream, outputStream)
}
