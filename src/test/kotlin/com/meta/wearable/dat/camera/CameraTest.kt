/*
 * Runs the camera end to end: GlassesRig supplies the app and glasses, GlassesStreamCapability
 * answers stream requests on the rig's DWA service, and serveMedia answers photo requests. setUp
 * initializes Wearables, waits for connected glasses whose compatibility is known, and starts a
 * session; tests add a camera, start its stream and check states, frames, photos and published
 * errors. tearDown cancels the collectors, stops the session, resets Wearables and closes the rig,
 * in that order.
 */
package com.meta.wearable.dat.camera

import android.os.SystemClock
import com.facebook.wearable.datax.Error
import com.facebook.wearable.platform.executors.Handlers
import com.meta.wearable.dat.camera.internal.StreamImpl
import com.meta.wearable.dat.camera.types.CaptureError
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.internal.GlassesRig
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DeviceCompatibility
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.ErrorCode
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import standin.glasses.DwaService
import standin.glasses.GlassesStreamCapability
import standin.glasses.serveMedia

/** The camera through a started session, with the glasses' stream capability and media service. */
@RunWith(RobolectricTestRunner::class)
// Legacy graphics run on every architecture; the native ones only on x86.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class CameraTest {
  /**
   * Property initializers run before setUp, so the capability and the media service are in place
   * before Wearables initializes.
   */
  private val rig = GlassesRig()
  private val capability = GlassesStreamCapability().install(rig.dwa)
  private val media = rig.glasses.serveMedia()
  /**
   * Error collectors launched here run until tearDown cancels the scope.
   */
  private val scope = CoroutineScope(Dispatchers.IO)
  /**
   * Every StreamError the started cameras publish, in order.
   */
  private val errors = CopyOnWriteArrayList<StreamError>()
  private lateinit var session: DeviceSession

  @Before
  fun setUp() {
    Wearables.initialize(rig.app)
    // Both CONNECTED and a known compatibility are awaited, so createSession has an eligible
    // device to select.
    rig.waitFor("compatible glasses") {
      Wearables.devicesMetadata.values.any {
        it.value.linkState == LinkState.CONNECTED &&
            it.value.compatibility != DeviceCompatibility.UNDEFINED
      }
    }
    session = Wearables.createSession(AutoDeviceSelector()).getOrThrow()
    session.start()
    rig.waitFor("session STARTED") { session.state.value == DeviceSessionState.STARTED }
  }

  @After
  fun tearDown() {
    scope.cancel()
    session.stop()
    Wearables.reset()
    rig.close()
  }

  /**
   * Adds the camera and starts collecting its errors before the stream starts; it checks that
   * start succeeded but does not wait for STREAMING.
   */
  private fun started(): Camera {
    val camera = session.addCamera().getOrThrow()
    scope.launch { camera.stream.errorStream.collect { errors += it } }
    assertTrue(camera.stream.start().getOrNull() != null)
    return camera
  }

  private fun streaming(): Camera =
      started().also { c ->
        rig.waitFor("STREAMING") { c.stream.state.value == StreamState.STREAMING }
      }

  /**
   * Runs suspending calls from the test thread and fails after 20 seconds instead of hanging.
   */
  private fun <T> blocking(block: suspend CoroutineScope.() -> T): T =
      runBlocking { withTimeout(20_000, block) }

  @Test
  fun streamReachesStreamingAndDeliversTheGlassesFrames() {
    val camera = streaming()
    val frames = blocking { camera.stream.videoStream.take(3).toList() }
    // Encoded frames as the glasses sent them: an H.264 slice after its start code.
    frames.forEach { assertArrayEquals(byteArrayOf(0, 0, 0, 1), it.buffer.copyOf(4)) }
    // The frame size the glasses send.
    assertEquals(504 to 896, frames[0].width to frames[0].height)
    // Timestamps must rise strictly from one frame to the next.
    assertTrue(frames.zipWithNext().all { (a, b) -> b.timestamp > a.timestamp })
    assertTrue(capability.active)
  }

  @Test
  fun photoIsTheGlassesPictureAndASecondOneWorks() {
    val camera = streaming()
    repeat(2) {
      val photo = blocking { camera.stream.capturePhoto() }.getOrThrow() as PhotoData.HEIC
      val bytes = ByteArray(photo.data.remaining()).also { photo.data.get(it) }
      assertArrayEquals(media.lastPhoto, bytes)
    }
    // Each capture reached the glasses, so two photos were taken.
    assertEquals(2, media.photosTaken)
  }

  @Test
  fun stopEndsTheStreamAndRemovingTheCameraClosesIt() {
    val camera = streaming()
    camera.stop()
    // stop sets STOPPED at once; the glasses' side stops later, hence the wait after it.
    assertEquals(StreamState.STOPPED, camera.stream.state.value)
    rig.waitFor("the glasses' stream stopped") { !capability.active }
    assertEquals(
        CaptureError.DeviceDisconnected, blocking { camera.stream.capturePhoto() }.errorOrNull())
    assertTrue(session.removeCamera().getOrNull() != null)
    // Removing the camera moves its stream to CLOSED.
    assertEquals(StreamState.CLOSED, camera.stream.state.value)
    // The session's slot is free again for a new camera.
    assertTrue(session.addCamera().getOrNull() != null)
  }

  @Test
  fun photoNeedsAStreamAndOneCaptureAtATimeThatTimesOut() {
    // With photo requests ignored, the first capture stays pending until it times out.
    media.ignorePhotoRequests = true
    val camera = started()
    rig.waitFor("STREAMING") { camera.stream.state.value == StreamState.STREAMING }
    val first = scope.async { camera.stream.capturePhoto() }
    // Waits on the pending request itself, so the second capture is sure to overlap the first.
    rig.waitFor("the first capture pending") {
      (camera.stream as StreamImpl).photoCaptureRequest.get() != null
    }
    assertEquals(
        CaptureError.CaptureInProgress, blocking { camera.stream.capturePhoto() }.errorOrNull())
    // The ignored request ends as CaptureFailed.
    assertEquals(CaptureError.CaptureFailed, blocking { first.await() }.errorOrNull())
    // The glasses stop the stream for heat: it is published, and photos need a stream again.
    capability.failStream(ErrorCode.ERROR_CODE_THERMAL_TOO_HOT, "too hot")
    rig.waitFor("STOPPED") { camera.stream.state.value == StreamState.STOPPED }
    rig.waitFor("the error") { StreamError.THERMAL_HOT in errors }
    assertEquals(CaptureError.NotStreaming, blocking { camera.stream.capturePhoto() }.errorOrNull())
    // Started again, the stream takes photos over a new media channel; the stopped one's is closed.
    media.ignorePhotoRequests = false
    assertTrue(camera.stream.start().getOrNull() != null)
    rig.waitFor("STREAMING again") { camera.stream.state.value == StreamState.STREAMING }
    assertTrue(blocking { camera.stream.capturePhoto() }.getOrNull() != null)
    rig.waitFor("one media channel") { media.openChannels.get() == 1 }
  }

  @Test
  fun streamRefusedByTheGlassesStopsWithACriticalError() {
    // The glasses refuse to start the stream.
    capability.refuseStart = true
    val camera = started()
    rig.waitFor("the error") { StreamError.CRITICAL_STREAM_ERROR in errors }
    assertEquals(StreamState.STOPPED, camera.stream.state.value)
  }

  @Test
  fun dwaServiceLostWhileTheStreamIsAddedIsRetried() {
    // The normal handler, kept so every request after the one failure is delegated to it.
    val served = rig.dwa.capabilityHandlers.getValue(Capability.CAPABILITY_STREAM)
    val lost = AtomicBoolean()
    rig.dwa.capabilityHandlers[Capability.CAPABILITY_STREAM] =
        DwaService.CapabilityHandler { channel, request ->
          // The first add finds the glasses' service gone, as when their app restarts.
          if (request.body.hasAddCapability() && lost.compareAndSet(false, true)) {
            rig.glasses.fail(channel, Error.ServiceLost)
          } else {
            served.onRequest(channel, request)
          }
        }
    val camera = started()
    // The retry is posted, after its log line, to the coordinator's handler; it is due a second
    // later on the phone's clock, before the bootstrap timeout.
    val retries = shadowOf(Handlers.background().looper)
    rig.waitFor("the retry") {
      // The next task must be due after 0 and no more than a second from now, which is where the
      // retry sits.
      retries.nextScheduledTaskTime.toMillis() in 1..SystemClock.uptimeMillis() + 1000
    }
    // Advancing the phone's clock by one second makes the retry due.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    rig.waitFor("STREAMING after the retry") { camera.stream.state.value == StreamState.STREAMING }
    // The retried add leaves no StreamError behind.
    assertTrue(errors.isEmpty())
  }

  @Test
  fun glassesLostEndTheSessionAndCloseTheCamera() {
    val camera = streaming()
    // Losing every link ends the session, which closes the camera's stream.
    rig.glasses.dropLinks()
    rig.waitFor("CLOSED") { camera.stream.state.value == StreamState.CLOSED }
    // After the close a capture reports DeviceDisconnected, as it does after stop.
    assertEquals(
        CaptureError.DeviceDisconnected, blocking { camera.stream.capturePhoto() }.errorOrNull())
  }
}
