/*
 * Shared per-device session state: the current id, a state flow, a replaying error flow, the DWA
 * version and the set of handles using the session. Each start calls resetSessionId, and updates
 * that carry another id are dropped. The handle count decides when to start or stop on the
 * glasses. processError emits the error, stops every handle, then sets STOPPED.
 */
package com.meta.wearable.dat.core.internal.session

import com.facebook.debug.log.BLog
import com.meta.wearable.dat.core.internal.device.DeviceManager
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DeviceIdentifier
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The device's DAT session as the glasses see it. It lives as long as the SessionManager; each
 * start gives it a new id, and the handles of its users share its state and errors.
 */
internal class DATSession(
    deviceManager: DeviceManager,
    id: String,
    val device: DeviceIdentifier,
) {
  /**
   * Volatile, so onStateUpdate on any thread compares against the latest id.
   */
  @Volatile
  var id: String = id
    private set

  /**
   * The set ignores duplicates: adding A returns true, adding B returns false, removing B returns
   * false, and removing A returns true; re-adding A while it is held returns false.
   */
  private val handles = mutableSetOf<SessionHandle>()

  private val _state = MutableStateFlow(DeviceSessionState.IDLE)
  val state: StateFlow<DeviceSessionState> = _state.asStateFlow()

  // The last error is replayed, so a handle that starts collecting after a fast refusal still
  // sees it; a new session id clears it.
  private val _errors =
      MutableSharedFlow<SessionError>(
          replay = 1, extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  val errors: Flow<SessionError> = _errors.asSharedFlow()

  /**
   * Null until the glasses report a version.
   */
  private val _dwaVersionCode = MutableStateFlow<Long?>(null)
  val dwaVersionCode: StateFlow<Long?> = _dwaVersionCode.asStateFlow()
  private val _dwaVersionName = MutableStateFlow<String?>(null)
  val dwaVersionName: StateFlow<String?> = _dwaVersionName.asStateFlow()

  /** A new start: new id, STARTING, no stale error from the previous run. */
  fun resetSessionId(newId: String) {
    id = newId
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class) _errors.resetReplayCache()
    // Set last, so observers reacting to STARTING already see the new id and no stale error.
    _state.value = DeviceSessionState.STARTING
  }

  /** True only for the first handle, which starts the session on the glasses. */
  fun addCapabilitySession(handle: SessionHandle): Boolean =
      synchronized(handles) { handles.add(handle) && handles.size == 1 }

  /** True when the last handle leaves, so the session is stopped on the glasses. */
  fun removeCapabilitySession(handle: SessionHandle): Boolean =
      synchronized(handles) { handles.remove(handle) && handles.isEmpty() }

  /** An update for an earlier run (a late stop answer, say) is dropped: it would end this one. */
  fun onStateUpdate(sessionId: String, state: DeviceSessionState) {
    // Example: with id b current, an update tagged a is logged and dropped.
    if (sessionId != id) {
      BLog.d(TAG, "Ignoring $state of stale session $sessionId")
      return
    }
    BLog.d(TAG, "Session $sessionId of ${device.identifier}: ${_state.value} -> $state")
    _state.value = state
  }

  fun onDwaVersionReceived(name: String, code: Long) {
    // Name and code are set one after the other, so a collector may briefly see a new name with
    // the old code.
    _dwaVersionName.value = name
    _dwaVersionCode.value = code
  }

  /** Reports an error that does not end the session. */
  fun emitError(error: SessionError) {
    BLog.w(TAG, "Session $id error: $error")
    // With DROP_OLDEST and spare buffer, tryEmit never fails; a slow collector loses the oldest
    // errors instead.
    _errors.tryEmit(error)
  }

  /**
   * Reports an error that ends the session: every handle is closed, then STOPPED. Closing first lets
   * each owner end with its error; a STOPPED seen first would tear it down without one.
   */
  fun processError(error: SessionError) {
    emitError(error)
    // A copy is taken under the lock and stopped outside it, so a handle's close callback may
    // change the set without disturbing the loop.
    val closing = synchronized(handles) { handles.toList() }
    closing.forEach { it.stop() }
    _state.value = DeviceSessionState.STOPPED
  }

  private companion object {
    private const val TAG = "DAT:CORE:DATSession"
  }
}
