/*
 * Runs a full LinkedAppManagerImpl, and the process-wide ACDC instance, against an approving
 * companion and in-process glasses, and checks what an app sees of the manifest's one device. Each
 * test finds the device through devicesOf, raises its link with createLinkLease, and checks link
 * states, lease callbacks, the companion's active leases and traffic echoed on a channel. In these
 * tests the first lease argument picks the level: 0 gives LOW and 2 gives HIGH. tearDown stops
 * every manager the test made before closing the glasses.
 */
package com.meta.wearable.acdc.sdk

import android.app.Application
import com.facebook.wearable.airshield.security.PrivateKey
import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.LocalChannel
import com.facebook.wearable.datax.ProtocolException
import com.facebook.wearable.datax.TypedBuffer
import com.meta.wearable.acdc.sdk.analytics.noop.NoOpACDCEventLogger
import com.meta.wearable.acdc.sdk.api.ACDCReason
import com.meta.wearable.acdc.sdk.api.ACDCReasonType
import com.meta.wearable.acdc.sdk.api.LeaseState
import com.meta.wearable.acdc.sdk.api.LinkState
import com.meta.wearable.acdc.sdk.api.LinkedAppManager
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.device.common.InternalLinkedDevice
import com.meta.wearable.acdc.sdk.log.state.ACDCStateLogger
import com.meta.wearable.acdc.sdk.registrar.ACDCSecureRegistrarImpl
import com.meta.wearable.acdc.sdk.state.ConnectivityIndicator
import com.meta.wearable.acdc.sdk.store.ACDCStore
import com.meta.wearable.acdc.sdk.version.CompanionAppVersionGating
import com.meta.wearable.dat.core.internal.installApprovingCompanion
import com.meta.wearable.dat.core.internal.waitOnMainLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.companion.CompanionLeasingService
import standin.companion.CompanionStandIn
import standin.glasses.GlassesStandIn
import standin.glasses.installGlasses

