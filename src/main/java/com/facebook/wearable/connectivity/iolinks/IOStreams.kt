/*
 * The interfaces a link builds on: transformers rewrite frames, the securer frames and secures
 * them on the raw streams, and IOStream names a carried stream.
 */
package com.facebook.wearable.connectivity.iolinks

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

/** Rewrites each frame on its way into or out of a link. */
fun interface LinkTransformer {
    /**
     * The returned buffer takes the place of the frame in the link.
     */
    fun transform(frame: ByteBuffer): ByteBuffer
}

/** A logical stream carried over links; a link set up for stream switching names the one it carries. */
interface IOStream

/** Frames and secures what a link reads and writes. */
interface IOStreamSecurer {
    /**
     * One frame is written to output per call.
     */
    @Throws(IOException::class) fun write(output: OutputStream, frame: ByteBuffer)

    /** One frame, or null when the peer closed the stream. */
    @Throws(IOException::class) fun read(input: InputStream): ByteBuffer?
}

/** ByteBuffer.repartition could not move the unread bytes. */
class RepartitionPositionException(cause: IllegalArgumentException) : IllegalStateException(cause)
