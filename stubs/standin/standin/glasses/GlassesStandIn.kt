// Stands in for the glasses: a loopback TCP server taking the phone's LOW, MEDIUM and HIGH links,
// securing each with the device key (same StreamSecurer as the phone) and serving datax channels by
// service id through handlers registered with handle().
package standin.glasses

import com.facebook.wearable.airshield.securer.StreamSecurer
import com.facebook.wearable.airshield.security.PrivateKey
import com.facebook.wearable.datax.Connection
import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.LocalChannel
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every accepted socket is one link; all links join one datax [connection], as the phone's
 * pipeline does. Replies go out on the newest live link. When the last link closes, the channels
 * are reset, as the glasses lose them when the phone is gone.
 */
class GlassesStandIn(private val deviceKey: PrivateKey) : Closeable {
  private class Link(val socket: Socket, val securer: StreamSecurer) {
    val input: InputStream = BufferedInputStream(socket.getInputStream())
    val output: OutputStream = BufferedOutputStream(socket.getOutputStream())
  }

  private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
  private val handlers = ConcurrentHashMap<Int, (LocalChannel) -> Unit>()
  private val links = CopyOnWriteArrayList<Link>()

  /** The port the phone's local host setting must name. */
  val port: Int
    get() = server.localPort

  /** Links now up, newest last. */
  val linkCount: Int
    get() = links.size

  val connection =
      Connection(::sendOnNewestLink) { channel ->
        handlers[channel.serviceId]?.let {
          it(channel)
          true
        } ?: false
      }

  /**
   * Serves [serviceId]: [handler] gets each channel the phone opens to it, before the channel's
   * first message, and sets its callbacks there (setOnReceived, then send answers on the channel).
   * A later registration for the same id replaces the earlier one; an id with no handler is
   * answered with datax ServiceNotFound.
   */
  fun handle(serviceId: Int, handler: (LocalChannel) -> Unit) {
    handlers[serviceId] = handler
  }

  fun start(): GlassesStandIn = apply { thread("accept") { acceptLoop() } }

  /**
   * Tells the phone that [channel] failed with [error], as when the service behind it goes away:
   * datax's ERROR frame (kind 2, channel id, error).
   */
  fun fail(channel: LocalChannel, error: Error) =
      sendOnNewestLink(ByteBuffer.allocate(9).put(2).putInt(channel.id).putInt(error.ordinal).flip() as ByteBuffer)

  /** Closes every link, as when the glasses go out of reach; the server keeps listening. */
  fun dropLinks() {
    links.forEach { runCatching { it.socket.close() } }
  }

  override fun close() {
    runCatching { server.close() }
    dropLinks()
  }

  private fun acceptLoop() {
    while (!server.isClosed) {
      val socket =
          try {
            server.accept()
          } catch (e: IOException) {
            return
          }
      thread("link-${socket.port}") { serveLink(socket) }
    }
  }

  private fun serveLink(socket: Socket) {
    val link = Link(socket, StreamSecurer(deviceKey))
    try {
      link.securer.handshake(link.input, link.output)
      links.add(link)
      while (true) {
        val frame = link.securer.readFrame(link.input) ?: break
        try {
          connection.onReceivedWithInterrupt(frame)
        } catch (e: RuntimeException) {
          // A failing service handler loses its message, not the link.
          System.err.println("Glasses stand-in: a service handler failed")
          e.printStackTrace()
        }
      }
    } catch (e: IOException) {
      // A link that fails is dropped like one the phone closed.
    } finally {
      runCatching { socket.close() }
      links.remove(link)
      if (links.isEmpty()) connection.reset()
    }
  }

  private fun sendOnNewestLink(frame: ByteBuffer) {
    for (link in links.reversed()) {
      try {
        link.securer.writeFrame(link.output, frame)
        return
      } catch (e: IOException) {
        links.remove(link)
        runCatching { link.socket.close() }
      }
    }
    throw IOException("No link to the phone")
  }

  private fun thread(name: String, block: () -> Unit) =
      Thread(block, "glasses-$name").apply {
        isDaemon = true
        start()
      }
}
