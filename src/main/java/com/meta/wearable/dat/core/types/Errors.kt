/*
 * Error kinds the SDK reports, grouped by the area that raises them; every enum here except
 * RegistrationState implements DatError. RegistrationState is not an error but the set of
 * registration lifecycle states.
 */
package com.meta.wearable.dat.core.types

/** Why [com.meta.wearable.dat.core.Wearables] refused a call. */
enum class WearablesError : DatError {
  ALREADY_INITIALIZED,
  NOT_INITIALIZED,
}

/**
 * The message is built once, at construction, from the error, so catching code can read both the
 * enum and a text for it.
 */
class WearablesException(val error: WearablesError) :
    RuntimeException(DatErrorImpl.describe(error))

enum class RegistrationState {
  UNAVAILABLE,
  AVAILABLE,
  REGISTERING,
  REGISTERED,
  UNREGISTERING,
}

enum class RegistrationError : DatError {
  ALREADY_REGISTERED,
  ALREADY_UNREGISTERED,
  META_AI_NOT_INSTALLED,
  FAILED_TO_REGISTER,
  FAILED_TO_UNREGISTER,
  UNKNOWN,
}

enum class NavigationError : DatError {
  NOT_REGISTERED,
  META_AI_NOT_INSTALLED,
}

enum class PermissionError : DatError {
  INTERNAL_ERROR,
  NO_DEVICE,
  META_AI_NOT_INSTALLED,
}

enum class DeviceSessionError : DatError {
  UNEXPECTED_ERROR,
  SESSION_ALREADY_STOPPED,
  SESSION_IDLE,
  SESSION_ALREADY_EXISTS,
  NO_ELIGIBLE_DEVICE,
  CAPABILITY_NOT_FOUND,
  CAPABILITY_ALREADY_ADDED,
  CAPABILITY_DENIED,
  DAT_APP_ON_THE_GLASSES_UPDATE_REQUIRED,
  DWA_UNAVAILABLE,
  SESSION_ENDED_BY_DEVICE,
  PEAK_POWER_SHUTDOWN,
  THERMAL_EMERGENCY,
  THERMAL_CRITICAL,
  BATTERY_CRITICAL,
}
