// Stands in for the glasses transport library's connection: it multiplexes channels, each bound to
// a service id, over one message pipe given as a send function.
package com.facebook.wearable.datax

import java.nio.ByteBuffer

/**
 * Frames (one per call of [send] / [onReceivedWithInterrupt]), big-endian:
 * `DATA(0) channel serviceId type payload...`, `CLOSE(1) channel`, `ERROR(2) channel error`.
 * The side that opens a channel picks its id; the first DATA frame opens it at the peer, which
 * answers on the same id. A peer serving services sets [onChannelRequested]; an id it refuses is
 * answered with ERROR ServiceNotFound.
 */
class Connection(
    private val send: (ByteBuffer) -> Unit,
    /** Called for a channel the peer opened; false (or no callback) refuses its service. */
    var onChannelRequested: ((LocalChannel) -> Boolean)? = null,
) {
  private val lock = Any()
  private val channels = mutableMapOf<Int, LocalChannel>()
  private var nextId = 1
  /** Channels lost to a reset, so their later sends can say whether the link is back. */
  private val lost = mutableSetOf<LocalChannel>()
  private var receivedSinceReset = false

  fun openChannel(serviceId: Int): LocalChannel =
      synchronized(lock) { LocalChannel(this, nextId++, serviceId).also { channels[it.id] = it } }

  /** Drops every channel: the link under them is gone. Each gets ServiceLost. */
  fun reset() {
    val dropped =
        synchronized(lock) {
          receivedSinceReset = false
          channels.values.toList().also {
            lost.addAll(it)
            channels.clear()
          }
        }
    dropped.forEach { it.fail(ProtocolException(Error.ServiceLost, "Connection reset")) }
  }

  /** Feeds one frame from the pipe. Callbacks run on this caller's thread. */
  fun onReceivedWithInterrupt(frame: ByteBuffer) {
    val buf = frame.duplicate()
    val kind = buf.get().toInt()
    val id = buf.int
    when (kind) {
      KIND_DATA -> {
        val serviceId = buf.int
        val type = buf.int
        val payload = ByteArray(buf.remaining()).also { buf.get(it) }
        val channel = synchronized(lock) {
          receivedSinceReset = true
          channels[id]
        } ?: acceptChannel(id, serviceId) ?: return
        channel.deliver(TypedBuffer(type, ByteBuffer.wrap(payload)))
      }
      KIND_CLOSE -> synchronized(lock) { channels.remove(id) }?.closedByPeer()
      KIND_ERROR -> {
        val error = Error.values()[buf.int]
        synchronized(lock) { channels.remove(id) }
            ?.fail(ProtocolException(error, "Peer reported $error on channel $id"))
      }
    }
  }

  private fun acceptChannel(id: Int, serviceId: Int): LocalChannel? {
    val channel = LocalChannel(this, id, serviceId)
    synchronized(lock) { channels[id] = channel }
    if (onChannelRequested?.invoke(channel) == true) return channel
    synchronized(lock) { channels.remove(id) }
    runCatching { sendFrame(frame(KIND_ERROR, id, 4).putInt(Error.ServiceNotFound.ordinal)) }
    return null
  }

  internal fun sendData(channel: LocalChannel, buffer: TypedBuffer) {
    synchronized(lock) {
      if (channels[channel.id] !== channel) {
        val error =
            if (channel in lost && receivedSinceReset) Error.ServiceRestored else Error.ServiceLost
        throw ProtocolException(error, "Channel ${channel.id} to ${channel.serviceId} is gone")
      }
    }
    val payload = buffer.bytes?.duplicate() ?: ByteBuffer.allocate(0)
    val out = frame(KIND_DATA, channel.id, 8 + payload.remaining())
    out.putInt(channel.serviceId).putInt(buffer.type).put(payload)
    try {
      sendFrame(out)
    } catch (e: Exception) {
      throw ProtocolException(Error.ServiceLost, "Send failed: ${e.message}")
    }
  }

  internal fun closeChannel(channel: LocalChannel) {
    val removed = synchronized(lock) { channels.remove(channel.id, channel) }
    if (removed) runCatching { sendFrame(frame(KIND_CLOSE, channel.id, 0)) }
  }

  /** A frame with its header written; [sendFrame] flips it. */
  private fun frame(kind: Int, id: Int, bodySize: Int): ByteBuffer =
      ByteBuffer.allocate(5 + bodySize).put(kind.toByte()).putInt(id)

  private fun sendFrame(buffer: ByteBuffer) = send(buffer.flip() as ByteBuffer)

  private companion object {
    const val KIND_DATA = 0
    const val KIND_CLOSE = 1
    const val KIND_ERROR = 2
  }
}
