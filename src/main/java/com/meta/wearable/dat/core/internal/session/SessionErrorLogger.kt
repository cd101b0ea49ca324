/*
 * Turns a session error into one message line. The line is logged as a warning and sent in an
 * analytics ERROR event, together with the device id, the glasses build info and the error.
 */
package com.meta.wearable.dat.core.internal.session

import com.facebook.debug.log.BLog
import com.meta.wearable.dat.core.internal.analytics.Analytics
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKDeviceAnalyticsEvent
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKDeviceAnalyticsEventType
import com.meta.wearable.dat.core.internal.types.DatErrorAnalytics
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DeviceIdentifier

/** Logs a session error as a device analytics ERROR event, with the session's context. */
internal fun logSessionError(
    device: DeviceIdentifier,
    sessionId: String,
    sessionState: DeviceSessionState,
    datError: DatErrorAnalytics,
    glassesDeviceInfo: String?,
    previousState: DeviceSessionState,
    dwaVersionName: String?,
    dwaVersionCode: Long?,
) {
  // Example: session s1 in STOPPED after STARTED, with no version reported, gives session=s1
  // state=STOPPED previous=STARTED dwa=null(null).
  val message =
      "session=$sessionId state=$sessionState previous=$previousState " +
          "dwa=$dwaVersionName($dwaVersionCode)"
  BLog.w("DAT:CORE:SessionError", "${device.identifier}: $message")
  // Only the message goes into the event's error field, not the device prefix used in the warning.
  WearablesSDKDeviceAnalyticsEvent(Analytics)
      .setEventType(WearablesSDKDeviceAnalyticsEventType.ERROR)
      .setDeviceIdentifier(device.identifier)
      .setDeviceSocBuildVersion(glassesDeviceInfo)
      .setDatError(datError)
      .setError(message)
      .log()
}
