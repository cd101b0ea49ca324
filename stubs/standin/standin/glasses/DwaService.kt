// Stands in for the app on the glasses behind the DWA capability service (6500): answers capability
// add, remove and query, joins fragmented requests, sends heartbeats, sends health events (thermal,
// peak power, session end) to the channels that added the health capability, and answers the
// permission question from its own setting. Other capabilities (the camera's stream) are served by
// handlers registered in [capabilityHandlers].
package standin.glasses

import com.facebook.wearable.datax.LocalChannel
import com.facebook.wearable.datax.TypedBuffer
import com.google.protobuf.ByteString
import com.meta.wearable.dat.dwa.capability.internal.protos.HealthEventPayload
import com.meta.wearable.dat.dwa.capability.internal.protos.PeakPowerState
import com.meta.wearable.dat.dwa.capability.internal.protos.PermissionStatusRequest
import com.meta.wearable.dat.dwa.capability.internal.protos.PermissionStatusResponse
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaEvent
import com.meta.wearable.dat.dwa.protos.DwaRequest
import com.meta.wearable.dat.dwa.protos.HeartbeatEvent
import com.meta.wearable.dat.dwa.protos.ResponseStatus
import com.meta.wearable.dat.dwa.protos.SessionEndReason
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class DwaService(heartbeatIntervalMs: Long = 1000) : AutoCloseable {
  /** Serves the requests of one capability; the request's payload is whole (fragments joined). */
  fun interface CapabilityHandler {
    fun onRequest(channel: LocalChannel, request: DwaRequest)
  }

  val capabilityHandlers = ConcurrentHashMap<Capability, CapabilityHandler>()

  /** The answer to the permission question; every permission gets the same. */
  @Volatile var permissionGranted: Boolean = true

  /** Android PowerManager thermal status (0..6) reported in health events; null is unknown. */
  @Volatile var thermalStatus: Int? = 0
    private set
  @Volatile var peakPower: PeakPowerState = PeakPowerState.PEAK_POWER_STATE_NORMAL
    private set

  private val channels = ConcurrentHashMap.newKeySet<LocalChannel>()
  private val healthChannels = ConcurrentHashMap.newKeySet<LocalChannel>()

  /** Channels that added the health capability. */
  val healthSubscribers: Int
    get() = healthChannels.size
  private val pendingChunks = ConcurrentHashMap<LocalChannel, ByteString>()
  private val timer =
      Executors.newSingleThreadScheduledExecutor { Thread(it, "glasses-dwa-heartbeat").apply { isDaemon = true } }

  init {
    timer.scheduleAtFixedRate(
        { sendEvent(channels, DwaEvent.newBuilder().setHeartbeat(HeartbeatEvent.getDefaultInstance())) },
        heartbeatIntervalMs,
        heartbeatIntervalMs,
        TimeUnit.MILLISECONDS)
  }

  fun install(glasses: GlassesStandIn): DwaService = apply {
    glasses.handle(SERVICE) { channel ->
      channels.add(channel)
      channel.setOnReceived { onRequest(channel, it) }
      channel.setOnClosed { forget(channel) }
      channel.setOnError { forget(channel) }
    }
  }

  /** The glasses' health changes: every health subscriber is told. */
  fun setHealth(thermalStatus: Int?, peakPower: PeakPowerState = this.peakPower) {
    // Thermal and peak-power state change only when a test calls this method, while real glasses
    // report what they measure.
    this.thermalStatus = thermalStatus
    this.peakPower = peakPower
    sendEvent(healthChannels, healthEvent())
  }

  /** The glasses end the session for [reason]. */
  fun endSession(reason: SessionEndReason) {
    sendEvent(
        healthChannels,
        DwaEvent.newBuilder()
            .setCapability(Capability.CAPABILITY_HEALTH)
            .setCapabilityEventPayload(
                HealthEventPayload.newBuilder().setSessionEndReason(reason).build().toByteString()))
  }

  override fun close() {
    timer.shutdownNow()
  }

  private fun onRequest(channel: LocalChannel, buffer: TypedBuffer) {
    val request = DwaRequest.parseFrom(buffer.bytes)
    if (!request.hasHeader()) {
      // A chunk of an oversized payload: kept until the headed request with the rest comes.
      pendingChunks.merge(channel, request.fragment.capabilityPayloadChunk, ByteString::concat)
      return
    }
    val whole =
        pendingChunks.remove(channel)?.let { chunks ->
          request.toBuilder()
              .setBody(
                  request.body.toBuilder().setCapabilityPayload(chunks.concat(request.body.capabilityPayload)))
              .build()
        } ?: request
    val capability = whole.header.capability
    val body = whole.body
    val response =
        DwaApiResponse.newBuilder()
            .setCapability(capability)
            .setStatus(ResponseStatus.RESPONSE_STATUS_SUCCESS)
            .setRequestMessageId(whole.header.messageId)
    when {
      body.hasAddCapability() && capability == Capability.CAPABILITY_HEALTH -> {
        healthChannels.add(channel)
        reply(channel, response.setAddCapability(body.addCapability))
        sendEvent(listOf(channel), healthEvent())
      }
      body.hasRemoveCapability() && capability == Capability.CAPABILITY_HEALTH -> {
        healthChannels.remove(channel)
        reply(channel, response)
      }
      body.hasCapabilityQuery() -> reply(channel, response)
      capability == Capability.CAPABILITY_PERMISSIONS -> {
        // The question names the permission; this stand-in answers all alike.
        PermissionStatusRequest.parseFrom(body.capabilityPayload)
        val answer = PermissionStatusResponse.newBuilder().setGranted(permissionGranted).build()
        reply(channel, response.setCapabilityResponsePayload(answer.toByteString()))
      }
      else ->
          capabilityHandlers[capability]?.onRequest(channel, whole)
              ?: reply(channel, response.setStatus(ResponseStatus.RESPONSE_STATUS_ERROR))
    }
  }

  private fun healthEvent(): DwaEvent.Builder {
    val payload = HealthEventPayload.newBuilder().setPeakPower(peakPower)
    thermalStatus?.let { payload.setThermalStatus(it) }
    return DwaEvent.newBuilder()
        .setCapability(Capability.CAPABILITY_HEALTH)
        .setCapabilityEventPayload(payload.build().toByteString())
  }

  private fun forget(channel: LocalChannel) {
    channels.remove(channel)
    healthChannels.remove(channel)
    pendingChunks.remove(channel)
  }

  private fun sendEvent(targets: Collection<LocalChannel>, event: DwaEvent.Builder) {
    val bytes = event.build().toByteArray()
    for (channel in targets.toList()) {
      runCatching { channel.send(TypedBuffer(EVENT, ByteBuffer.wrap(bytes))) }
          .onFailure { forget(channel) }
    }
  }

  companion object {
    const val SERVICE = 6500
    const val RESPONSE = 2
    const val EVENT = 3

    fun reply(channel: LocalChannel, response: DwaApiResponse.Builder) {
      channel.send(TypedBuffer(RESPONSE, ByteBuffer.wrap(response.build().toByteArray())))
    }
  }
}
