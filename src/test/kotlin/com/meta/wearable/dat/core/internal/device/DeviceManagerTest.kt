/*
 * Runs DeviceManager against the ACDC link manager from GlassesRig and checks the metadata it
 * keeps per device. That metadata is the name, type and link state, the firmware build the glasses
 * report, and the compatibility derived from it. discovered starts the manager, waits until some
 * entry has firmwareInfo, then expects exactly one device. The timeout test instead waits for
 * CONNECTED and calls peerBuildInfoRequester directly. tearDown stops the manager before closing
 * the rig, and the analytics test shuts Analytics down in a finally block so a failure does not
 * leave it running.
 */
package com.meta.wearable.dat.core.internal.device

import com.meta.wearable.dat.core.internal.GlassesRig
import com.meta.wearable.dat.core.internal.analytics.Analytics
import com.meta.wearable.dat.core.internal.configuration.DatConfiguration
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceCompatibility
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceType
import com.meta.wearable.dat.core.types.LinkState
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Devices as ACDC reports them, with the firmware build asked of the glasses on service 100. */
@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {
  /**
   * JUnit builds one test-class instance per test method, so each test gets its own rig and
   * manager.
   */
  private val rig = GlassesRig()
  private val manager = DeviceManager()

  @After
  fun tearDown() {
    manager.stop()
    rig.close()
  }

  private fun discovered(): Pair<DeviceIdentifier, Device> {
    manager.start(rig.acdc())
    rig.waitFor("the glasses with their build") {
      // Each map value is read through .value, and firmwareInfo stays unset until the glasses
      // answer the build request.
      manager.devicesMetadataMap.values.any { it.value.firmwareInfo != null }
    }
    // single() fails if the rig produced more or fewer than one device.
    return manager.devicesMetadataMap.entries.single().let { it.key to it.value.value }
  }

  @Test
  fun pairedGlassesConnectAndAreCompatibleByTheirBuild() {
    val (id, device) = discovered()
    assertEquals(setOf(id), manager.devices.value)
    assertEquals("Glasses", device.deviceName)
    assertEquals(DeviceType.RAYBAN_META, device.deviceType)
    assertEquals(LinkState.CONNECTED, device.linkState)
    // firmwareInfo is the glasses' socBuildNumber, unchanged.
    assertEquals(rig.info.socBuildNumber, device.firmwareInfo)
    assertEquals(DeviceCompatibility.COMPATIBLE, device.compatibility)
    // The state the glasses push on the device state service passes the telemetry gate.
    rig.waitFor("the device state snapshot") {
      // The device state is observed through log lines under the DeviceManager tag, matched on the
      // exact rendered fields.
      ShadowLog.getLogsForTag("DAT:CORE:DeviceManager").any {
        it.msg.contains("batteryLevel=80, chargingState=not_charging, donState=donned")
      }
    }
  }

  @Test
  fun discoveredGlassesAreWrittenToTheAnalyticsLog() {
    Analytics.initialize(rig.app, DatConfiguration.fromContext(rig.app))
    try {
      val (id, _) = discovered()
      val log = File(rig.app.filesDir, Analytics.LOG_FILE)
      rig.waitFor("the discovery event") { log.exists() && "DEVICE_DISCOVERED" in log.readText() }
      // Each log line is one JSON object, and the first that mentions DEVICE_DISCOVERED is parsed.
      val event = JSONObject(log.readLines().first { "DEVICE_DISCOVERED" in it })
      assertEquals("wearables_sdk_device", event.getString("event"))
      assertEquals(id.identifier, event.getString("device_identifier"))
    } finally {
      Analytics.shutdown()
    }
  }

  @Test
  fun anOlderBuildThanTheMinimumNeedsAnUpdate() {
    // This build string counts as older than the minimum, so the compatibility becomes
    // DEVICE_UPDATE_REQUIRED.
    rig.info.socBuildNumber = "standin/glasses/standin/user/999:user"
    assertEquals(DeviceCompatibility.DEVICE_UPDATE_REQUIRED, discovered().second.compatibility)
  }

  @Test
  fun glassesThatDoNotAnswerTimeOutAndStayUndefined() {
    // The glasses stop answering build requests, so discovered() would never return, and the test
    // waits only for CONNECTED.
    rig.info.answersBuildInfo = false
    manager.start(rig.acdc())
    rig.waitFor("a connected device") {
      manager.devicesMetadataMap.values.any { it.value.linkState == LinkState.CONNECTED }
    }
    val id = manager.devices.value.single()
    val result = runBlocking {
      // A 300 ms timeout keeps the wait short; with no answer the result is TIMEOUT.
      manager.peerBuildInfoRequester.requestFirmwareVersion(
          manager.getLinkedDevice(id)!!, id, 300.milliseconds)
    }
    assertEquals(PeerBuildInfoRequestError.TIMEOUT, result.errorOrNull())
    // With no build read, compatibility cannot be judged and stays UNDEFINED.
    assertEquals(DeviceCompatibility.UNDEFINED, manager.getDeviceMetadata(id)!!.compatibility)
  }
}
