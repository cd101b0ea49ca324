/*
 * Converts between numeric wire error codes and enum constants for the protobuf lite runtime.
 * forNumber is the only lookup table: it returns a constant for each listed number and null for
 * anything else. valueOf(int), the value map and the verifier all delegate to forNumber. The
 * numbers are sparse, with general codes 0 to 11 and separate blocks starting at 600 and 700.
 * UNRECOGNIZED carries -1 only as a marker, and getNumber throws for it.
 */
package com.meta.wearable.dat.dwa.protos;

/**
 * Common error codes.
 *
 * <p>Protobuf enum {@code ErrorCode}
 */
public enum ErrorCode implements com.google.protobuf.Internal.EnumLite {
  /**
   * <code>ERROR_CODE_UNKNOWN = 0;</code>
   */
  ERROR_CODE_UNKNOWN(0),
  /**
   * <code>ERROR_CODE_CAPABILITY_UNSUPPORTED = 1;</code>
   */
  ERROR_CODE_CAPABILITY_UNSUPPORTED(1),
  /**
   * <code>ERROR_CODE_VERSION_MISMATCH = 2;</code>
   */
  ERROR_CODE_VERSION_MISMATCH(2),
  /**
   * <code>ERROR_CODE_INVALID_REQUEST = 3;</code>
   */
  ERROR_CODE_INVALID_REQUEST(3),
  /**
   * <code>ERROR_CODE_INTERNAL_ERROR = 4;</code>
   */
  ERROR_CODE_INTERNAL_ERROR(4),
  /**
   * <code>ERROR_CODE_CAPABILITY_NOT_ACTIVE = 5;</code>
   */
  ERROR_CODE_CAPABILITY_NOT_ACTIVE(5),
  /**
   * <code>ERROR_CODE_CAPABILITY_ALREADY_ACTIVE = 6;</code>
   */
  ERROR_CODE_CAPABILITY_ALREADY_ACTIVE(6),
  /**
   * <code>ERROR_CODE_CAPABILITY_UNAVAILABLE = 7;</code>
   */
  ERROR_CODE_CAPABILITY_UNAVAILABLE(7),
  /**
   * <code>ERROR_CODE_PERMISSION_DENIED = 8;</code>
   */
  ERROR_CODE_PERMISSION_DENIED(8),
  /**
   * <code>ERROR_CODE_PEAK_POWER_BLOCKED = 9;</code>
   */
  ERROR_CODE_PEAK_POWER_BLOCKED(9),
  /**
   * <code>ERROR_CODE_THERMAL_TOO_HOT = 10;</code>
   */
  ERROR_CODE_THERMAL_TOO_HOT(10),
  /**
   * <code>ERROR_CODE_BATTERY_TOO_LOW = 11;</code>
   */
  ERROR_CODE_BATTERY_TOO_LOW(11),
  /**
   * <code>ERROR_CODE_IMU_SENSOR_UNAVAILABLE = 600;</code>
   */
  ERROR_CODE_IMU_SENSOR_UNAVAILABLE(600),
  /**
   * <code>ERROR_CODE_IMU_ALREADY_ACTIVE = 601;</code>
   */
  ERROR_CODE_IMU_ALREADY_ACTIVE(601),
  /**
   * <code>ERROR_CODE_INPUT_SOURCE_UNAVAILABLE = 700;</code>
   */
  ERROR_CODE_INPUT_SOURCE_UNAVAILABLE(700),
  /**
   * forNumber never returns this constant, so -1 does not map back to it, and getNumber refuses to
   * report its number.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>ERROR_CODE_UNKNOWN = 0;</code>
   */
  public static final int ERROR_CODE_UNKNOWN_VALUE = 0;
  /**
   * <code>ERROR_CODE_CAPABILITY_UNSUPPORTED = 1;</code>
   */
  public static final int ERROR_CODE_CAPABILITY_UNSUPPORTED_VALUE = 1;
  /**
   * <code>ERROR_CODE_VERSION_MISMATCH = 2;</code>
   */
  public static final int ERROR_CODE_VERSION_MISMATCH_VALUE = 2;
  /**
   * <code>ERROR_CODE_INVALID_REQUEST = 3;</code>
   */
  public static final int ERROR_CODE_INVALID_REQUEST_VALUE = 3;
  /**
   * <code>ERROR_CODE_INTERNAL_ERROR = 4;</code>
   */
  public static final int ERROR_CODE_INTERNAL_ERROR_VALUE = 4;
  /**
   * <code>ERROR_CODE_CAPABILITY_NOT_ACTIVE = 5;</code>
   */
  public static final int ERROR_CODE_CAPABILITY_NOT_ACTIVE_VALUE = 5;
  /**
   * <code>ERROR_CODE_CAPABILITY_ALREADY_ACTIVE = 6;</code>
   */
  public static final int ERROR_CODE_CAPABILITY_ALREADY_ACTIVE_VALUE = 6;
  /**
   * <code>ERROR_CODE_CAPABILITY_UNAVAILABLE = 7;</code>
   */
  public static final int ERROR_CODE_CAPABILITY_UNAVAILABLE_VALUE = 7;
  /**
   * <code>ERROR_CODE_PERMISSION_DENIED = 8;</code>
   */
  public static final int ERROR_CODE_PERMISSION_DENIED_VALUE = 8;
  /**
   * <code>ERROR_CODE_PEAK_POWER_BLOCKED = 9;</code>
   */
  public static final int ERROR_CODE_PEAK_POWER_BLOCKED_VALUE = 9;
  /**
   * <code>ERROR_CODE_THERMAL_TOO_HOT = 10;</code>
   */
  public static final int ERROR_CODE_THERMAL_TOO_HOT_VALUE = 10;
  /**
   * <code>ERROR_CODE_BATTERY_TOO_LOW = 11;</code>
   */
  public static final int ERROR_CODE_BATTERY_TOO_LOW_VALUE = 11;
  /**
   * <code>ERROR_CODE_IMU_SENSOR_UNAVAILABLE = 600;</code>
   */
  public static final int ERROR_CODE_IMU_SENSOR_UNAVAILABLE_VALUE = 600;
  /**
   * <code>ERROR_CODE_IMU_ALREADY_ACTIVE = 601;</code>
   */
  public static final int ERROR_CODE_IMU_ALREADY_ACTIVE_VALUE = 601;
  /**
   * <code>ERROR_CODE_INPUT_SOURCE_UNAVAILABLE = 700;</code>
   */
  public static final int ERROR_CODE_INPUT_SOURCE_UNAVAILABLE_VALUE = 700;


