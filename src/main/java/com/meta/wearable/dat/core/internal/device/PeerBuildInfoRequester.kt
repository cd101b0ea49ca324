/*
 * Asks a linked device for its SoC build number over a dedicated channel and turns the outcome
 * into a DatResult. requestFirmwareVersion opens the channel and registers its receive, error and
 * close callbacks. It then sends an empty get-info message and suspends until one of those paths
 * resumes it. Replies pass through parsePeerBuildInfoResponse, which rejects wrong message types
 * and missing bytes before decoding. The whole exchange is bounded by a timeout that maps to a
 * TIMEOUT failure.
 */
package com.meta.wearable.dat.core.internal.device

import com.facebook.debug.log.BLog
import com.facebook.wearable.datax.ProtocolException
import com.facebook.wearable.datax.TypedBuffer
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.DeviceIdentifier
import java.nio.ByteBuffer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal class PeerBuildInfoRequester {
  internal fun createGetInfoRequestMessage(): TypedBuffer {
    // The request carries no payload, so only its message type identifies it.
    return TypedBuffer(GET_INFO_MESSAGE_TYPE, ByteBuffer.allocateDirect(0))
  }

  /**
   * Catches every exception and returns null for any failure, so callers see only a build number
   * or null; requestFirmwareVersion turns that null into INVALID_RESPONSE.
   */
  internal fun parsePeerBuildInfoResponse(buffer: TypedBuffer): String? {
    try {
      if (buffer.type != DEVICE_INFO_MESSAGE_TYPE) {
        BLog.w(TAG, "Unexpected response type ${buffer.type}, expected $DEVICE_INFO_MESSAGE_TYPE")
        return null
      }

      val bytes =
          buffer.bytes
              ?: run {
                BLog.w(TAG, "Buffer bytes is null")
                return null
              }

      // A decoded message whose socBuildNumber is null also yields null here.
      return PeerBuildInfoProtos.parseDeviceInfo(bytes)?.socBuildNumber
    } catch (e: Exception) {
      BLog.e(TAG, "Failed to parse peer build info response", e)
      return null
    }
  }

  suspend fun requestFirmwareVersion(
      linkedDevice: LinkedDevice,
      deviceIdentifier: DeviceIdentifier,
      timeout: Duration = 5.seconds,
  ): DatResult<String, PeerBuildInfoRequestError> {
    // When the time runs out, withTimeoutOrNull cancels the inner block, which fires the
    // cancellation hook that closes the channel, and returns null; the elvis at the end maps that
    // null to TIMEOUT.
    return withTimeoutOrNull(timeout) {
      suspendCancellableCoroutine { continuation ->
        val connection =
            linkedDevice.connection
                ?: run {
                  BLog.w(TAG, "No connection available for device $deviceIdentifier")
                  continuation.resume(
                      DatResult.failure(PeerBuildInfoRequestError.CONNECTION_NOT_AVAILABLE),
                      null,
                  )
                  // Leaves the block before any channel is opened, because the call already holds
                  // its failure result.
                  return@suspendCancellableCoroutine
                }

        val channel = connection.openChannel(PEER_BUILD_INFO_SERVICE_ID)
        // Registered before sending, so a timeout or outer cancellation still closes the channel
        // when no reply ever arrives.
        continuation.invokeOnCancellation { channel.close() }

        // All handlers are installed before the send, so a reply or error that comes straight
        // after sending always finds a handler.
        channel.setOnReceived { buffer ->
          BLog.d(TAG, "Received peer build info response from $deviceIdentifier: ${buffer.type}")
          try {
            val firmwareVersion = parsePeerBuildInfoResponse(buffer)
            if (firmwareVersion != null) {
              BLog.i(TAG, "Device $deviceIdentifier socBuildNumber: $firmwareVersion")
              continuation.resume(DatResult.success(firmwareVersion), null)
            } else {
              BLog.w(TAG, "socBuildNumber is null for $deviceIdentifier")
              continuation.resume(
                  DatResult.failure(PeerBuildInfoRequestError.INVALID_RESPONSE),
                  null,
              )
            }
          } catch (e: Exception) {
            BLog.e(TAG, "Error processing firmware response for $deviceIdentifier", e)
            continuation.resume(
                DatResult.failure(
                    PeerBuildInfoRequestError.FIRMWARE_REQUEST_FAILED,
                    e,
                ),
                null,
            )
          } finally {
            // Runs after success, an empty result and a thrown exception alike, so the channel is
            // used for exactly one reply.
            channel.close()
          }
        }

        channel.setOnError { error ->
          BLog.w(TAG, "Error on peer build info channel for $deviceIdentifier: $error")
          channel.close()
          // An error after the reply (or caused by its close) finds the call already resumed.
          if (continuation.isActive) continuation.resume(
              DatResult.failure(
                  PeerBuildInfoRequestError.FIRMWARE_REQUEST_FAILED,
                  error,
              ),
              null,
          )
        }

        channel.setOnClosed {
          BLog.d(TAG, "Peer build info channel closed for $deviceIdentifier")
          // Channel closed is handled by error handler or timeout
        }

        // Only ProtocolException and IllegalStateException are mapped, both to PROTOCOL_ERROR; any
        // other exception from send propagates out of the suspend block.
        try {
          channel.send(createGetInfoRequestMessage())
          BLog.d(TAG, "Peer build info request sent to $deviceIdentifier")
        } catch (e: ProtocolException) {
          BLog.e(TAG, "Protocol error sending peer build info request to $deviceIdentifier", e)
          channel.close()
          continuation.resume(
              DatResult.failure(
                  PeerBuildInfoRequestError.PROTOCOL_ERROR,
                  e,
              ),
              null,
          )
        } catch (e: IllegalStateException) {
          BLog.e(TAG, "Invalid state when sending peer build info request to $deviceIdentifier", e)
          channel.close()
          continuation.resume(
              DatResult.failure(
                  PeerBuildInfoRequestError.PROTOCOL_ERROR,
                  e,
              ),
              null,
          )
        }
      }
    } ?: DatResult.failure(PeerBuildInfoRequestError.TIMEOUT)
  }

  /**
   * Service 100 is the channel opened for this exchange, type 1 is the message sent, and type 3 is
   * the only reply type accepted.
   */
  private companion object {
    private const val TAG = "DAT:CORE:PeerBuildInfoRequester"
    private const val PEER_BUILD_INFO_SERVICE_ID = 100
    private const val GET_INFO_MESSAGE_TYPE = 1
    private const val DEVICE_INFO_MESSAGE_TYPE = 3
  }
}
