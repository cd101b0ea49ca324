/*
 * Defines the requests a coordinator accepts as singleton objects in two sealed families:
 * connection requests, and streaming requests (start, stop, capture photo). PhotoData carries a
 * received photo, whose type says whether the bytes or the bitmap is set.
 */
package com.meta.wearable.dat.camera.internal.events

import android.graphics.Bitmap
import com.meta.wearable.dat.camera.internal.codec.types.PhotoType
import java.nio.ByteBuffer

/** Requests sent to an event coordinator. */
internal interface Event

internal sealed class StateFlowEvent : Event {
  object StartConnection : StateFlowEvent()

  object StartDisconnect : StateFlowEvent()
}

internal sealed class StreamingStateFlowEvent : Event {
  object StartStreaming : StreamingStateFlowEvent()

  object StopStreaming : StreamingStateFlowEvent()

  object CapturePhoto : StreamingStateFlowEvent()
}

/** A photo as the coordinator received it: encoded bytes or a decoded bitmap, by type. */
internal class PhotoData(val type: PhotoType, val encodedPhoto: ByteBuffer?, val rawBitmap: Bitmap?)