  @java.lang.Override
  public final int getNumber() {
    // Refuses UNRECOGNIZED so that -1 is never returned as a wire number.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @java.lang.Deprecated
  public static ErrorCode valueOf(int value) {
    // Overloads the enum's built-in valueOf(String), which looks a constant up by name; this
    // overload looks it up by wire number, exactly like forNumber.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static ErrorCode forNumber(int value) {
    // Gaps in the numbering are not filled: 12, 599, 602 and -1 all fall through to default and
    // return null.
    switch (value) {
      case 0: return ERROR_CODE_UNKNOWN;
      case 1: return ERROR_CODE_CAPABILITY_UNSUPPORTED;
      case 2: return ERROR_CODE_VERSION_MISMATCH;
      case 3: return ERROR_CODE_INVALID_REQUEST;
      case 4: return ERROR_CODE_INTERNAL_ERROR;
      case 5: return ERROR_CODE_CAPABILITY_NOT_ACTIVE;
      case 6: return ERROR_CODE_CAPABILITY_ALREADY_ACTIVE;
      case 7: return ERROR_CODE_CAPABILITY_UNAVAILABLE;
      case 8: return ERROR_CODE_PERMISSION_DENIED;
      case 9: return ERROR_CODE_PEAK_POWER_BLOCKED;
      case 10: return ERROR_CODE_THERMAL_TOO_HOT;
      case 11: return ERROR_CODE_BATTERY_TOO_LOW;
      case 600: return ERROR_CODE_IMU_SENSOR_UNAVAILABLE;
      case 601: return ERROR_CODE_IMU_ALREADY_ACTIVE;
      case 700: return ERROR_CODE_INPUT_SOURCE_UNAVAILABLE;
      // Returns null rather than UNRECOGNIZED, so each caller decides how to treat an unknown
      // number.
      default: return null;
    }
  }

  /**
   * Exposes the shared map the runtime uses to resolve enum numbers it meets while parsing.
   */
  public static com.google.protobuf.Internal.EnumLiteMap<ErrorCode>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * Static fields are initialized after all enum constants, so forNumber can already return them
   * when this map is first used.
   */
  private static final com.google.protobuf.Internal.EnumLiteMap<
      ErrorCode> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<ErrorCode>() {
          @java.lang.Override
          public ErrorCode findValueByNumber(int number) {
            return ErrorCode.forNumber(number);
          }
        };

  public static com.google.protobuf.Internal.EnumVerifier 
      internalGetVerifier() {
    return ErrorCodeVerifier.INSTANCE;
  }

  /**
   * Lets the runtime check a number without keeping the enum value; for example, isInRange(601) is
   * true and isInRange(650) is false.
   */
  private static final class ErrorCodeVerifier implements 
       com.google.protobuf.Internal.EnumVerifier { 
          static final com.google.protobuf.Internal.EnumVerifier INSTANCE = new ErrorCodeVerifier();
          @java.lang.Override
          public final boolean isInRange(int number) {
            return ErrorCode.forNumber(number) != null;
          }
        }

  /**
   * Wire number of each constant; for UNRECOGNIZED it is -1, which getNumber never returns.
   */
  private final int value;

  private ErrorCode(int value) {
    this.value = value;
  }
}
