/*
 * Multiplexes one message stream over several secured IOLinks. attach records a link and offers it
 * once to streamReceived. IncomingStream.accept starts the link's reader, which hands each frame
 * to onReceived while the link stays attached. send writes on the single output link that attach,
 * switchTo and detach choose, all under one lock. A reader that ends reports the output link to
 * onInputFailure; any other link is detached and reported to its own callback.
 */
package com.facebook.wearable.connectivity.iolinks.securepipeline

import android.util.Log
import com.facebook.wearable.connectivity.iolinks.IOLink
import com.facebook.wearable.connectivity.iolinks.api.TransportType
import com.facebook.wearable.datax.util.IOScheduler
import java.io.IOException
import java.nio.ByteBuffer

/** The peer closed a secured link between frames. */
class StreamSecureIOLinkClosedRemotely(val type: TransportType?) :
    IOException("Secured $type link closed by the peer")

/**
 * Carries one message stream over several secured links: frames from every attached link are
 * received, and sends go out on the output link (the one last switched to, else the newest).
 * Only a failure of the output link is reported through onInputFailure/onOutputFailure; an other
 * attached link that fails is dropped and reported to the callback it was attached with.
 */
class StreamSecureIOLinkPipeline(private val name: String, private val scheduler: IOScheduler) {
    class ReceiveContext(val buffer: ByteBuffer, val link: IOLink)

    /** A link that joined the pipeline; it is read only once accepted. */
    inner class IncomingStream internal constructor(val link: IOLink) {
        fun accept() {
            startReading(link)
        }
    }

    var onReceived: (ReceiveContext) -> Unit = {}
    /**
     * attach calls this at once, and a link is only read after accept, so this must be set before
     * links are attached.
     */
    var streamReceived: (IncomingStream) -> Unit = {}
    var onInputFailure: (IOException) -> Unit = {}
    var onOutputFailure: (IOException) -> Unit = {}

    private val lock = Any()
    /**
     * Insertion-ordered, so detach can pick the most recently attached link; attaching a present
     * link again replaces its callback but keeps its place.
     */
    private val attached = LinkedHashMap<IOLink, (IOException) -> Unit>()
    private val reading = mutableSetOf<IOLink>()
    private var output: IOLink? = null

    /** Adds a secured link; [onLost] hears of its failure while it is not the output link. */
    fun attach(link: IOLink, onLost: (IOException) -> Unit = {}) {
        val isNew =
            synchronized(lock) {
                attached[link] = onLost
                if (output == null) output = link
                // A link whose reader still runs is not offered again, so re-attaching it after
                // detach resumes delivery on that same reader.
                link !in reading
            }
        if (isNew) streamReceived(IncomingStream(link))
    }

    /** Makes [link] the output link, attaching it first if needed. */
    fun switchTo(link: IOLink) {
        if (synchronized(lock) { link !in attached }) attach(link)
        synchronized(lock) { if (link in attached) output = link }
    }

    /** Drops [link]; if it was the output, the newest remaining link takes over. */
    fun detach(link: IOLink) {
        synchronized(lock) {
            attached.remove(link)
            // Example: with A, B and C attached in that order and B as output, detaching B makes C
            // the output; detaching every link leaves null, so send throws.
            if (output === link) output = attached.keys.lastOrNull()
        }
    }

    /** Drops every link, so nothing more is sent or delivered until links are attached again. */
    fun detach() {
        synchronized(lock) {
            attached.clear()
            output = null
        }
    }

    @Throws(IOException::class)
    fun send(buffer: ByteBuffer) {
        // The write runs outside the lock, so a switchTo during it applies from the next send.
        val link = synchronized(lock) { output } ?: throw IOException("$name: no link to send on")
        try {
            link.write(buffer)
        } catch (e: IOException) {
            // Reported off this thread: the handler tears the connection down, which the sender is
            // still inside of.
            if (synchronized(lock) { output === link })
                scheduler.output.execute { onOutputFailure(e) }
            // The caller gets the exception whether or not it was reported.
            throw e
        }
    }

    /** A receiver that throws must not end the link's reading; the frame is dropped. */
    private fun deliver(context: ReceiveContext) {
        try {
            onReceived(context)
        } catch (e: RuntimeException) {
            Log.e(TAG, "$name: receiver failed on a frame from ${context.link.transportType}", e)
        }
    }

    private companion object {
        const val TAG = "StreamSecureIOLinkPipeline"
    }

    private fun startReading(link: IOLink) {
        // A second accept of the same link returns here, so each link has at most one reader.
        if (!synchronized(lock) { reading.add(link) }) return
        scheduler.startReader("$name-${link.transportType}") {
            val failure =
                try {
                    // A null read becomes StreamSecureIOLinkClosedRemotely, so a close by the peer
                    // and an I/O error end the loop the same way.
                    while (true) {
                        val frame =
                            link.read()
                                ?: throw StreamSecureIOLinkClosedRemotely(link.transportType)
                        // Frames from a link detached while its reader runs are read and dropped.
                        if (synchronized(lock) { link in attached })
                            deliver(ReceiveContext(frame, link))
                    }
                    @Suppress("UNREACHABLE_CODE") null
                } catch (e: IOException) {
                    e
                }
            val (wasOutput, onLost) =
                synchronized(lock) {
                    reading.remove(link)
                    (output === link) to attached[link]
                }
            when {
                // The output link stays attached here; what follows is up to onInputFailure.
                wasOutput -> onInputFailure(failure!!)
                onLost != null -> {
                    detach(link)
                    onLost(failure!!)
                }
            }
        }
    }
}
