// Stands in for the glasses' session service (7009): answers session start, stop, pause and resume,
// and can pause, resume or stop the running session on its own, as the glasses do.
package standin.glasses

import com.facebook.wearable.datax.LocalChannel
import com.facebook.wearable.datax.TypedBuffer
import com.google.protobuf.MessageLite
import com.meta.coreux.session.proto.MessageType
import com.meta.coreux.session.proto.SessionPause
import com.meta.coreux.session.proto.SessionPauseRequest
import com.meta.coreux.session.proto.SessionPauseResponse
import com.meta.coreux.session.proto.SessionResume
import com.meta.coreux.session.proto.SessionResumeRequest
import com.meta.coreux.session.proto.SessionResumeResponse
import com.meta.coreux.session.proto.SessionStartRequest
import com.meta.coreux.session.proto.SessionStartResponse
import com.meta.coreux.session.proto.SessionStop
import com.meta.coreux.session.proto.SessionStopRequest
import com.meta.coreux.session.proto.SessionStopResponse
import java.nio.ByteBuffer

class SessionService {
  /** The status a start request gets; anything but SUCCESS refuses it. */
  @Volatile var startStatus: SessionStartResponse.Status = SessionStartResponse.Status.SUCCESS
  /** The version the glasses' app reports on start. */
  @Volatile var dwaVersionName: String = "1.2.0"
  @Volatile var dwaVersionCode: Long = 120
  /** How long the glasses take to answer a stop request, as when they first wind a camera down. */
  @Volatile var stopAnswerDelayMs = 0L

  private var channel: LocalChannel? = null
  /** The running session's id, null when none runs. */
  @Volatile var sessionId: String? = null
    private set

  /** Every start request received, newest last. */
  val startRequests = java.util.concurrent.CopyOnWriteArrayList<SessionStartRequest>()

  fun install(glasses: GlassesStandIn): SessionService = apply {
    glasses.handle(SERVICE) { channel -> channel.setOnReceived { onRequest(channel, it) } }
  }

  /** The glasses pause the running session themselves. */
  fun pause() = push(MessageType.SESSION_PAUSE) { SessionPause.newBuilder().setSessionId(it).build() }

  fun resume() =
      push(MessageType.SESSION_RESUME) { SessionResume.newBuilder().setSessionId(it).build() }

  /** The glasses end the running session themselves. */
  fun stop() {
    push(MessageType.SESSION_STOP) { SessionStop.newBuilder().setSessionId(it).build() }
    sessionId = null
  }

  private fun onRequest(channel: LocalChannel, buffer: TypedBuffer) {
    when (buffer.type) {
      MessageType.SESSION_START_REQUEST.number -> {
        val request = SessionStartRequest.parseFrom(buffer.bytes)
        startRequests.add(request)
        val status = startStatus
        if (status == SessionStartResponse.Status.SUCCESS) {
          synchronized(this) {
            this.channel = channel
            sessionId = request.sessionId
          }
        }
        send(
            channel,
            MessageType.SESSION_START_RESPONSE,
            SessionStartResponse.newBuilder()
                .setSessionId(request.sessionId)
                .setStatus(status)
                .setDwaVersionName(dwaVersionName)
                .setDwaVersionCode(dwaVersionCode)
                .build())
      }
      MessageType.SESSION_STOP_REQUEST.number -> {
        val id = SessionStopRequest.parseFrom(buffer.bytes).sessionId
        val known = endIfCurrent(id)
        Thread.sleep(stopAnswerDelayMs)
        send(
            channel,
            MessageType.SESSION_STOP_RESPONSE,
            SessionStopResponse.newBuilder()
                .setSessionId(id)
                .setStatus(
                    if (known) SessionStopResponse.Status.SUCCESS
                    else SessionStopResponse.Status.ERROR_REQUESTED_SESSION_NOT_AVAILABLE)
                .build())
      }
      MessageType.SESSION_PAUSE_REQUEST.number -> {
        val id = SessionPauseRequest.parseFrom(buffer.bytes).sessionId
        send(
            channel,
            MessageType.SESSION_PAUSE_RESPONSE,
            SessionPauseResponse.newBuilder()
                .setSessionId(id)
                .setStatus(
                    if (id == sessionId) SessionPauseResponse.Status.SUCCESS
                    else SessionPauseResponse.Status.ERROR_REQUESTED_SESSION_NOT_AVAILABLE)
                .build())
      }
      MessageType.SESSION_RESUME_REQUEST.number -> {
        val id = SessionResumeRequest.parseFrom(buffer.bytes).sessionId
        send(
            channel,
            MessageType.SESSION_RESUME_RESPONSE,
            SessionResumeResponse.newBuilder()
                .setSessionId(id)
                .setStatus(
                    if (id == sessionId) SessionResumeResponse.Status.SUCCESS
                    else SessionResumeResponse.Status.ERROR_REQUESTED_SESSION_NOT_AVAILABLE)
                .build())
      }
    }
  }

  private fun endIfCurrent(id: String): Boolean =
      synchronized(this) { (id == sessionId).also { if (it) sessionId = null } }

  private fun push(type: MessageType, message: (String) -> MessageLite) {
    val (target, id) = synchronized(this) { channel to sessionId }
    if (target != null && id != null) send(target, type, message(id))
  }

  private fun send(channel: LocalChannel, type: MessageType, message: MessageLite) {
    channel.send(TypedBuffer(type.number, ByteBuffer.wrap(message.toByteArray())))
  }

  companion object {
    const val SERVICE = 7009
  }
}
