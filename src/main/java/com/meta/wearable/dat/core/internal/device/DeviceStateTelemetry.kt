package com.meta.wearable.dat.core.internal.device

import com.meta.coreux.session.proto.DeviceState
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.ThermalLevel
import java.util.concurrent.TimeUnit

/**
 * Decides which device-state events get forwarded to the emit callbacks.
 *
 * - [recordSnapshot] is throttled to at most one emit per [THROTTLE_WINDOW_NANOS] (1 minute). The
 *   first snapshot always emits.
 * - [recordThermalChange] only emits when the thermal level differs from the last observed level.
 * - [recordError] is throttled per reason string to at most one emit per [THROTTLE_WINDOW_NANOS].
 *
 * Caller passes the typed proto/SDK enums; this class maps them to wire-form strings and
 * forwards. No interpretation, no policy beyond the throttle / change-only gates.
 *
 * The gate state is updated under a lock; the emit callbacks run outside of it.
 */
class DeviceStateTelemetry(
    private val deviceIdentifier: DeviceIdentifier,
    private val nowNanos: () -> Long = { System.nanoTime() },
    private val emitSnapshot: (DeviceIdentifier, SnapshotFields) -> Unit = { _, _ -> },
    private val emitThermalChange: (DeviceIdentifier, String) -> Unit = { _, _ -> },
    private val emitError: (DeviceIdentifier, String) -> Unit = { _, _ -> },
) {
    // Null means nothing has been emitted yet, so the first snapshot always passes.
    private var lastSnapshotEmittedNanos: Long? = null
    private var lastThermal: ThermalLevel? = null
    // Holds one entry per distinct reason, and entries are never removed, so each reason keeps its
    // own 1-minute window.
    private val lastEmittedNanosByReason = HashMap<String, Long>()

    data class SnapshotFields(
        val batteryLevel: Int?,
        val chargingState: String,
        val donState: String,
        val hingeState: String,
        val thermalLevel: String,
    )

    fun recordSnapshot(
        batteryLevel: Int?,
        chargingState: DeviceState.ChargingState,
        donState: DeviceState.DonState,
        hingeState: DeviceState.HingeState,
        thermalLevel: ThermalLevel,
    ) {
        val shouldEmit =
            synchronized(this) {
                val now = nowNanos()
                val last = lastSnapshotEmittedNanos
                // Subtract, then compare, rather than comparing against last + window, so a wrap
                // of System.nanoTime still yields the right elapsed time; nanoTime values only
                // mean something as differences.
                if (last != null && now - last < THROTTLE_WINDOW_NANOS) {
                    false
                } else {
                    // The window restarts only on an emit, so calls that are suppressed never push
                    // the next emit further out.
                    lastSnapshotEmittedNanos = now
                    true
                }
            }
        // The callback runs after the lock is released, so a slow or re-entrant emitter cannot
        // block the other gates, which share this same lock.
        if (!shouldEmit) return
        emitSnapshot(
            deviceIdentifier,
            SnapshotFields(
                batteryLevel = batteryLevel,
                chargingState = chargingState.wire(),
                donState = donState.wire(),
                hingeState = hingeState.wire(),
                thermalLevel = thermalLevel.wire(),
            ),
        )
    }

    fun recordThermalChange(thermalLevel: ThermalLevel) {
        val shouldEmit =
            synchronized(this) {
                // Only a change of level matters, with no time throttle. The first call always
                // emits because lastThermal starts as null.
                if (thermalLevel === lastThermal) {
                    false
                } else {
                    lastThermal = thermalLevel
                    true
                }
            }
        if (!shouldEmit) return
        emitThermalChange(deviceIdentifier, thermalLevel.wire())
    }

    /** Throttled error counter, gated separately for each [reason]. */
    fun recordError(reason: String) {
        val shouldEmit =
            synchronized(this) {
                val now = nowNanos()
                val last = lastEmittedNanosByReason[reason]
                if (last != null && now - last < THROTTLE_WINDOW_NANOS) {
                    false
                } else {
                    lastEmittedNanosByReason[reason] = now
                    true
                }
            }
        if (!shouldEmit) return
        emitError(deviceIdentifier, reason)
    }

    private fun DeviceState.ChargingState.wire(): String {
        return when (this) {
            DeviceState.ChargingState.CHARGING_STATE_CHARGING -> "charging"
            DeviceState.ChargingState.CHARGING_STATE_NOT_CHARGING -> "not_charging"
            // Protobuf uses UNRECOGNIZED for numeric values this schema doesn't know; listing it
            // keeps the when exhaustive.
            DeviceState.ChargingState.CHARGING_STATE_UNKNOWN,
            DeviceState.ChargingState.UNRECOGNIZED -> "unknown"
        }
    }

    private fun DeviceState.DonState.wire(): String {
        return when (this) {
            DeviceState.DonState.DON_STATE_DONNED -> "donned"
            DeviceState.DonState.DON_STATE_DOFFED -> "doffed"
            DeviceState.DonState.DON_STATE_UNKNOWN,
            DeviceState.DonState.UNRECOGNIZED -> "unknown"
        }
    }

    private fun DeviceState.HingeState.wire(): String {
        return when (this) {
            DeviceState.HingeState.HINGE_STATE_OPEN -> "open"
            DeviceState.HingeState.HINGE_STATE_CLOSED -> "closed"
            DeviceState.HingeState.HINGE_STATE_UNKNOWN,
            DeviceState.HingeState.UNRECOGNIZED -> "unknown"
        }
    }

    private fun ThermalLevel.wire(): String {
        return when (this) {
            ThermalLevel.NONE -> "none"
            ThermalLevel.LIGHT -> "light"
            ThermalLevel.MODERATE -> "moderate"
            ThermalLevel.SEVERE -> "severe"
            ThermalLevel.CRITICAL -> "critical"
            ThermalLevel.EMERGENCY -> "emergency"
            ThermalLevel.SHUTDOWN -> "shutdown"
            ThermalLevel.UNKNOWN -> "unknown"
        }
    }

    private companion object {
        /**
         * 60_000_000_000 ns, shared by the snapshot gate and the per-reason error gate.
         */
        private val THROTTLE_WINDOW_NANOS = TimeUnit.MINUTES.toNanos(1)
    }
}
