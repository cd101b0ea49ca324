// Stands in for the glasses app's stream capability on the DWA service (6500): it is added and
// removed, answers stream start (accepted or, when told, refused) and stop, and sends the stream
// started/stopped events. The media itself flows on the media service (GlassesMediaService).
package standin.glasses

import com.facebook.wearable.datax.LocalChannel
import com.facebook.wearable.datax.TypedBuffer
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamErrorEvent
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamEventPayload
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamRequestPayload
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamResponsePayload
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamStartResponse
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamStartedEvent
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamStopResponse
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamStoppedEvent
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaEvent
import com.meta.wearable.dat.dwa.protos.DwaRequest
import com.meta.wearable.dat.dwa.protos.ErrorCode
import com.meta.wearable.dat.dwa.protos.ResponseStatus

class GlassesStreamCapability {
  /** When set, stream start is answered with started = false. */
  @Volatile var refuseStart = false
  @Volatile var active = false
    private set
  @Volatile private var lastChannel: LocalChannel? = null

  fun install(dwa: DwaService): GlassesStreamCapability = apply {
    dwa.capabilityHandlers[Capability.CAPABILITY_STREAM] = DwaService.CapabilityHandler(::onRequest)
  }

  private fun onRequest(channel: LocalChannel, request: DwaRequest) {
    lastChannel = channel
    val body = request.body
    val response =
        DwaApiResponse.newBuilder()
            .setCapability(Capability.CAPABILITY_STREAM)
            .setStatus(ResponseStatus.RESPONSE_STATUS_SUCCESS)
            .setRequestMessageId(request.header.messageId)
    when {
      body.hasAddCapability() -> DwaService.reply(channel, response.setAddCapability(body.addCapability))
      body.hasRemoveCapability() -> DwaService.reply(channel, response)
      else -> {
        val payload = StreamRequestPayload.parseFrom(body.capabilityPayload)
        val answer = StreamResponsePayload.newBuilder()
        val event = StreamEventPayload.newBuilder()
        if (payload.hasStreamStart()) {
          active = !refuseStart
          answer.setStreamStart(StreamStartResponse.newBuilder().setStarted(active))
          event.setStreamStarted(StreamStartedEvent.getDefaultInstance())
        } else {
          active = false
          answer.setStreamStop(StreamStopResponse.newBuilder().setStopped(true))
          event.setStreamStopped(StreamStoppedEvent.getDefaultInstance())
        }
        DwaService.reply(channel, response.setCapabilityResponsePayload(answer.build().toByteString()))
        if (payload.hasStreamStop() || active) sendEvent(channel, event.build())
      }
    }
  }

  /** The glasses stop the stream for [code] (too hot, battery low, ...) and say so. */
  fun failStream(code: ErrorCode, message: String) {
    active = false
    val error = StreamErrorEvent.newBuilder().setCode(code).setMessage(message)
    lastChannel?.let { sendEvent(it, StreamEventPayload.newBuilder().setStreamError(error).build()) }
  }

  private fun sendEvent(channel: LocalChannel, payload: StreamEventPayload) {
    val event =
        DwaEvent.newBuilder()
            .setCapability(Capability.CAPABILITY_STREAM)
            .setCapabilityEventPayload(payload.toByteString())
            .build()
    runCatching { channel.send(TypedBuffer(DwaService.EVENT, event.toByteArray())) }
  }
}
