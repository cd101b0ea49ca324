/*
 * Builds analytics events. Each subclass fixes an event name and adds typed setters that store
 * fields, and log hands the name and fields to Analytics, which writes one line. Setters return
 * the concrete builder, so calls chain, for example
 * WearablesSDKStreamSessionEvent(Analytics).setEventType(type).setSessionId(id).log().
 */
package com.meta.wearable.dat.core.internal.analytics.events.generated

import com.meta.wearable.dat.core.internal.analytics.Analytics
import com.meta.wearable.dat.core.internal.types.DatErrorAnalytics

/** Base of the event builders: fields are set one by one, then [log] hands them to the logger. */
abstract class AnalyticsEvent<S : AnalyticsEvent<S>>(
    private val logger: Analytics,
    private val eventName: String,
) {
  /**
   * Insertion-ordered, so fields are handed over in the order they were first set, and setting a
   * key again replaces its value in place. Null values are kept here and dropped by Analytics when
   * it writes the line.
   */
  protected val fields = linkedMapOf<String, Any?>()

  /**
   * The cast holds because every builder passes its own class as S.
   */
  @Suppress("UNCHECKED_CAST")
  protected fun set(key: String, value: Any?): S {
    fields[key] = value
    return this as S
  }

  /**
   * Sets three fields from the error's analytics form and, like the other setters, returns the
   * builder for chaining.
   */
  fun setDatError(error: DatErrorAnalytics): S {
    set("error_type", error.type)
    set("error_code", error.code)
    return set("internal_error", error.internalError)
  }

  /**
   * Can be called more than once; each call logs the fields as they stand at that moment.
   */
  fun log() = logger.log(eventName, fields)
}

class WearablesSDKRegisterEvent(logger: Analytics) :
    AnalyticsEvent<WearablesSDKRegisterEvent>(logger, "wearables_sdk_register") {
  fun setAppLinkingFlowId(id: String?) = set("app_linking_flow_id", id)

  /**
   * Enum setters store the constant's name as text, for example STARTED_REGISTRATION.
   */
  fun setRegistrationStep(step: WearablesSDKRegisterEventType) = set("registration_step", step.name)
}

enum class WearablesSDKRegisterEventType {
  STARTED_REGISTRATION,
  STARTED_UNREGISTRATION,
  COMPLETED_REGISTRATION,
  FAILED_REGISTRATION,
  COMPLETED_UNREGISTRATION,
  FAILED_UNREGISTRATION,
}

class WearablesSDKDeviceAnalyticsEvent(logger: Analytics) :
    AnalyticsEvent<WearablesSDKDeviceAnalyticsEvent>(logger, "wearables_sdk_device") {
  fun setEventType(type: WearablesSDKDeviceAnalyticsEventType) = set("event_type", type.name)

  fun setDeviceIdentifier(id: String) = set("device_identifier", id)

  fun setDeviceSocBuildVersion(version: String?) = set("device_soc_build_version", version)

  fun setError(message: String) = set("error", message)
}

enum class WearablesSDKDeviceAnalyticsEventType {
  DEVICE_DISCOVERED,
  DEVICE_FORGOTTEN,
  ERROR,
}

class WearablesSDKStreamSessionEvent(logger: Analytics) :
    AnalyticsEvent<WearablesSDKStreamSessionEvent>(logger, "wearables_sdk_stream_session") {
  fun setEventType(type: WearablesSDKStreamSessionEventType) = set("event_type", type.name)

  fun setSessionId(id: String?) = set("session_id", id)

  fun setUsesDam(usesDam: Boolean) = set("uses_dam", usesDam)

  fun setDeviceSocBuildVersion(version: String?) = set("device_soc_build_version", version)

  fun setErrorType(type: String) = set("error_type", type)

  fun setDurationSeconds(seconds: Int) = set("duration_seconds", seconds)
}

enum class WearablesSDKStreamSessionEventType {
  STREAM_SESSION_ERROR,
  STREAM_SESSION_START_STARTED,
  STREAM_SESSION_START_COMPLETED,
  STREAM_SESSION_STOP_STARTED,
  STREAM_SESSION_STOP_COMPLETED,
  STREAM_SESSION_DURATION,
}
