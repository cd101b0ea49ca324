// Stands in for the glasses' device information services: the peer build info service (100),
// which answers the firmware build string, and the device state service (7010), which pushes
// battery, charging, don and hinge state to a subscriber.
package standin.glasses

import com.facebook.wearable.datax.LocalChannel
import com.facebook.wearable.datax.TypedBuffer
import com.meta.coreux.session.proto.DeviceState
import com.meta.wearable.dat.core.internal.device.proto.DeviceInfo
import java.nio.ByteBuffer

class DeviceInfoServices {
  /** The build string answered on service 100; its fifth '/' part is the build number. */
  @Volatile var socBuildNumber: String = "standin/glasses/standin/user/5000:user"
  /** False makes service 100 keep silent, as glasses that never answer. */
  @Volatile var answersBuildInfo: Boolean = true
  /**
   * Battery level 80, not charging, donned and hinge open are fixed values that change only when a
   * test sets this field, while real glasses report their measured state.
   */
  @Volatile var deviceState: DeviceState =
      DeviceState.newBuilder()
          .setBatteryLevel(80)
          .setChargingState(DeviceState.ChargingState.CHARGING_STATE_NOT_CHARGING)
          .setDonState(DeviceState.DonState.DON_STATE_DONNED)
          .setHingeState(DeviceState.HingeState.HINGE_STATE_OPEN)
          .setThermalStatus(0)
          .build()

  fun install(glasses: GlassesStandIn): DeviceInfoServices = apply {
    glasses.handle(BUILD_INFO_SERVICE, ::serveBuildInfo)
    glasses.handle(DEVICE_STATE_SERVICE, ::serveDeviceState)
  }

  private fun serveBuildInfo(channel: LocalChannel) {
    channel.setOnReceived { request ->
      if (request.type != GET_INFO || !answersBuildInfo) return@setOnReceived
      val info = DeviceInfo.newBuilder().setSocBuildNumber(socBuildNumber).build()
      channel.send(TypedBuffer(DEVICE_INFO, ByteBuffer.wrap(info.toByteArray())))
    }
  }

  private fun serveDeviceState(channel: LocalChannel) {
    channel.setOnReceived { request ->
      if (request.type != SUBSCRIBE) return@setOnReceived
      channel.send(TypedBuffer(DEVICE_STATE, ByteBuffer.wrap(deviceState.toByteArray())))
    }
  }

  companion object {
    const val BUILD_INFO_SERVICE = 100
    const val DEVICE_STATE_SERVICE = 7010
    private const val GET_INFO = 1
    private const val DEVICE_INFO = 3
    private const val SUBSCRIBE = 1
    private const val DEVICE_STATE = 2
  }
}
