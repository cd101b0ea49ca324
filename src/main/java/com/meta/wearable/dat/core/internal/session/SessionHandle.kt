/*
 * A handle shares its session's state and error flows, and tells its owner through the callback
 * when released.
 */
package com.meta.wearable.dat.core.internal.session

import com.meta.wearable.dat.core.session.DeviceSessionState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** One user's hold on a device's shared DATSession; [stop] releases it once. */
internal class SessionHandle(
    val state: StateFlow<DeviceSessionState>,
    val errors: Flow<SessionError>,
    private val onHandleClosed: (SessionHandle) -> Unit,
) {
  private val closed = AtomicBoolean(false)

  fun stop() {
    // compareAndSet lets only the first stop, from any thread, run the callback.
    if (closed.compareAndSet(false, true)) onHandleClosed(this)
  }
}
