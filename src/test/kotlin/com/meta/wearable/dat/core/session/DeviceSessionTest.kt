/*
 * Drives DeviceSession through the Wearables entry point with GlassesRig behind it. It checks
 * start, stop, pause and resume from both sides, refused or blocked starts, and thermal and power
 * reports. setUp initializes Wearables after the rig is built, so the SDK finds the approving
 * companion and the glasses. tearDown cancels the collector scope, resets Wearables, then closes
 * the rig. Each session from newSession has its errors flow collected into the shared errors list.
 * Tests poll that list with waitFor because events arrive on other threads.
 */
package com.meta.wearable.dat.core.session

import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.internal.GlassesRig
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.types.DeviceCompatibility
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.ThermalLevel
import com.meta.wearable.dat.dwa.capability.internal.protos.PeakPowerState
import com.meta.wearable.dat.dwa.protos.SessionEndReason
import com.meta.coreux.session.proto.SessionStartResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Sessions, device health and the permission question through Wearables, with the companion and
 * glasses stand-ins behind the SDK.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSessionTest {
  private val rig = GlassesRig()
  /**
   * The scope for the error collectors, cancelled in tearDown so no collector outlives its test.
   */
  private val scope = CoroutineScope(Dispatchers.IO)
  /**
   * CopyOnWriteArrayList since collectors append on IO threads while the test thread reads.
   */
  private val errors = CopyOnWriteArrayList<DeviceSessionError>()

  @Before
  fun setUp() {
    Wearables.initialize(rig.app)
  }

  @After
  fun tearDown() {
    scope.cancel()
    Wearables.reset()
    rig.close()
  }

  /** The glasses once connected and their build read. */
  private fun connectedGlasses() =
      rig.waitFor("compatible glasses") {
        Wearables.devicesMetadata.values.any {
          it.value.linkState == LinkState.CONNECTED &&
              it.value.compatibility != DeviceCompatibility.UNDEFINED
        }
      }

  private fun newSession(): DeviceSession {
    connectedGlasses()
    // getOrThrow fails the test if createSession returns an error.
    val session = Wearables.createSession(AutoDeviceSelector()).getOrThrow()
    // Undispatched, so the collector subscribes before start() can emit.
    scope.launch(start = CoroutineStart.UNDISPATCHED) { session.errors.collect { errors += it } }
    return session
  }

  private fun startedSession(): DeviceSession =
      newSession().also {
        it.start()
        // start() returns before the glasses answer, so the STARTED state is awaited.
        rig.waitFor("STARTED") { it.state.value == DeviceSessionState.STARTED }
      }

  @Test
  fun sessionStartsAndStops() {
    val session = startedSession()
    // The glasses received exactly one start request, named after the device identifier.
    assertEquals(Wearables.devices.value.single().identifier, rig.sessions.startRequests.single().sessionName)
    session.stop()
    // stop() sets STOPPED at once, while the glasses' side ends its session later.
    assertEquals(DeviceSessionState.STOPPED, session.state.value)
    rig.waitFor("the glasses' session ended") { rig.sessions.sessionId == null }
  }

  @Test
  fun glassesEndingTheSessionStopsIt() {
    val session = startedSession()
    // The glasses end the session on their own, and the SDK must move to STOPPED and report
    // SESSION_ENDED_BY_DEVICE.
    rig.sessions.stop()
    rig.waitFor("STOPPED") { session.state.value == DeviceSessionState.STOPPED }
    rig.waitFor("the error") { DeviceSessionError.SESSION_ENDED_BY_DEVICE in errors }
  }

  @Test
  fun pauseAndResumeByTheAppAndByTheGlasses() {
    startedSession()
    val id = Wearables.devices.value.single()
    // The state is read through the session manager by device id, so it reflects the pause and
    // resume calls from both the app and the glasses.
    val state = Wearables.sessionManager.getOrMakeSession(id).state
    Wearables.sessionManager.pauseSession(id)
    rig.waitFor("PAUSED") { state.value == DeviceSessionState.PAUSED }
    Wearables.sessionManager.resumeSession(id)
    rig.waitFor("STARTED again") { state.value == DeviceSessionState.STARTED }
    rig.sessions.pause()
    rig.waitFor("PAUSED by the glasses") { state.value == DeviceSessionState.PAUSED }
    rig.sessions.resume()
    rig.waitFor("resumed by the glasses") { state.value == DeviceSessionState.STARTED }
  }

  @Test
  fun startRefusedByTheGlassesStopsWithItsError() {
    // The glasses refuse the start with ERROR_UNAUTHORIZED.
    rig.sessions.startStatus = SessionStartResponse.Status.ERROR_UNAUTHORIZED
    val session = newSession()
    session.start()
    rig.waitFor("STOPPED and two errors") {
      session.state.value == DeviceSessionState.STOPPED && errors.size >= 2
    }
    // The refusal yields CAPABILITY_DENIED first, then SESSION_ENDED_BY_DEVICE, in that order.
    assertEquals(
        listOf(DeviceSessionError.CAPABILITY_DENIED, DeviceSessionError.SESSION_ENDED_BY_DEVICE),
        errors)
  }

  @Test
  fun incompatibleGlassesAreNotStarted() {
    // A build counted as too old makes the device incompatible, so the SDK refuses the start
    // itself.
    rig.info.socBuildNumber = "standin/glasses/standin/user/999:user"
    val session = newSession()
    session.start()
    rig.waitFor("the error") { DeviceSessionError.NO_ELIGIBLE_DEVICE in errors }
    assertEquals(DeviceSessionState.IDLE, session.state.value)
    // Nothing reached the glasses: no start request was sent.
    assertTrue(rig.sessions.startRequests.isEmpty())
  }

  @Test
  fun deviceStateFollowsTheGlassesThermalLevelAndCriticalIsReported() {
    val session = startedSession()
    val state = Wearables.getDeviceState(Wearables.devices.value.single())
    // The first health report from the glasses maps to ThermalLevel.NONE.
    rig.waitFor("health from the glasses") { state.value.thermalLevel == ThermalLevel.NONE }
    // Per the waits below, health 2 gives MODERATE and health 4 gives CRITICAL.
    rig.dwa.setHealth(2)
    rig.waitFor("MODERATE") { state.value.thermalLevel == ThermalLevel.MODERATE }
    rig.dwa.setHealth(4)
    rig.waitFor("CRITICAL") { state.value.thermalLevel == ThermalLevel.CRITICAL }
    rig.waitFor("the error") { DeviceSessionError.THERMAL_CRITICAL in errors }
    // A critical level is reported; the session goes on.
    assertEquals(DeviceSessionState.STARTED, session.state.value)
    // A peak-power shutdown state raises PEAK_POWER_SHUTDOWN even with health 0.
    rig.dwa.setHealth(0, PeakPowerState.PEAK_POWER_STATE_SHUTDOWN)
    rig.waitFor("peak power") { DeviceSessionError.PEAK_POWER_SHUTDOWN in errors }
  }

  @Test
  fun glassesShuttingTheSessionDownStopItWithTheReason() {
    val session = startedSession()
    // Waits until the SDK has subscribed to health, so it is listening on the DWA service before
    // endSession is sent.
    rig.waitFor("health subscribed") { rig.dwa.healthSubscribers > 0 }
    rig.dwa.endSession(SessionEndReason.SESSION_END_REASON_THERMAL_SHUTDOWN)
    rig.waitFor("STOPPED") { session.state.value == DeviceSessionState.STOPPED }
    // A thermal-shutdown end reason is reported as THERMAL_EMERGENCY.
    rig.waitFor("the error") { DeviceSessionError.THERMAL_EMERGENCY in errors }
  }
}
