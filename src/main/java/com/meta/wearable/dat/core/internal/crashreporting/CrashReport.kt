/*
 * Defines the crash report model as immutable data classes. A report nests one device description
 * and lists of frames and libraries, and a kind of crash leaves the fields for the other kind null
 * or the lists empty.
 */
package com.meta.wearable.dat.core.internal.crashreporting

/**
 * One crash, as stored in JSON by [CrashReportStorage] (field names are the property names). A JVM
 * crash fills [exceptionInfo] and [jvmFrames]; a native one fills [signalInfo], [nativeFrames] and
 * [sharedLibraries]. [timestamp] is ISO 8601 UTC of fixed width, so reports sort by it as text.
 */
data class CrashReport(
    val reportId: String,
    val timestamp: String,
    val signalInfo: SignalInfo?,
    val exceptionInfo: JvmExceptionInfo?,
    val jvmFrames: List<JvmStackFrame>,
    val nativeFrames: List<NativeStackFrame>,
    val sharedLibraries: List<SharedLibrary>,
    val deviceInfo: DeviceInfo,
    val sdkVersion: String,
)

/**
 * threadName records the thread that threw, alongside the exception's class and message.
 */
data class JvmExceptionInfo(val className: String, val message: String?, val threadName: String)

data class JvmStackFrame(
    val className: String,
    val methodName: String,
    val fileName: String?,
    val lineNumber: Int,
)

/**
 * si_code keeps its C-style name, and the suppression silences the naming lint. Renaming the
 * property would rename the stored JSON field.
 */
@Suppress("PropertyName")
data class SignalInfo(
    val signalNumber: Int,
    val signalName: String,
    val si_code: Int,
    val faultAddress: Long?,
)

data class NativeStackFrame(
    val pc: Long,
    val sharedLibrary: String?,
    val libraryOffset: Long?,
    val methodName: String?,
    val sourceFile: String?,
)

data class SharedLibrary(val name: String, val loadAddress: Long, val size: Long, val buildId: String?)

/** The phone the crash happened on. */
data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val sdkInt: Int,
    val abis: List<String>,
)
