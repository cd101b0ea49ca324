/*
 * Drives a WarpEventCoordinator over two in-memory datax Connections wired back to back, with a
 * GlassesMediaService attached at the far end, and checks the photo path. Each Connection's send
 * callback hands its bytes straight to the other's onReceivedWithInterrupt, so no link sits
 * underneath. Listeners push captured photos and CONNECTED states into blocking queues, which the
 * test thread polls with timeouts. connect must reach CONNECTED before capturePhoto is called, and
 * terminate ends the run.
 */
package com.meta.wearable.dat.camera.internal

import com.facebook.wearable.datax.Connection
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.dat.camera.internal.events.Error
import com.meta.wearable.dat.camera.internal.events.PhotoData
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATLifecycleEventListener
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATPhotoEventListener
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.glasses.GlassesMediaService

/**
 * The media coordinator against the glasses' media service over a datax connection pair (the
 * links under it left out: a photo above the buffer limit is too slow for them in a test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class WarpEventCoordinatorTest {
  private val media = GlassesMediaService()
  /**
   * lateinit because the two Connections refer to each other: phoneSide's lambda reads glassesSide
   * only when bytes are sent, and by then init has assigned it.
   */
  private lateinit var glassesSide: Connection
  private val phoneSide = Connection({ glassesSide.onReceivedWithInterrupt(it) })
  private val photos = LinkedBlockingQueue<PhotoData>()
  private val connected = LinkedBlockingQueue<Unit>()

  init {
    // The trailing lambda attaches each channel handed to the glasses side to the media service
    // and returns true for it.
    glassesSide = Connection({ phoneSide.onReceivedWithInterrupt(it) }) { media.attach(it); true }
  }

  private val device =
      object : LinkedDevice {
        override val connection = phoneSide
        override val metadata get() = TODO()
        override val state get() = TODO()
        override fun monitorState(linkStateCallback: (com.meta.wearable.acdc.sdk.api.LinkState, com.meta.wearable.acdc.sdk.api.ACDCReason) -> Unit) = TODO()
        override fun createLinkLease(targetState: Int, attribution: Int, leaseStateCallback: (com.meta.wearable.acdc.sdk.api.LeaseState) -> Unit) = TODO()
      }

  /**
   * Blocks up to 20 seconds for the next photo and fails with "no photo" instead of returning
   * null.
   */
  private fun photo(): PhotoData = checkNotNull(photos.poll(20, TimeUnit.SECONDS)) { "no photo" }

  @Test
  fun anOversizedPhotoIsReportedWithoutDataAndTheNextOneArrivesWhole() {
    val coordinator = WarpEventCoordinator(device, CoroutineScope(Dispatchers.IO))
    coordinator.registerEventListener(
        object : MetaWearablesDATPhotoEventListener {
          override fun capturedPhotoReceived(photo: PhotoData) {
            photos.add(photo)
          }
        })
    coordinator.registerEventListener(
        object : MetaWearablesDATLifecycleEventListener {
          override fun onStateChanged(state: DwL2CAPStreamingService.State, error: Error?) {
            if (state == DwL2CAPStreamingService.State.CONNECTED) connected.add(Unit)
          }

          override fun onDeviceChanged(deviceName: String) {}

          override fun onMTUChanged(mtu: Int) {}
        })
    coordinator.connect()
    // Waits up to 10 seconds for the lifecycle listener to see CONNECTED, so capture is only
    // requested on a live connection.
    assertTrue(connected.poll(10, TimeUnit.SECONDS) != null)
    // The buffer grows as chunks come, up to 20 MiB; a bigger photo is dropped.
    media.photoPaddingBytes = 21 shl 20
    coordinator.capturePhoto()
    // 21 MiB of padding is one MiB over the 20 MiB limit, so the listener still gets a PhotoData,
    // but with a null encodedPhoto.
    assertNull(photo().encodedPhoto)
    media.photoPaddingBytes = 0
    coordinator.capturePhoto()
    val whole = photo().encodedPhoto!!
    // Copies the buffer's remaining bytes into an array so they can be compared byte for byte with
    // the photo the service last sent.
    assertArrayEquals(media.lastPhoto, ByteArray(whole.remaining()).also { whole.get(it) })
    coordinator.terminate()
  }
}
