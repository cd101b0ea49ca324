// Stands in for the glasses transport library's channel: one conversation with one service of the
// peer, multiplexed with others over a Connection.
package com.facebook.wearable.datax

/**
 * A channel to the peer's service [serviceId]. Callbacks run on the thread that feeds the
 * connection; register them before the first [send], which is what opens the channel at the peer.
 */
class LocalChannel internal constructor(
    private val connection: Connection,
    internal val id: Int,
    val serviceId: Int,
) {
  @Volatile private var onReceived: ((TypedBuffer) -> Unit)? = null
  @Volatile private var onError: ((ProtocolException) -> Unit)? = null
  @Volatile private var onClosed: (() -> Unit)? = null

  fun setOnReceived(callback: (TypedBuffer) -> Unit) {
    onReceived = callback
  }

  fun setOnError(callback: (ProtocolException) -> Unit) {
    onError = callback
  }

  fun setOnClosed(callback: () -> Unit) {
    onClosed = callback
  }

  /** @throws ProtocolException when the channel is closed or lost, or the link refuses the frame. */
  fun send(buffer: TypedBuffer) {
    connection.sendData(this, buffer)
  }

  /** Closes this end and tells the peer; the local onClosed is for closes by the peer only. */
  fun close() {
    connection.closeChannel(this)
  }

  internal fun deliver(buffer: TypedBuffer) {
    onReceived?.invoke(buffer)
  }

  internal fun fail(error: ProtocolException) {
    onError?.invoke(error)
  }

  internal fun closedByPeer() {
    onClosed?.invoke()
  }
}