/** The manifest's glasses, reached through the companion and glasses stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LinkedDevicesTest {
  private companion object {
    /**
     * ECHO is the service id setUp makes the glasses answer; TIMEOUT_MS bounds every wait and
     * every queue poll.
     */
    const val ECHO = 4242
    const val TIMEOUT_MS = 10_000L
  }

  private val app: Application = RuntimeEnvironment.getApplication()
  private lateinit var glasses: GlassesStandIn
  private val managers = mutableListOf<LinkedAppManager>()
  /** Monitors end when their subscription is collected, so the test holds them. */
  private val held = mutableListOf<Subscription>()

  @Before
  fun setUp() {
    installApprovingCompanion(app)
    glasses = installGlasses(app)
    // The stand-in answers every message on ECHO with type + 1 and the same bytes.
    glasses.handle(ECHO) { ch -> ch.setOnReceived { ch.send(TypedBuffer(it.type + 1, it.bytes)) } }
  }

  @After
  fun tearDown() {
    managers.forEach { it.stop() }
    glasses.close()
  }

  private fun waitFor(what: String, condition: () -> Boolean) = waitOnMainLooper(what, TIMEOUT_MS, condition)

  /**
   * Builds a manager on this app's store, a new registrar and the context's Bluetooth adapter,
   * with events and services on Dispatchers.IO; it is recorded for tearDown but not started.
   */
  private fun manager(): LinkedAppManager =
      LinkedAppManagerImpl(
              context = app,
              bluetoothAdapterProvider = ContextBluetoothAdapterProvider(app),
              store = ACDCStore.getInstance(app),
              connectivityIndicator = ConnectivityIndicator(),
              eventDispatcher = Dispatchers.IO,
              serviceDispatcher = Dispatchers.IO,
              serviceLookup = ::ACDCServiceLookup,
              secureRegistrar = ACDCSecureRegistrarImpl(app),
              socketFactory = ACDCSocketFactory(),
              stateLogger = ACDCStateLogger(),
              eventLogger = NoOpACDCEventLogger(),
              companionAppVersionGating = CompanionAppVersionGating(app),
              enableBindImportant = true)
          .also { managers += it }

  /**
   * The monitor is registered before start, so reports made during start reach the list; an
   * unpaired report removes the device again. Returns the live list once it holds a device, and it
   * can still change afterwards.
   */
  private fun devicesOf(manager: LinkedAppManager): MutableList<LinkedDevice> {
    val found = CopyOnWriteArrayList<LinkedDevice>()
    held += manager.monitorDevices { device, paired -> if (paired) found += device else found -= device }
    manager.start()
    waitFor("the manifest's device") { found.isNotEmpty() }
    return found
  }

  /**
   * Records every state the device reports, in order, ignoring the reason that comes with it.
   */
  private fun states(device: LinkedDevice) =
      CopyOnWriteArrayList<LinkState>().also { list ->
        held += device.monitorState { state, _ -> list += state }
      }

  /**
   * Opens a new ECHO channel, sends type 7 with bytes 1, 2, 3 and returns the first thing the
   * channel delivers, which from the echo is type 8 with the same bytes. A channel error makes the
   * cast fail, and so does a timeout, since poll then returns null.
   */
  private fun roundTrip(device: LinkedDevice): TypedBuffer {
    val replies = LinkedBlockingQueue<Any>()
    val channel: LocalChannel = device.connection.openChannel(ECHO)
    channel.setOnReceived { replies += it }
    channel.setOnError { replies += it }
    channel.send(TypedBuffer(type = 7, bytes = *byteArrayOf(1, 2, 3)))
    return replies.poll(TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS) as TypedBuffer
  }

  @Test
  fun registeredAppSeesManifestDeviceAndItsChannelsReachTheGlasses() {
    val acdc = ACDC.getInstance(app, NoOpACDCEventLogger()).also { managers += it }
    // The process-wide instance may still run from an earlier test, with that test's settings.
    acdc.stop()
    val device = devicesOf(acdc).single()
    assertEquals("Glasses", device.metadata.deviceName)
    // Without a lease the link is not raised, so a freshly found device is DISCONNECTED.
    assertEquals(LinkState.DISCONNECTED, device.state)

    val lease = device.createLinkLease(0, 1) {}
    waitFor("LOW") { device.state == LinkState.LOW }
    val reply = roundTrip(device)
    assertEquals(8, reply.type)
    // Copies the remaining bytes out of the reply's buffer to compare them as a list.
    assertEquals(listOf<Byte>(1, 2, 3), ByteArray(reply.bytes!!.remaining()).also { reply.bytes!!.get(it) }.toList())
    lease.dispose()
    // Disposing the only lease takes the link down.
    waitFor("DISCONNECTED") { device.state == LinkState.DISCONNECTED }
  }

  @Test
  fun leasesRaiseTheLinkAndReleasingThemLowersIt() {
    val device = devicesOf(manager()).single()
    val seen = states(device)
    // The monitor keeps only the latest state, so each step waits until it has reported.
    fun reported(state: LinkState) = waitFor("$state") { seen.lastOrNull() == state }
    reported(LinkState.DISCONNECTED)
    val low = device.createLinkLease(0, 1) {}
    reported(LinkState.LOW)
    val leaseStates = CopyOnWriteArrayList<LeaseState>()
    val high = device.createLinkLease(2, 1) { leaseStates += it }
    reported(LinkState.HIGH)
    // Only the HIGH lease makes the companion hand out a lease, recorded as wifi.
    assertEquals(listOf("wifi"), CompanionLeasingService.activeLeases.values.toList())
    assertEquals(8, roundTrip(device).type)

    high.dispose()
    reported(LinkState.LOW)
    // The companion gets its lease back separately from the state change, so that is awaited on
    // its own.
    waitFor("WiFi lease handed back") { CompanionLeasingService.activeLeases.isEmpty() }
    // Channels survive the switch down: the connection was not reset.
    assertEquals(8, roundTrip(device).type)
    assertEquals(LeaseState.ACTIVE, leaseStates.first())
    low.dispose()
    reported(LinkState.DISCONNECTED)
    // CONNECTING and CONNECTING_UNSURE appear between steps depending on timing, so they are
    // filtered out before comparing the whole sequence.
    assertEquals(
        listOf(LinkState.DISCONNECTED, LinkState.LOW, LinkState.HIGH, LinkState.LOW, LinkState.DISCONNECTED),
        seen.filter { it != LinkState.CONNECTING && it != LinkState.CONNECTING_UNSURE })
  }

  @Test
  fun glassesWithAnotherKeyThanTheManifestsAreRefused() {
    // An impostor on the wired port: its key is not the one the manifest lists.
    val impostor = GlassesStandIn(PrivateKey.generate()).start()
    // Points the manager at the impostor's port through the app's metadata; it is set before
    // devicesOf builds the manager, so the link goes to the impostor instead of the glasses from
    // setUp.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        .metaData!!.putInt(LinkedAppManagerImpl.KEY_WIRED_PORT, impostor.port)
    try {
      val device = devicesOf(manager()).single()
      val reasons = CopyOnWriteArrayList<Int>()
      held += device.monitorState { _, reason -> reasons += reason.resultCode }
      held += device.createLinkLease(0, 1) {}
      // Waits for the result code this refusal is expected to carry, rather than for a state, so a
      // link that is merely slow does not pass.
      waitFor("a refused LOW link") { 1008 in reasons }
      assertFalse(device.state == LinkState.LOW)
    } finally {
      // Closed in finally so the impostor goes away even when a wait times out.
      impostor.close()
    }
  }

  @Test
  fun companionRefusingTheLeaseTerminatesItWithoutALink() {
    val device = devicesOf(manager()).single()
    // Revoked after the device is found, so only the lease request meets the refusal.
    CompanionStandIn.revoke(app.packageName)
    val leaseStates = CopyOnWriteArrayList<LeaseState>()
    held += device.createLinkLease(1, 1) { leaseStates += it }
    waitFor("TERMINATED") { leaseStates.isNotEmpty() }
    // Exactly one callback, TERMINATED, with no ACTIVE before it.
    assertEquals(listOf(LeaseState.TERMINATED), leaseStates)
    assertEquals(LinkState.DISCONNECTED, device.state)
  }

  @Test
  fun unknownServiceAndLostLinkFailTheChannel() {
    val device = devicesOf(manager()).single()
    held += device.createLinkLease(0, 1) {}
    waitFor("LOW") { device.state == LinkState.LOW }
    val errors = LinkedBlockingQueue<ProtocolException>()
    // The glasses have no handler for ECHO + 1, so the first send fails with ServiceNotFound.
    device.connection.openChannel(ECHO + 1).apply {
      setOnError { errors += it }
      send(TypedBuffer(1))
    }
    assertEquals(Error.ServiceNotFound, errors.poll(TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)?.error)

    val echo = device.connection.openChannel(ECHO).apply { setOnError { errors += it } }
    val seen = states(device)
    // Drops every link while the lease still stands; the open ECHO channel fails with ServiceLost.
    glasses.dropLinks()
    assertEquals(Error.ServiceLost, errors.poll(TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)?.error)
    // The lease still stands, so the link comes back on its own.
    waitFor("DISCONNECTED then LOW again") {
      seen.contains(LinkState.DISCONNECTED) && device.state == LinkState.LOW
    }
    assertEquals(8, roundTrip(device).type)
    // A channel opened before the drop stays unusable after the link returns: its send throws
    // ServiceRestored, while new channels work as the round trip shows.
    val stale = runCatching { echo.send(TypedBuffer(1)) }.exceptionOrNull() as ProtocolException
    assertEquals(Error.ServiceRestored, stale.error)
  }

  @Test
  fun disposeReleasesEveryLeaseAndForceDropOnlyThatLevel() {
    // Cast to reach forceDropTransport and dispose.
    val device = devicesOf(manager()).single() as InternalLinkedDevice
    val lowStates = CopyOnWriteArrayList<LeaseState>()
    held += device.createLinkLease(0, 1) { lowStates += it }
    held += device.createLinkLease(0, 2) { lowStates += it }
    // Two LOW leases and one HIGH lease, so the link goes to HIGH.
    held += device.createLinkLease(2, 1) {}
    waitFor("HIGH") { device.state == LinkState.HIGH }

    // No lease is at level 1, so nothing is dropped and the call returns false; level 2 holds the
    // HIGH lease, whose drop brings the link back to LOW while the LOW leases stay.
    assertFalse(device.forceDropTransport(1))
    assertTrue(device.forceDropTransport(2))
    waitFor("LOW after the drop") { device.state == LinkState.LOW }
    waitFor("WiFi lease handed back") { CompanionLeasingService.activeLeases.isEmpty() }

    // dispose ends every lease, so each LOW callback gets TERMINATED after its ACTIVE, and the
    // device ends REMOVED.
    assertTrue(device.dispose(ACDCReason(1, "test", ACDCReasonType.NORMAL)))
    assertEquals(LinkState.REMOVED, device.state)
    assertEquals(listOf(LeaseState.ACTIVE, LeaseState.ACTIVE, LeaseState.TERMINATED, LeaseState.TERMINATED), lowStates)
    waitFor("links closed") { glasses.linkCount == 0 }
    // The device is already disposed, so a second dispose returns false.
    assertFalse(device.dispose(ACDCReason(1, "again", ACDCReasonType.NORMAL)))
  }
}
